/*
 * Runs commands that write 300000 bytes through WebrunShell.exec and exec2; the timeouts fail a
 * test whose call does not return within ten seconds.
 */
package wfr.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebrunShellTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String bigFile() throws Exception {
		File file = tmp.newFile();
		// Zero bytes, far more than a typical pipe buffer holds.
		Files.write(file.toPath(), new byte[300000]);
		return file.getAbsolutePath();
	}

	@Test(timeout = 10000)
	public void execEndsWhenTheCommandWritesMuchOutput() throws Exception {
		WebrunShell.exec("cat " + bigFile());
	}

	@Test(timeout = 10000)
	public void exec2EndsWhenTheCommandWritesMuchErrorOutput() throws Exception {
		// Uses Unix cp and /dev/stderr; exec2 is expected to return an empty string even with that
		// much error output.
		assertEquals("", WebrunShell.exec2("cp " + bigFile() + " /dev/stderr"));
	}
}
