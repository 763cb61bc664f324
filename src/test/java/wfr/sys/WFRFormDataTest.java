/*
 * Fills WFRFormData through add and changeValue, then checks either the values it reports or the
 * setXxx calls it makes on a recording statement, which show each bound parameter's order, index
 * and type.
 */
package wfr.sys;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The parameters of a form's write SQL: the written fields in their order,
 * then the key values (fields without a component), bound by Functions.
 */
public class WFRFormDataTest {

	/**
	 * Returns the setter calls that setParams makes on a proxy statement, in order; the
	 * StringBuffer starts empty.
	 */
	private static List<String> bind(WFRFormData data) throws Exception {
		List<String> calls = new ArrayList<String>();
		data.setParams(wfr.util.StatementParamsTest.recorder(calls), new StringBuffer());
		return calls;
	}

	@Test
	public void writtenFieldsComeFirstAndKeysLast() throws Exception {
		WFRFormData data = new WFRFormData();
		// ID and UNCHANGED pass false, so they are bound after NAME and AGE, with ID at 3 and
		// UNCHANGED at 4, each group keeping the order of add.
		data.add("ID", Long.valueOf(9), null, false);
		data.add("NAME", "Ana", null, true);
		data.add("UNCHANGED", "x", null, false);
		data.add("AGE", Integer.valueOf(30), null, true);
		assertEquals(Arrays.asList("setString[1, Ana]", "setInt[2, 30]", "setLong[3, 9]", "setString[4, x]"),
				bind(data));
	}

	@Test
	public void aRuleChangeOfAKeyMovesItAmongTheWrittenFields() throws Exception {
		WFRFormData data = new WFRFormData();
		data.add("ID", Long.valueOf(9), null, false);
		data.add("NAME", "Ana", null, true);
		// The lower-case name still finds ID; afterwards its new value 10 is listed before Ana.
		data.changeValue("id", Long.valueOf(10));
		assertEquals(Arrays.asList(Long.valueOf(10), "Ana"), data.getValues());
	}

	@Test
	public void anEmptyTextIsWrittenAsNull() throws Exception {
		WFRFormData data = new WFRFormData();
		data.add("NAME", "", null, true);
		// Bound with setNull and the VARCHAR type rather than with setString and "".
		assertEquals(Arrays.asList("setNull[1, " + java.sql.Types.VARCHAR + "]"), bind(data));
	}
}
