package wfr.sys.HTMLInterface;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Builds the request by which a generated file is offered for download.
 */
public class HTMLDownload {

	private HTMLDownload() {
	}

	/**
	 * @param path the file on the server
	 * @return the file's path encoded so that it can travel as one URL parameter
	 */
	public static String createRequest(String path) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
	}
}
