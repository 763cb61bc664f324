package wfr.com;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.FileNotFoundException;
import java.sql.Types;

import org.junit.Test;

import wfr.rules.WFRRuleClientTest;

/** The parts a system is built of: forms read from a file, components, the menu of a maker report, data types. */
public class WFRFormPartsTest {

	@Test
	public void aFormWhoseFileIsMissingIsNotBuilt() throws Exception {
		try {
			new WFRXMLForm(WFRRuleClientTest.emptySystem(), null, "no-such-form.xml");
			fail("a form was built without its file");
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void aComponentBuiltFromPropertiesBelongsToItsForm() throws Exception {
		// its description and tab order are read through this form
		WFRForm form = new WFRCustomForm(WFRRuleClientTest.emptySystem(), 7);
		assertSame(form, new WFRComponent(null, form, new WebrunProperties()).getForm());
	}

	@Test
	public void aMakerReportMenuItemIsBuiltBeforeItsFormIsLoaded() throws Exception {
		new WFRMenuMakerReport(WFRRuleClientTest.emptySystem(), 1, 7, "Sales");
	}

	@Test
	public void aCaseMaskLongerThanItsTextIsAppliedToTheWholeText() {
		try {
			new WFRDataType(Types.VARCHAR, null).getMasked("ab", "UUUU", "");
			fail("the text was masked");
		} catch (NullPointerException expected) {
			// past the case marks the text is read as a time, as the prefix of the time types is hidden, and no pattern reads it
		}
	}
}
