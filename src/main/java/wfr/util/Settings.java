package wfr.util;

/**
 * Fixed settings of the application.
 */
public class Settings {

	/** Charset of the responses and of the files written by the application. */
	public static final String CHARSET = "UTF-8";
}
