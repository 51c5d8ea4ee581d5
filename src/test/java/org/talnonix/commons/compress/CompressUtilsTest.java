/*
 * Tests for CompressUtils that build small file trees in a temporary folder, archive them, and
 * check entry names, the exceptions for bad input and the extracted content. The helpers write
 * files, list an archive file through a stream they close, and pack a one-file tree into bytes
 * that several tests reuse.
 */
package org.talnonix.commons.compress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.talnonix.compress.exception.DuplicatedArchiveEntryException;
import org.talnonix.compress.exception.DuplicatedDirectoryException;

public class CompressUtilsTest {

	/**
	 * Each test gets a fresh root folder that JUnit deletes afterwards, so fixed names like a.txt
	 * never clash between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String content) throws IOException {
		File file = new File(tmp.getRoot(), name);
		// writeStringToFile creates missing parent directories, so a name like dir/b.txt builds a
		// nested tree in one call.
		FileUtils.writeStringToFile(file, content, "UTF-8");
		return file;
	}

	private List<String> list(File archive) throws Exception {
		InputStream in = new FileInputStream(archive);
		try {
			return CompressUtils.listArchiveFiles(in);
		} finally {
			in.close();
		}
	}

	private byte[] packTree() throws Exception {
		write("tree/sub/nested.txt", "nested content");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		CompressUtils.writeArchiveToStream(new File(tmp.getRoot(), "tree"), bytes);
		return bytes.toByteArray();
	}

	@Test
	public void createArchivePrefixesNamesAndRefusesDuplicatesAndExistingTarget() throws Exception {
		File file = write("a.txt", "a");
		write("dir/b.txt", "b");
		// 100 'l' characters plus ".txt" gives a 104-character name, longer than the 100-byte name
		// field of a classic tar header, so the test checks that long names survive.
		String longName = new String(new char[100]).replace('\0', 'l') + ".txt";
		write("dir/" + longName, "long");
		File dir = new File(tmp.getRoot(), "dir");
		File target = new File(tmp.getRoot(), "out.tar.gz");

		CompressUtils.createArchive(Arrays.asList(file, dir), "backup/", target);
		List<String> names = list(target);
		assertTrue(names.toString(), names.containsAll(Arrays.asList("backup/a.txt", "backup/dir/", "backup/dir/b.txt", "backup/dir/" + longName)));
		// Four entries: a.txt, the directory with a trailing slash, and its two files, each under
		// the "backup/" prefix.
		assertEquals(4, names.size());

		try {
			// Both inputs are named a.txt, and each input is stored by its own name under the
			// empty prefix, so the two entries clash.
			CompressUtils.createArchive(Arrays.asList(file, write("other/a.txt", "x")), "", new File(tmp.getRoot(), "dup.tar.gz"));
			fail("duplicate names accepted");
		} catch (DuplicatedArchiveEntryException expected) {
		}
		try {
			// The target already exists from the first call, so this call must fail rather than
			// overwrite it.
			CompressUtils.createArchive(Arrays.asList(file), "", target);
			fail("existing target overwritten");
		} catch (IOException expected) {
		}
	}

	@Test
	public void forceCreateArchiveWipesTargetFolder() throws Exception {
		File file = write("a.txt", "a");
		write("out/stale.txt", "old");
		File target = new File(tmp.getRoot(), "out/new.tar.gz");

		CompressUtils.forceCreateArchive(Arrays.asList(file), "", target);
		// Only the new archive is left in out/, so stale.txt must be removed from the target's
		// folder.
		assertArrayEquals(new String[] { "new.tar.gz" }, target.getParentFile().list());
		assertEquals(Arrays.asList("a.txt"), list(target));
	}

	@Test
	public void writeArchiveToStreamReportsFailedWrite() throws Exception {
		write("tree/a.txt", "a");
		// OutputStream's array writes fall back to write(int) byte by byte, so every write to this
		// stream fails.
		OutputStream full = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				throw new IOException("disk full");
			}
		};
		try {
			CompressUtils.writeArchiveToStream(new File(tmp.getRoot(), "tree"), full);
			fail("failed write reported as success");
		} catch (IOException expected) {
		}
	}

	@Test
	public void extractReturnsRootOfWrittenTreeAndRefusesExistingRoot() throws Exception {
		byte[] archive = packTree();
		// One path ends with a separator and one does not, and the second folder does not exist
		// yet; both must yield the tree folder directly beneath them.
		String[] paths = { tmp.newFolder("slash").getPath() + "/", tmp.getRoot().getPath() + "/noslash" };
		for (String path : paths) {
			File root = CompressUtils.extractArchiveStream(new ByteArrayInputStream(archive), path);
			assertEquals(new File(path, "tree"), root);
			assertEquals("nested content", FileUtils.readFileToString(new File(root, "sub/nested.txt"), "UTF-8"));

			try {
				// The tree folder now exists under this path, so a second extraction must refuse
				// it.
				CompressUtils.extractArchiveStream(new ByteArrayInputStream(archive), path);
				fail("existing root extracted over: " + path);
			} catch (DuplicatedDirectoryException expected) {
			}
		}
	}

	@Test
	public void listArchiveFilesReadsPlainTarAndRefusesNonArchive() throws Exception {
		// Removing the gzip layer leaves a plain tar, which must still be listed; entries come in
		// order, with directories first and marked by a trailing slash.
		byte[] tar = IOUtils.toByteArray(new GZIPInputStream(new ByteArrayInputStream(packTree())));
		assertEquals(Arrays.asList("tree/", "tree/sub/", "tree/sub/nested.txt"), CompressUtils.listArchiveFiles(new ByteArrayInputStream(tar)));

		try {
			// These text bytes match no archive format, so listing must throw ArchiveException.
			CompressUtils.listArchiveFiles(new ByteArrayInputStream("no archive".getBytes("UTF-8")));
			fail("non-archive listed");
		} catch (ArchiveException expected) {
		}
	}

	@Test
	public void isGZippedChecksMagic() throws Exception {
		// packTree output is gzip and so starts with the gzip magic bytes; plain text does not.
		assertTrue(CompressUtils.isGZipped(new ByteArrayInputStream(packTree())));
		assertFalse(CompressUtils.isGZipped(new ByteArrayInputStream("plain".getBytes("UTF-8"))));
	}
}
