/*
 * Compiles the stored JRXML definition into a JasperReports report on first use and keeps it. It
 * then fills the report against the caller's database connection and can stream the result as PDF.
 */
package wfr.com;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import wfr.com.report.ScriptletReportScriplet;
import wfr.database.DBConnection;
import wfr.util.Settings;

/**
 * Relatório JasperReports: a definição é o JRXML do relatório.
 * ScriptletReportScriplet é o scriptlet do relatório quando a definição não indica outro.
 */
public class WFRJasperReport extends WFRReport {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so after deserialization it is null and getJasperReport compiles it again from
	 * the serialized definition.
	 */
	private transient JasperReport jasperReport;

	public WFRJasperReport(WFRSystem system, StringBuffer definition) throws Exception {
		super(system, definition);
	}

	/**
	 * Synchronized so that concurrent first calls compile only once; the definition is read as
	 * bytes in Settings.CHARSET.
	 */
	public synchronized JasperReport getJasperReport() throws Exception {
		if (jasperReport == null) {
			JasperDesign design = JRXmlLoader.load(new ByteArrayInputStream(definition.toString().getBytes(Settings.CHARSET)));
			// A null or blank scriptlet class is replaced before compiling, while a named one is
			// kept.
			if (design.getScriptletClass() == null || design.getScriptletClass().trim().length() == 0) {
				design.setScriptletClass(ScriptletReportScriplet.class.getName());
			}
			jasperReport = JasperCompileManager.compileReport(design);
		}
		return jasperReport;
	}

	public JasperPrint fill(DBConnection connection, Map<String, Object> parameters) throws Exception {
		// Parameters are copied into a fresh map so that whatever the fill adds stays out of the
		// caller's map; null means no parameters.
		Map<String, Object> values = new HashMap<String, Object>();
		if (parameters != null) {
			values.putAll(parameters);
		}
		return JasperFillManager.fillReport(getJasperReport(), values, connection.getConnection());
	}

	public void exportToPdf(DBConnection connection, Map<String, Object> parameters, OutputStream out) throws Exception {
		JasperExportManager.exportReportToPdfStream(fill(connection, parameters), out);
	}
}
