/*
 * Checks the masking helpers reports call: a numeric pattern, a digit mask whose 0s take the
 * text's characters in order between the literal marks, and an empty mask that leaves the value
 * unchanged.
 */
package wfr.com.report;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScriptletReportScripletTest {

	private final ScriptletReportScriplet scriptlet = new ScriptletReportScriplet();

	@Test
	public void masksNumbersAndTextForTheReport() {
		assertEquals("1,234.50", scriptlet.getDoubleMasked(Double.valueOf(1234.5), "#,##0.00"));
		assertEquals("123.456.789-01", scriptlet.getStringMasked("12345678901", "000.000.000-00"));
	}

	@Test
	public void leavesTheValueAsItIsWithoutAMask() {
		assertEquals("42", scriptlet.getIntegerMasked(Integer.valueOf(42), ""));
	}
}
