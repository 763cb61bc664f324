/*
 * Checks that a report compiled by WFRJasperReport from a report definition calls back the report
 * scriptlet's masking method from a field expression when JasperReports fills it.
 */
package wfr.com;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

public class WFRJasperReportTest {

	/**
	 * A report with one detail band whose only text field casts the built-in REPORT_SCRIPTLET
	 * parameter to ScriptletReportScriplet; the cast succeeds only if that class is the scriptlet
	 * of the compiled report.
	 */
	private static final String DEFINITION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\""
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
			+ " xsi:schemaLocation=\"http://jasperreports.sourceforge.net/jasperreports http://jasperreports.sourceforge.net/xsd/jasperreport.xsd\""
			+ " name=\"masks\" pageWidth=\"200\" pageHeight=\"100\" columnWidth=\"200\" leftMargin=\"0\" rightMargin=\"0\" topMargin=\"0\" bottomMargin=\"0\">"
			+ "<detail><band height=\"20\"><textField><reportElement x=\"0\" y=\"0\" width=\"200\" height=\"20\"/>"
			+ "<textFieldExpression><![CDATA[((wfr.com.report.ScriptletReportScriplet) $P{REPORT_SCRIPTLET})"
			+ ".getDoubleMasked(Double.valueOf(1234.5), \"#,##0.00\")]]></textFieldExpression>"
			+ "</textField></band></detail></jasperReport>";

	@Test
	public void jasperReportsCallsBackTheReportScriptlet() throws Exception {
		WFRJasperReport report = new WFRJasperReport(null, new StringBuffer(DEFINITION));
		// One empty record fills the detail band once, giving a first page whose only element is
		// the text field.
		JasperPrint print = JasperFillManager.fillReport(report.getJasperReport(), new HashMap<String, Object>(), new JREmptyDataSource(1));
		JRPrintText text = (JRPrintText) print.getPages().get(0).getElements().get(0);
		// The pattern groups thousands and keeps two decimals: 1234.5 becomes 1,234.50.
		assertEquals("1,234.50", text.getFullText());
	}
}
