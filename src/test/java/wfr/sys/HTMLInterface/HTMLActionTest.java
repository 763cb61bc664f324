/*
 * Builds an EXECUTE_RULE action for onclick, hands it to HTMLAction through a minimal owner, and
 * checks the one JavaScript call it writes for that event.
 */
package wfr.sys.HTMLInterface;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import unnamed.a;
import wfr.com.ActionType;
import wfr.com.ComponentInterface;
import wfr.com.WFRAction;
import wfr.com.WFRForm;
import wfr.com.WebrunProperties;

public class HTMLActionTest {

	/** The rule of an action is read under the key that HTMLInterface.executeRule reads it. */
	@Test
	public void aRuleActionBecomesTheCallOfItsEvent() throws Exception {
		WebrunProperties params = new WebrunProperties();
		params.put(a.a(""), "rule");
		WFRAction action = new WFRAction(ActionType.EXECUTE_RULE, "onclick", params);
		// The owner returns the same single action for any event name and no form.
		ComponentInterface owner = new ComponentInterface() {
			public List<WFRAction> getActions(String event) {
				return Arrays.asList(action);
			}

			public WFRForm getForm() {
				return null;
			}
		};
		// The three leading arguments are empty strings and the last is the event name.
		assertEquals(Arrays.asList("executeRule('', '', '', 'onclick');"),
				new HTMLAction(null, null, owner, null, null).getAction("onclick"));
	}
}
