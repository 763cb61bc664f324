package wfr.util;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Paths of the script files of the web folder. Each path gets the hash of the
 * file contents as query, so browsers fetch a script again when it changes.
 */
public class JS {

	private static final Map<String, String> hashes = new ConcurrentHashMap<String, String>();

	/**
	 * Returns the path with the hash of its file (relative to the web folder) appended,
	 * or the path as it is when the file can't be read.
	 */
	public static String getPath(String path) {
		String hash = hashes.get(path);
		if (hash == null) {
			hash = hash(path);
			hashes.put(path, hash);
		}
		if (hash.length() == 0) {
			return path;
		}
		return path + (path.indexOf('?') == -1 ? "?" : "&") + hash;
	}

	/**
	 * Computes again the hash of a file that has been rewritten.
	 */
	public static void reloadHash(String path) {
		hashes.put(path, hash(path));
	}

	private static String hash(String path) {
		String dir = WFRConfig.dir();
		if (dir == null) {
			return "";
		}
		String name = path;
		int q = name.indexOf('?');
		if (q != -1) {
			name = name.substring(0, q);
		}
		File f = new File(dir, name);
		if (!f.isFile()) {
			return "";
		}
		try {
			return Functions.fileMD5(f);
		} catch (Exception e) {
			return "";
		}
	}
}
