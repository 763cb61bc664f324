package wfr.rules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

import wfr.util.Functions;

/** The commands a rule sends to the page, as written by WFRRuleClient. */
public class WFRRuleClientTest {

	@Test
	public void progressBarTextIsWrittenAsAScriptString() {
		StringWriter page = new StringWriter();
		new WFRRuleClient(null, null, new PrintWriter(page)).setTextProgressBar("O'Brien's orders");
		assertTrue(page.toString().contains(Functions.stringToJs("O'Brien's orders")));
		assertFalse(page.toString().contains("O'Brien"));
	}
}
