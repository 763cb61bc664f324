/*
 * Sends an identifier to a host and port through Functions.getURLContent and parses the reply as
 * an integer; fetch failures are logged at debug level and become an empty reply.
 */
package wfr.com;

import java.io.Serializable;

import unnamed.a;

import wfr.util.Functions;
import wfr.util.Logger;

public class WFRDigitalCapture implements Serializable {

	private String url;

	private String getServer(String param) {
		try {
			return Functions.getURLContent(url + param);
		} catch (Exception e) {
			logger.debug("", "", e);
			return "";
		}
	}

	public int query(String cpf) {
		String result = getServer(a.a("") + cpf);
		// An empty reply gives -2 here and -1 in add. A non-numeric reply makes parseInt throw.
		if (result.trim().length() == 0)
			return -2;

		return Integer.parseInt(result);
	}

	public WFRDigitalCapture(String host, int port) {
		super();
		url = a.a("") + host + "" + port + a.a("");
	}

	public int add(String username) {
		String result = getServer(a.a("") + username);

		if (result.trim().length() == 0)
			return -1;

		return Integer.parseInt(result);
	}

	private static final long serialVersionUID = -8926334146214558820L;
	private static Logger logger = Logger.getLogger(WFRDigitalCapture.class);
}
