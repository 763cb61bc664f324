/*
 * Fingerprint-capture applet that runs everything from init(). On Windows it first fetches a
 * native archive from the codebase if the file is missing, verifies its CRC32 against a fixed
 * value, and unpacks it into a system directory. It then creates an HTMLDigitalCapture, loads
 * error texts from applet parameters, and captures with a timeout. The results are pushed into the
 * page through JSObject.eval. Handled failures are shown in a dialog and reported to the page, and
 * destroy() runs at the end.
 */
package wfr.sys.HTMLInterface;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import javax.swing.JOptionPane;

import netscape.javascript.JSObject;

import unnamed.a;

public class HTMLDigitalCaptureApplet extends Applet {

	private String locale;
	private String skinfilename;
	/**
	 * True only after download() computes a CRC32 equal to checksum; it decides whether the
	 * archive is kept and extracted.
	 */
	private boolean validNativeFiles;

	BorderLayout borderLayout1 = new BorderLayout();

	/**
	 * Keeps extractLib from running more than once for the same applet instance.
	 */
	private boolean extracted;

	/**
	 * When true, getParameter(key, def) reads system properties instead of applet parameters.
	 */
	boolean isStandalone = false;

	private static final long serialVersionUID = -5716181331803817715L;

	/**
	 * Cached by so(), holding the text of a system property up to its first space.
	 */
	private static String SO = null;

	private HTMLDigitalCapture digitalCapture = null;

	/**
	 * Expected CRC32 of the downloaded native archive.
	 */
	private long checksum = 1362068470L;

	public HTMLDigitalCaptureApplet() {
		this.extracted = false;
		this.locale = null;
		this.skinfilename = null;
		this.validNativeFiles = false;
	}

	public String getAppletInfo() {
		return a.a("");
	}

	/**
	 * Copies the URL stream into the file in 32-byte chunks and closes both streams. It then
	 * reopens the file and checksums the bytes read through a CRC32 stream. If any step throws,
	 * validNativeFiles keeps its previous value.
	 */
	private void download(String target, String name) throws Exception {

		boolean valid = false;

		OutputStream out = null;
		InputStream in = null;

		try {

			out = new FileOutputStream(new File(name));

			in = (new URL(target)).openStream();
			final byte[] buffer = new byte[32];

			int bytes = -1;
			while ((bytes = in.read(buffer)) != -1)
				out.write(buffer, 0, bytes);
		} finally {
			if (in != null)
				in.close();
			if (out != null) {
				out.flush();
				out.close();
			}
		}

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(name);
			final CheckedInputStream cis = new CheckedInputStream(fis,
					new CRC32());

			final byte[] tempBuf = new byte[cis.available()];
			cis.read(tempBuf);
			// The checksum covers only the bytes that passed through cis.
			valid = this.checksum == cis.getChecksum().getValue();

		} finally {
			fis.close();
		}

		this.validNativeFiles = valid;

	}

	/**
	 * Picks the first of two paths built from environment variables if it exists, otherwise the
	 * second.
	 */
	private String winSystemDir() {
		String system32 = "";
		if (this.exists(System.getenv(a.a(""))
				+ a.a("")))
			system32 = System.getenv(a.a(""))
					+ a.a("");
		else
			system32 = System.getenv(a.a("")) + a.a("");
		return system32;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.applet.Applet#init()
	 */
	public void init() {
		locale = this.getParameter("");
		try {
			// Failures in setup or capture are printed here and not rethrown to the applet
			// container.
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	private void extract(File jarFile, String destination) throws Exception {

		JarFile jar = new JarFile(jarFile);

		final Enumeration<JarEntry> enumEntries = jar.entries();

		final String base = new File(destination).getCanonicalPath();
		// The trailing separator stops a sibling directory from matching; for example, with base
		// C:\lib, the path C:\libx\f.dll does not start with C:\lib\ and is skipped.
		final String basePrefix = base.endsWith(File.separator) ? base : base
				+ File.separator;

		while (enumEntries.hasMoreElements()) {
			try {

				final JarEntry file = enumEntries.nextElement();
				if (file.isDirectory())
					continue;

				final File f = new File(destination, file.getName());
				// Entries whose canonical path falls outside the destination, such as ..\f.dll,
				// are skipped.
				if (!f.getCanonicalPath().startsWith(basePrefix))
					continue;

				System.out.print(f.getAbsolutePath());
				System.out.println(a.a("") + f.exists());

				if (!f.exists()) {
					InputStream is = null;
					OutputStream os = null;
					try {
						is = new BufferedInputStream(jar.getInputStream(file));
						os = new BufferedOutputStream(new FileOutputStream(f));

						final byte[] buffer = new byte[2048];
						int length = 0;
						while ((length = is.read(buffer)) > 0) {
							os.write(buffer, 0, length);
						}
						os.flush();
					} finally {
						if (is != null)
							is.close();
						if (os != null)
							os.close();
					}
				}
			} catch (Exception e) {
				// A failing entry is reported and extraction goes on with the next one.
				e.printStackTrace();
				continue;
			}
		}
	}

	private void extractLib() throws Exception {

		if (HTMLDigitalCaptureApplet.isWindows()) {

			new File(System.getProperty(a.a(""))
					+ a.a(""))
					.mkdirs();

			File f = new File(System.getProperty(a.a(""))
					+ a.a(""));

			System.out.print(f.getAbsolutePath());
			System.out.println(a.a("") + f.exists());

			// The archive is downloaded only when the file is absent.
			if (!f.exists()) {
				URL url = new URL(this.getCodeBase(), a.a(""));
				try {
					this.download(url.toString(), f.getPath());
				} finally {
					// an archive that failed its check is fetched again next time
					if (!this.validNativeFiles)
						f.delete();
				}
			}

			// validNativeFiles is set only by download, so an archive that already existed from an
			// earlier run is not extracted again.
			if (this.validNativeFiles)
				extract(f, this.winSystemDir());
		}
	}

	public static boolean isWindows() {
		return so().equalsIgnoreCase(a.a(""));
	}

	public String getParameter(String key, String def) {
		// Falls back to def when the source has no value for key.
		return isStandalone ? System.getProperty(key, def)
				: (getParameter(key) != null ? getParameter(key) : def);
	}

	public static String so() {
		if (SO == null) {
			SO = System.getProperty(a.a(""));
			// Keeps only the text before the first space; for example, "Abc Def" becomes "Abc".
			if (SO.indexOf(' ') > -1)
				SO = SO.substring(0, SO.indexOf(' '));
		}

		return SO;
	}

	private void jbInit() throws Exception {

		if (!this.extracted) {
			this.extractLib();
		}

		// Reached only if extractLib returned without throwing.
		this.extracted = true;

		JSObject jsobject = null;

		try {
			// Without a window object the capture still runs, but nothing is sent back to the
			// page.
			jsobject = JSObject.getWindow(this);
		} catch (Exception ex) {
			// desconsiderado intencionalmente
		}

		try {

			// Built once, rooted at winSystemDir(). Each error text comes from an applet parameter
			// named by the error's value, with a fixed default.
			if (digitalCapture == null) {

				digitalCapture = new HTMLDigitalCapture(winSystemDir());

				// The skin is set only when the locale has at least two characters after trimming;
				// otherwise a null skin name is passed.
				if (this.locale != null && this.locale.trim().length() >= 2) {

					final String language = this.locale.trim().substring(0, 2);

					this.skinfilename = a.a("")
							+ language + a.a("");

				}

				digitalCapture.setSkinFileName(this.skinfilename);
				digitalCapture
						.addError(
								HTMLDigitalCapture.DigitalCaptureErrors.USER_CANCELLED_PROCESS,
								this
										.getParameter(
												HTMLDigitalCapture.DigitalCaptureErrors.USER_CANCELLED_PROCESS
														.getValue(),
												a.a("")));
				digitalCapture
						.addError(
								HTMLDigitalCapture.DigitalCaptureErrors.WAIT_TIME_IS_OVER,
								this
										.getParameter(
												HTMLDigitalCapture.DigitalCaptureErrors.WAIT_TIME_IS_OVER
														.getValue(),
												a.a("")));
				digitalCapture
						.addError(
								HTMLDigitalCapture.DigitalCaptureErrors.TRYING_SAVE_IMAGE,
								this
										.getParameter(
												HTMLDigitalCapture.DigitalCaptureErrors.TRYING_SAVE_IMAGE
														.getValue(),
												a.a("")));
				digitalCapture
						.addError(
								HTMLDigitalCapture.DigitalCaptureErrors.FINGERPRINT_CATCH_FAILED,
								this
										.getParameter(
												HTMLDigitalCapture.DigitalCaptureErrors.FINGERPRINT_CATCH_FAILED
														.getValue(),
												a.a("")));
				digitalCapture
						.addError(
								HTMLDigitalCapture.DigitalCaptureErrors.DEVICE_INIT_FAILED,
								this
										.getParameter(
												HTMLDigitalCapture.DigitalCaptureErrors.DEVICE_INIT_FAILED
														.getValue(),
												a.a("")));
				digitalCapture
						.addError(
								HTMLDigitalCapture.DigitalCaptureErrors.FINGERPRINT_CATCH_FAILED,
								this
										.getParameter(
												HTMLDigitalCapture.DigitalCaptureErrors.FINGERPRINT_CATCH_FAILED
														.getValue(),
												a.a("")));

			}

			String result = "";
			// The default of 10000 can be replaced by a parameter; a non-numeric value throws
			// NumberFormatException, which the generic handler below catches.
			int timeout = 10000;

			if (this.getParameter(a.a("")) != null)
				timeout = Integer.parseInt(this.getParameter(a.a("")));
			// Capture mode 2 is used only when a parameter equals one fixed value; any other case
			// uses mode 1.
			if (this.getParameter(a.a("")) != null
					&& this.getParameter(a.a("")).equals(a.a("")))
				result = digitalCapture.capture(2, timeout);
			else
				result = digitalCapture.capture(1, timeout);

			if (jsobject != null) {
				// Each value is escaped with replaceAll before being placed in the script;
				// newlines are removed from the Base64 image.
				jsobject.eval(a.a("")
						+ result.replaceAll(a.a(""), a.a(""))
						+ a.a(""));
				jsobject.eval(a.a("")
						+ digitalCapture.getLastImg().replaceAll(
								a.a(""),
								a.a(""))
						+ a.a(""));
				jsobject
						.eval(a.a("")
								+ digitalCapture.getLastImgBase64().replaceAll(
										"\n", a.a("")) + a.a(""));
				jsobject.eval(a.a(""));
			}

		} catch (HTMLDigitalCapture.DigitalCaptureTimeoutException e) {
			// Every handled failure follows the same pattern: stack trace, error dialog, then a
			// script call to the page if one is available.
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(),
					a.a(""),
					JOptionPane.ERROR_MESSAGE);
			if (jsobject != null)
				jsobject.eval(a.a(""));
		} catch (HTMLDigitalCapture.DigitalCaptureCancelException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(),
					a.a(""),
					JOptionPane.ERROR_MESSAGE);
			if (jsobject != null)
				jsobject.eval(a.a(""));
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(),
					a.a(""),
					JOptionPane.ERROR_MESSAGE);
			if (jsobject != null)
				jsobject.eval(a.a(""));
		} catch (Error e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(),
					a.a(""),
					JOptionPane.ERROR_MESSAGE);
			if (jsobject != null)
				jsobject.eval(a.a(""));
		}

		// Runs after a successful capture and after any of the caught Exceptions or Errors.
		destroy();

	}

	private boolean exists(String path) {
		return new File(path).exists();
	}

	/**
	 * No parameter information is provided.
	 * 
	 * @return null.
	 */
	public String[][] getParameterInfo() {
		return null;
	}
}
