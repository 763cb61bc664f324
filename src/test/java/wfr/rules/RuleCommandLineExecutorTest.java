/*
 * Checks that main, run with no arguments, fails inside RuleCommandLineExecutor's validate method,
 * found from the top frame of the thrown exception's stack trace.
 */
package wfr.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class RuleCommandLineExecutorTest {

	@Test
	public void refusesToRunWithoutItsSettings() throws Exception {
		try {
			RuleCommandLineExecutor.main(new String[0]);
			fail("ran a rule without settings");
		} catch (Exception e) {
			StackTraceElement where = e.getStackTrace()[0];
			assertEquals(RuleCommandLineExecutor.class.getName(), where.getClassName());
			assertEquals("validate", where.getMethodName());
		}
	}
}
