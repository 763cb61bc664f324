package wfr.util.biometry.fingerprint.nitgen;

/**
 * Error reported by the fingerprint device.
 */
public class BiometricDriverError extends Exception {

	private static final long serialVersionUID = 1L;

	public BiometricDriverError(String message) {
		super(message);
	}
}
