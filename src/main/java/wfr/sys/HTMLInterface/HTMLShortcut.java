package wfr.sys.HTMLInterface;

import java.io.Serializable;

/**
 * The shortcuts of the user logged on to an interface.
 */
public class HTMLShortcut implements Serializable {

	private static final long serialVersionUID = 1L;

	private final HTMLInterface htmli;

	public HTMLShortcut(HTMLInterface htmli) {
		this.htmli = htmli;
	}
}
