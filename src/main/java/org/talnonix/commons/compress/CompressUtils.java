/*
 * Packs files and directory trees into gzip-compressed tar archives, and reads tar or gzipped-tar
 * streams back, either extracting them to disk or listing their entry names. Archive creation runs
 * each element through the recursive addFileToArchive, which names entries by their path below the
 * element. Reading runs the raw stream through normalizeStream, which detects gzip by its two
 * magic bytes and adds buffering so the archive factory can sniff the format. forceCreateArchive
 * empties the target's parent directory before delegating to createArchive, which refuses to
 * overwrite an existing file.
 */
package org.talnonix.commons.compress;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.talnonix.compress.exception.DuplicatedArchiveEntryException;
import org.talnonix.compress.exception.DuplicatedDirectoryException;

public class CompressUtils {

	public static void forceCreateArchive(List<File> archiveElements, String archiveDirectory, File targetFile) throws IOException, DuplicatedArchiveEntryException {
		File directory = targetFile.getParentFile();
		if (directory != null) {
			// Deletes the whole parent directory with everything in it, then recreates it empty,
			// so the existence check in createArchive passes.
			FileUtils.deleteDirectory(directory);
			FileUtils.forceMkdir(directory);
		}
		createArchive(archiveElements, archiveDirectory, targetFile);
	}
	
	/**
	 * Create archive from all archiveElements and save it as targetFile. Entry
	 * names are prefixed with archiveDirectory.
	 */
	public static void createArchive(List<File> archiveElements, String archiveDirectory, File targetFile) throws IOException, DuplicatedArchiveEntryException {
		// Checks only the top-level elements, by bare name, so /x/a.txt and /y/a.txt clash even
		// though their paths differ.
		validateArchiveEntriesUniqueness(archiveElements);
		if (targetFile.exists()) {
			throw new IOException("File: "+targetFile.getAbsolutePath()+" already exists");
		}
		TarArchiveOutputStream archive = null;
		try {
			archive = new TarArchiveOutputStream(new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(targetFile))));
			// POSIX mode writes PAX headers for names longer than the 100 characters a plain tar
			// header holds, instead of failing on them.
			archive.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
			for (File archiveElement : archiveElements) {
				addFileToArchive(archive, archiveElement, archiveDirectory);
			}
			// Closing inside the try lets errors from flushing the gzip trailer propagate; the
			// quiet close in finally only handles the failure path.
			archive.close();
		} finally {
			IOUtils.closeQuietly(archive);
		}
	}

	/**
	 * Creates an archive and writes it into stream
	 * 
	 * @param rootDir
	 *            directory you want to be archived
	 * @param stream
	 *            stream you want to write archive into
	 * @return the archive stream, already closed
	 */
	public static OutputStream writeArchiveToStream(File rootDir, OutputStream stream) throws IOException {
		BufferedOutputStream bufferedOutputStream = null;
		TarArchiveOutputStream archiveStream = null;

		try {
			bufferedOutputStream = new BufferedOutputStream(stream);
			archiveStream = new TarArchiveOutputStream(new GZIPOutputStream(bufferedOutputStream));
			archiveStream.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);

			// An empty base makes the root directory's own name the first entry, for example
			// "docs", followed by "docs/a.txt".
			addFileToArchive(archiveStream, rootDir.getAbsoluteFile(), "");
			// Closing the chain also closes the caller's stream, so the returned stream cannot be
			// written to further.
			archiveStream.close();
			return archiveStream;
		} finally {
			IOUtils.closeQuietly(archiveStream);
			IOUtils.closeQuietly(bufferedOutputStream);
		}
	}

	private static void addFileToArchive(TarArchiveOutputStream archiveStream, File file, String base) throws IOException {
		String entryName = base + file.getName();
		TarArchiveEntry tarEntry = new TarArchiveEntry(file, entryName);
		archiveStream.putArchiveEntry(tarEntry);

		if (file.isFile()) {
			FileInputStream fInputStream = null;
			try {
				fInputStream = new FileInputStream(file);
				IOUtils.copy(fInputStream, archiveStream);
				archiveStream.closeArchiveEntry();
			} finally {
				IOUtils.closeQuietly(fInputStream);
			}
		} else {
			// Directory entries carry no content, so they are closed before the recursion adds
			// children under "entryName/".
			archiveStream.closeArchiveEntry();
			File[] children = file.listFiles();
			// listFiles returns null when the directory cannot be read, which here yields a
			// directory entry with no children.
			if (children != null) {
				for (File child : children) {
					addFileToArchive(archiveStream, child, entryName + "/");
				}
			}
		}
	}

	/**
	 * Extract archiveStream to directory and return extracted root directory.
	 */
	public static File extractArchiveStream(InputStream stream, String path) throws IOException, ArchiveException, DuplicatedDirectoryException {
		File rootDir = new File(path);
		rootDir.mkdirs();
		// The trailing separator keeps a sibling such as "/out-x" from passing the prefix check
		// meant for "/out".
		String rootPath = rootDir.getCanonicalPath() + File.separator;
		
		InputStream bufferedStream = normalizeStream(stream);

		ArchiveInputStream input = new ArchiveStreamFactory().createArchiveInputStream(bufferedStream);
		ArchiveEntry archiveEntry = null;
		String baseFolder = null;
		while ((archiveEntry = input.getNextEntry()) != null) {
			if (baseFolder == null) {
				baseFolder = archiveEntry.getName();
				// The first entry's name is taken as the archive's root folder; if it already
				// exists under path, nothing is written.
				if (new File(path + "/" + baseFolder).exists()) {
					throw new DuplicatedDirectoryException("Directory with name: "+baseFolder+" already exists");
				}
			}
			// Directories and zero-length files are skipped, so directories appear only as parents
			// of written files.
			if (!archiveEntry.isDirectory() && archiveEntry.getSize() > 0l) {
				File extractFile = new File(path + "/" + archiveEntry.getName());
				// Resolves ".." and links, rejecting any entry that would land outside the
				// canonical extraction root.
				if (!extractFile.getCanonicalPath().startsWith(rootPath)) {
					throw new IOException("Archive entry: " + archiveEntry.getName() + " is outside of " + path);
				}
				// The whole entry is buffered in memory, and the size is narrowed to int.
				byte[] entryContent = new byte[(int) archiveEntry.getSize()];
				IOUtils.read(input, entryContent, 0, entryContent.length);

				extractFile.getParentFile().mkdirs();
				extractFile.createNewFile();
				FileUtils.writeByteArrayToFile(extractFile, entryContent);
			}
		}

		return new File(path + "/" + baseFolder);
	}

	public static List<String> listArchiveFiles(InputStream stream) throws IOException, ArchiveException {
		InputStream bufferedStream = normalizeStream(stream);
		
		ArchiveInputStream input = new ArchiveStreamFactory().createArchiveInputStream(bufferedStream);
		List<String> archiveFiles = new ArrayList<String>();

		ArchiveEntry archiveEntry = null;
		while ((archiveEntry = input.getNextEntry()) != null) {
			archiveFiles.add(archiveEntry.getName());
		}
		
		return archiveFiles;
	}
	
	/**
	 * The second buffer is needed because the archive factory needs mark/reset to detect the
	 * archive format.
	 */
	private static InputStream normalizeStream(InputStream stream) throws IOException {
		stream = new BufferedInputStream(stream);
		if (isGZipped(stream)) {
			stream = new BufferedInputStream(new GZIPInputStream(stream));
		}		
		return stream;
	}
	
	public static boolean isGZipped(InputStream in) {
		
		if (!in.markSupported()) {
			in = new BufferedInputStream(in);
		}
		
		in.mark(0);
		int magic = 0;
		try {
			// Reads two bytes as a little-endian value: 0x1f then 0x8b gives 0x8b1f, the gzip
			// magic. On an empty stream both reads return -1, giving 0xffff, so the result is
			// false.
			magic = in.read() & 0xff | ((in.read() << 8) & 0xff00);
			// Reset rewinds to the mark, so callers read the stream from its first byte again.
			in.reset();
		} catch (IOException e) {
			e.printStackTrace(System.err);
			return false;
		}
		
		return magic == GZIPInputStream.GZIP_MAGIC;
	}

	private static void validateArchiveEntriesUniqueness(List<File> archiveEntries) throws DuplicatedArchiveEntryException {
		Set<String> fileNames = new HashSet<String>();
		for (File archiveEntry : archiveEntries) {
			// Names are compared as exact, case-sensitive strings.
			if (fileNames.contains(archiveEntry.getName())) {
				throw new DuplicatedArchiveEntryException("Archive entry: " + archiveEntry.getName() + " is duplicated.");
			}
			fileNames.add(archiveEntry.getName());
		}
	}
}
