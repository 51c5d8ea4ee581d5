/*
 * Packs the directory named by the first argument into an in-memory archive, then reads those same
 * bytes three times: a gzip check, a listing of entry names, and extraction under the second
 * argument.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.talnonix.commons.compress.CompressUtils;

/**
 * Packs SOURCE_DIR into memory, lists it and extracts it into TARGET_DIR.
 * Usage: ArchiveExample SOURCE_DIR TARGET_DIR/
 */
public class ArchiveExample {

	public static void main(String[] args) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		CompressUtils.writeArchiveToStream(new File(args[0]), bytes);
		// Each reader below gets its own ByteArrayInputStream over this array, because a consumed
		// stream cannot be read again.
		byte[] archive = bytes.toByteArray();

		System.out.println("gzipped: " + CompressUtils.isGZipped(new ByteArrayInputStream(archive)));
		for (String name : CompressUtils.listArchiveFiles(new ByteArrayInputStream(archive))) {
			System.out.println(name);
		}
		File root = CompressUtils.extractArchiveStream(new ByteArrayInputStream(archive), args[1]);
		System.out.println("extracted to: " + root.getPath());
	}
}
