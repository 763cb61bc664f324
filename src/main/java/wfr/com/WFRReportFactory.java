/*
 * Builds WFRReport objects from a report code or numeric id. The public lookup first tries
 * getReportFromRTM, which reads a definition stored as a file under the configured directory for
 * the system. Only when that returns null does it query the database and read the definition
 * column. Both paths pass the definition text to the StringBuffer overload, which picks the report
 * class from a leading marker or else from a class name matched in the text. The lookup then sets
 * the report's name and id. The class keeps no state and cannot be instantiated.
 */
package wfr.com;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class WFRReportFactory {

	private static Logger logger = Logger.getLogger(WFRReportFactory.class);

	public static final WFRReport getInstance(WFRSystem system, String reportCodeOrId, DBConnection connection) throws Exception {
		WFRReport report = null;
		StringBuffer definition = null;
		// A non-null result from the file store ends the lookup here, so the database is queried
		// only on a miss.
		if ((report = getReportFromRTM(system, reportCodeOrId)) == null) {
			ResultSet rs = null;
			// Numeric input is bound as a long id; any other text is bound together with the
			// system's real code.
			if (Functions.isNumeric(reportCodeOrId)) {
				rs = connection.getResultSetParameterized(a.a(""), Long.parseLong(reportCodeOrId));
			} else {
				rs = connection.getResultSetParameterized(a.a(""), system.getRealCode(), reportCodeOrId);
			}
			try {
				if (rs.next()) {
					Object object;
					if ((object = rs.getObject(a.a(""))) != null) {
						String reportString = "";
						// The definition column may arrive as a Blob, Clob, byte array or another
						// object, and each is turned into a String. The binary forms are decoded
						// with Settings.CHARSET, and Blob and Clob positions start at 1.
						if (object instanceof Blob) {
							Blob blob = (Blob) object;
							reportString = new String(blob.getBytes(1, (int) blob.length()), Settings.CHARSET);
						} else if (object instanceof Clob) {
							Clob clob = (Clob) object;
							reportString = new String(clob.getSubString(1, (int) clob.length()));
						} else if (object instanceof byte[]) {
							reportString = new String((byte[]) object, Settings.CHARSET);
						} else {
							reportString = object.toString();
						}
						if (reportString.length() != 0) {
							definition = new StringBuffer(reportString);
							// Name and id are set from the row after construction, so they replace
							// whatever the definition supplied.
							report = getInstance(system, definition);
							report.setName(rs.getString(a.a("")));
							report.setId(rs.getString(a.a("")));
						} else {
							throw new WFRException(ExceptionMessage.ERROR_REPORT_EMPTY, reportCodeOrId);
						}
					} else {
						throw new WFRException(ExceptionMessage.ERROR_REPORT_EMPTY, reportCodeOrId);
					}
				} else {
					throw new WFRException(ExceptionMessage.ERROR_REPORT_CODE_NOT_FOUND, reportCodeOrId);
				}
			} finally {
				// Runs on every path, including the three WFRException throws above.
				DBConnection.close(rs);
			}
		}
		return report;
	}

	private static WFRReport getReportFromRTM(WFRSystem system, String originalIdOrCode) throws WFRException, Exception {
		WFRReport report = null;
		try {
			char fileSeparator = File.separatorChar;
			String dirPrefix = WFRConfig.dir() + fileSeparator + a.a("") + fileSeparator + a.a("") + system.getCode() + fileSeparator;
			logger.debug(a.a("") + dirPrefix + a.a("") + Functions.exists(dirPrefix));
			if (Functions.exists(dirPrefix)) {
				String reportId = "";
				String reportCode = "";
				// The same map is read with an id to get a code, and with a code to get an id.
				Map<String, String> reportsCodes = Functions.stringToMap(Functions.getFileContent(dirPrefix + a.a("")).toString(), "\n", "");
				if (Functions.isNumeric(originalIdOrCode)) {
					reportId = originalIdOrCode;
					reportCode = reportsCodes.get(originalIdOrCode);
				} else {
					reportId = reportsCodes.get(originalIdOrCode);
					reportCode = originalIdOrCode;
				}
				String filename = dirPrefix + reportId + a.a("");
				// Only a numeric id leads to reading the report file; otherwise null is returned
				// and the caller falls back to the database.
				if (Functions.isNumeric(reportId)) {
					StringBuffer reportString = Functions.getFileContent(filename);
					report = getInstance(system, reportString);
					report.setName(reportCode);
					report.setId(reportId);
				} else {
					report = null;
				}
			}
		} catch (FileNotFoundException e) {
			report = null;
		}
		return report;
	}

	private WFRReportFactory() {
	}

	public static final WFRReport getInstance(WFRSystem system, StringBuffer definition) throws WFRException, Exception {
		WFRReport report = null;
		// The prefix checks run in order and need the marker at index 0, so the first marker that
		// starts the text decides the class.
		if (definition.indexOf(a.a("")) == 0) {
			report = new WFRMakerReport(system, definition);
		} else if (definition.indexOf(a.a("")) == 0) {
			report = new WFRReport(system, definition);
		} else if (definition.indexOf(a.a("")) == 0) {
			report = new WFRJasperReport(system, definition);
		} else {
			Pattern pattern = Pattern.compile(a.a(""));
			Matcher matcher;
			// Group 1 must name a class with a public (WFRSystem, StringBuffer) constructor that
			// yields a WFRReport. Any failure, including ClassNotFoundException or a failed cast,
			// becomes an unavailable-type error that keeps the cause.
			if ((matcher = pattern.matcher(definition.toString())).find()) {
				String className = matcher.group(1);
				try {
					Class<?> clazz;
					Constructor<?> constructor = (clazz = Class.forName(className)).getConstructor(WFRSystem.class, StringBuffer.class);
					report = WFRReport.class.cast(constructor.newInstance(system, definition));
				} catch (Exception e) {
					throw new WFRException(e, ExceptionMessage.ERROR_UNAVAILABLE_REPORT_TYPE);
				}
			} else {
				throw new WFRException(ExceptionMessage.ERROR_UNAVAILABLE_REPORT_TYPE);
			}
		}
		return report;
	}
}
