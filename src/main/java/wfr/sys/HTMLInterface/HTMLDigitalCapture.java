package wfr.sys.HTMLInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wfr.util.biometry.fingerprint.nitgen.Hamster;

/**
 * Captures a fingerprint with the reader's native library (found in the
 * directory given) for the capture applet, and keeps the last image read.
 */
public class HTMLDigitalCapture {

	/**
	 * The errors of a capture; the value of each is the name of the applet
	 * parameter that holds its message.
	 */
	public enum DigitalCaptureErrors {
		USER_CANCELLED_PROCESS("USER_CANCELLED_PROCESS"),
		WAIT_TIME_IS_OVER("WAIT_TIME_IS_OVER"),
		TRYING_SAVE_IMAGE("TRYING_SAVE_IMAGE"),
		FINGERPRINT_CATCH_FAILED("FINGERPRINT_CATCH_FAILED"),
		DEVICE_INIT_FAILED("DEVICE_INIT_FAILED");

		private final String value;

		private DigitalCaptureErrors(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/** The user cancelled the capture. */
	public static class DigitalCaptureCancelException extends Exception {
		private static final long serialVersionUID = 1L;

		public DigitalCaptureCancelException(String message) {
			super(message);
		}
	}

	/** No finger was read in the time allowed. */
	public static class DigitalCaptureTimeoutException extends Exception {
		private static final long serialVersionUID = 1L;

		public DigitalCaptureTimeoutException(String message) {
			super(message);
		}
	}

	/* error codes of the reader's library */
	private static final int USER_CANCEL = 513;
	private static final int CAPTURE_TIMEOUT = 515;
	private static final Pattern CODE = Pattern.compile("(\\d+)");

	private final String libraryDir;

	private final Map<DigitalCaptureErrors, String> errors = new EnumMap<DigitalCaptureErrors, String>(
			DigitalCaptureErrors.class);

	private String skinFileName;

	private String lastImg = "";

	private String lastImgBase64 = "";

	public HTMLDigitalCapture(String libraryDir) {
		this.libraryDir = libraryDir;
		if (libraryDir != null && libraryDir.length() > 0) {
			String path = System.getProperty("jna.library.path");
			System.setProperty("jna.library.path",
					path == null || path.length() == 0 ? libraryDir : path + File.pathSeparator + libraryDir);
		}
	}

	public void setSkinFileName(String skinFileName) {
		this.skinFileName = skinFileName;
	}

	/**
	 * Sets the message shown for an error.
	 */
	public void addError(DigitalCaptureErrors error, String message) {
		errors.put(error, message);
	}

	private String getMessage(DigitalCaptureErrors error) {
		String message = errors.get(error);
		return message != null && message.length() > 0 ? message : error.getValue();
	}

	/**
	 * Reads a fingerprint.
	 * 
	 * @param mode    1 to enroll, 2 to verify
	 * @param timeout milliseconds to wait for the finger
	 * @return the fingerprint read, as text
	 */
	public String capture(int mode, int timeout) throws Exception {
		Hamster driver = new Hamster();
		boolean read;
		lastImg = "";
		lastImgBase64 = "";
		try {
			read = driver.capture(mode, timeout);
		} catch (Exception e) {
			Matcher code = CODE.matcher(e.getMessage() == null ? "" : e.getMessage());
			if (!code.find())
				throw new Exception(getMessage(DigitalCaptureErrors.DEVICE_INIT_FAILED), e);
			int rc = Integer.parseInt(code.group(1));
			if (rc == USER_CANCEL)
				throw new DigitalCaptureCancelException(getMessage(DigitalCaptureErrors.USER_CANCELLED_PROCESS));
			if (rc == CAPTURE_TIMEOUT)
				throw new DigitalCaptureTimeoutException(getMessage(DigitalCaptureErrors.WAIT_TIME_IS_OVER));
			throw new Exception(getMessage(DigitalCaptureErrors.FINGERPRINT_CATCH_FAILED), e);
		}
		if (!read)
			throw new Exception(getMessage(DigitalCaptureErrors.FINGERPRINT_CATCH_FAILED));
		saveImage(driver.getLastFIRImage());
		String text = driver.getLastFIRText();
		return text == null ? "" : text;
	}

	/* keeps the image read in a file beside the library */
	private void saveImage(String image) throws Exception {
		if (image == null || image.length() == 0)
			return;
		byte[] bytes = image.getBytes(StandardCharsets.ISO_8859_1);
		try {
			File dir = new File(libraryDir != null && libraryDir.length() > 0 ? libraryDir
					: System.getProperty("java.io.tmpdir"));
			File file = File.createTempFile("fingerprint", ".img", dir);
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
			lastImg = file.getAbsolutePath();
			lastImgBase64 = Base64.getMimeEncoder().encodeToString(bytes);
		} catch (Exception e) {
			throw new Exception(getMessage(DigitalCaptureErrors.TRYING_SAVE_IMAGE), e);
		}
	}

	/** @return the file of the last image read, or "" */
	public String getLastImg() {
		return lastImg;
	}

	/** @return the last image read in Base64, or "" */
	public String getLastImgBase64() {
		return lastImgBase64;
	}
}
