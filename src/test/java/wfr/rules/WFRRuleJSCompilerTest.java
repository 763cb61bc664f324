/*
 * Builds a bare ACTIVITY element with a real name and a RETURN attribute, compiles it against an
 * empty system, and checks that the written script mentions the return variable.
 */
package wfr.rules;

import static org.junit.Assert.assertTrue;

import org.jdom.Element;
import org.junit.Test;

/** The script that WFRRuleJSCompiler writes for the parts of a rule. */
public class WFRRuleJSCompilerTest {

	@Test
	public void anActivityWithAReturnVariableAssignsItsResultToIt() throws Exception {
		Element activity = new Element("ACTIVITY");
		activity.setAttribute("REALNAME", "ActShowProgressBar");
		activity.setAttribute("RETURN", "total");
		StringBuilder js = new StringBuilder();
		new WFRRuleJSCompiler(WFRRuleClientTest.emptySystem()).parseActivity(js, activity, "");
		// Only the presence of the name is checked, not the form of the assignment; the whole
		// script is the failure message.
		assertTrue(js.toString(), js.toString().contains("total"));
	}
}
