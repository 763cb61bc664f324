package wfr.sys.HTMLInterface;

import static org.junit.Assert.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRUserNotLogged;

public class HTMLAdminInterfaceTest {

	/** No admin settings are here, so every password is wrong: the attempts past the limit are refused as such. */
	@Test
	public void wrongPasswordsCountTowardsTheLimitOfTries() throws Exception {
		HTMLAdminInterface admin = new HTMLAdminInterface(null);
		PrintWriter out = new PrintWriter(new StringWriter());
		ExceptionMessage last = null;
		for (int i = 0; i < 8; i++) {
			try {
				admin.logon(out, "admin", "wrong", null, null);
			} catch (WFRUserNotLogged e) {
				last = e.getLabelMessage();
			}
		}
		assertEquals(ExceptionMessage.ERROR_ACCESS_LIMIT_EXCEEDED, last);
	}
}
