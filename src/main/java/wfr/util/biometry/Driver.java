package wfr.util.biometry;

/**
 * Fingerprint reader driver.
 */
public abstract class Driver {

	/**
	 * Captures a fingerprint.
	 * @param mode 1 to enroll, otherwise to verify
	 * @param timeout capture timeout (0 for the device default)
	 * @return true when a fingerprint was captured
	 */
	public abstract boolean capture(int mode, int timeout) throws Exception;

	/** The last captured fingerprint record, as text. */
	public abstract String getLastFIRText();

	/** The image of the last captured fingerprint. */
	public abstract String getLastFIRImage();
}
