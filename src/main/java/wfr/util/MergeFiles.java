package wfr.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

/**
 * Joins text files (scripts) of one folder into one file of the same folder.
 */
public class MergeFiles {

	/**
	 * Writes into folder/target the files of the list (names relative to folder), in order,
	 * each followed by a line break.
	 */
	public static void merge(String folder, List<?> files, String target) throws IOException {
		File dest = new File(folder, target);
		File tmp = new File(folder, target + ".tmp");
		try (OutputStream out = new FileOutputStream(tmp)) {
			for (Object name : files) {
				File f = new File(folder, String.valueOf(name));
				if (f.exists()) {
					Files.copy(f.toPath(), out);
					out.write('\n');
				}
			}
		}
		if (dest.exists()) {
			dest.delete();
		}
		if (!tmp.renameTo(dest)) {
			throw new IOException(dest.getAbsolutePath());
		}
	}
}
