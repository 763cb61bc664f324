package wfr.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Compression helpers.
 */
public class Compression {

	/**
	 * Extracts the gzip file source into the file target (a single file, no archive inside).
	 */
	public static void gzipExtract(File source, File target) throws IOException {
		try (InputStream in = new GZIPInputStream(new FileInputStream(source));
				OutputStream out = new FileOutputStream(target)) {
			in.transferTo(out);
		}
	}
}
