/*
 * Runs operating system commands, handing each one to a replacement shell when setOtherShell has
 * set one. Otherwise the command string is split at white space, with no shell handling of quotes
 * or pipes, and started as a process. exec2 returns the standard output and drops the error
 * stream. exec discards all output, waits for the process to end and logs any failure instead of
 * throwing it.
 */
package wfr.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.util.Collections;
import java.util.StringTokenizer;

public class WebrunShell {
	private static Logger logger = Logger.getLogger(Functions.class);
	private static WebrunShellInterface otherShell;

	public static void setOtherShell(WebrunShellInterface otherShell) {
		WebrunShell.otherShell = otherShell;
	}

	/** The command split into its arguments at white space, as Runtime.exec splits it. */
	private static ProcessBuilder command(String comando) {
		return new ProcessBuilder(Collections.list(new StringTokenizer(comando)).toArray(new String[0]));
	}

	public static String exec2(String comando) throws Exception {

		if (otherShell != null) {
			return otherShell.exec2(comando);
		}

		String sReturn = "";
		String line = "";
		Process proc = command(comando).redirectError(Redirect.DISCARD).start();

		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));

			while ((line = reader.readLine()) != null) {

				// readLine strips each line ending, so the output is rejoined with a newline
				// character whatever the platform uses.
				sReturn += line + "\n";
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
		}

		return sReturn;
	}

	public static void exec(String comando) {
		if (otherShell != null)
			otherShell.exec(comando);
		else {
			try {
				Process proc = command(comando).redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD).start();

				proc.waitFor();

			} catch (Exception e) {
				logger.error("SYSTEM", "", e.getMessage(), e);
			}
		}

	}
}
