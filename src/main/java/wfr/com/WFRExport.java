/*
 * Exports a form's query results through four routines that differ in escaping and layout: one
 * escapes cells for HTML and adds percentage column widths and a row total, one escapes cells for
 * XML, one quotes text cells and separates them, and one alternates row styling. Each routine
 * reads only the SQL and parameters of the passed ResultSet, which must be a CachedResultSet,
 * reruns that query through the held DBConnection, and closes the new result set in a finally
 * block. Only metadata entries whose grid-show flag is set become columns, in list order. Every
 * cell passes through getCheckNull first.
 */
package wfr.com;

import java.io.PrintWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.util.List;

import unnamed.a;

import wfr.database.CachedResultSet;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.util.Functions;
import wfr.util.Resources;
import wfr.util.Settings;

public class WFRExport {

	private DBConnection db;
	private PrintWriter out;

	public WFRExport(DBConnection db, Writer out) {
		// Created without auto-flush, so output may stay buffered in the PrintWriter until someone
		// flushes or closes it.
		this.out = new PrintWriter(out);
		this.db = db;
	}

	/**
	 * Makes two passes over the metadata. The first totals the visible widths so each header can
	 * get its share. The second writes the headers. The rows then come from the rerun query,
	 * followed by a footer with the counted rows.
	 */
	public void exportToHtml(WFRForm form, ResultSet rs, List<WFRMetaData> list) throws Exception {
		final Resources msg = form.getSystem().getResources();
		int i, j;
		WFRMetaData gsi;
		int size = 0;
		int width = 0;
		// For example, visible widths 30 and 90 give width 120 and size 2. Hidden entries count
		// toward neither.
		for (i = 0 ; i < list.size() ; i ++ ) {
			gsi = list.get(i);
			if (gsi.getGridShow()) {
				width += gsi.getGridWidth();
				size++;
			}
		}
		this.out.println(a.a(""));
		this.out.println(a.a(""));
		this.out.println(a.a("") + form.getDescription() + a.a(""));
		this.out.println(a.a(""));
		this.out.println(a.a(""));
		String sysDescription = null;
		if (form.getSystem().getEntityName() != null) {
			sysDescription = Functions.translate(form.getSystem().getEntityName(), form, form.getSystem().getApplicationResources());
		}
		// Falls back to the empty string so that concatenation never prints "null" when the entity
		// name is absent or translates to null.
		if (sysDescription == null) sysDescription = "";
		this.out.println(a.a(""));
		this.out.println(a.a("") + sysDescription + a.a(""));
		this.out.println(a.a("") + form.getSystem().getDescription());
		this.out.println(a.a("") + msg.getString(ExceptionMessage.LABEL_LISTING) + a.a(""));
		this.out.println(a.a("") + form.getDescription() + a.a(""));
		this.out.println(a.a(""));
		this.out.println(a.a("") + size + a.a(""));
		this.out.println(a.a(""));
		for (i = 0 ; i < list.size() ; i ++ ) {
			gsi = list.get(i);
			if (gsi.getGridShow()) {
				double columns = gsi.getGridWidth();
				// Uses double arithmetic, so this is a real fraction: 30 out of 120 gives 25. The
				// int cast truncates, so the shares can total less than 100. If every visible
				// width is 0, 0.0/0 is NaN and the cast yields 0.
				columns = ( columns / width ) * 100;
				this.out.println(a.a("") + ((int)columns) + a.a(""));
				this.out.println(Functions.stringToHTMLString(Functions.translate(gsi.getDescription(), form, form.getSystem().getApplicationResources())) + a.a(""));
			}
		}
		this.out.println(a.a(""));
		this.out.println(a.a("") + size + a.a(""));
		int rows = 0;
		String value;
		ResultSet rst = null;
		try {
			// The cast throws ClassCastException for any other ResultSet type. The passed set
			// itself is never advanced.
			rst = this.db.getResultSet(((CachedResultSet)rs).getSQL(), ((CachedResultSet)rs).getParams());
			while (rst.next()) {
				rows++;
				this.out.println(a.a(""));
				for (j = 0 ; j < list.size() ; j++) {
					gsi = list.get(j);
					if (gsi.getGridShow()) {
						value = rst.getString(gsi.getField());	
						value = this.getCheckNull(gsi,value);
						this.out.println(a.a("") + Functions.stringToHTMLString(value) + a.a(""));
					}	
				}				
			}
			this.out.println(a.a(""));
			this.out.println(a.a("") + size + a.a(""));
			this.out.println(a.a("") + size + a.a("") + msg.getString(ExceptionMessage.INFO_TOTAL_RECORDS) + a.a("") + rows + a.a(""));
			this.out.println(a.a(""));
			this.out.println(a.a(""));
			this.out.println(a.a(""));
		} finally {
			// rst is still null here if getResultSet threw.
			DBConnection.close(rst);
		}
	}

	public void exportToXml(WFRForm form, ResultSet rs, List<WFRMetaData> list) throws Exception {
		int i;
		WFRMetaData gsi;
		String value;
		ResultSet ro = null;
		try {
			ro = this.db.getResultSet(((CachedResultSet)rs).getSQL(), ((CachedResultSet)rs).getParams());
			// Settings.CHARSET is written into the first line, before any rows.
			this.out.println(a.a("") + Settings.CHARSET + a.a(""));
			this.out.println(a.a(""));
			while(ro.next()) {
				this.out.println(a.a(""));
				for (i = 0; i < list.size() ; i++) {
					gsi = list.get(i);
					if (gsi.getGridShow()) {
						value = ro.getString(gsi.getField());	
						value = this.getCheckNull(gsi,value);
						this.out.println(a.a("") + gsi.getField() + a.a("") + escapeXml(value) + a.a("") + gsi.getField() + a.a(""));
					}
				}
				this.out.println(a.a(""));
			}
			this.out.println(a.a(""));
		} finally {
			DBConnection.close(ro);
		}
	}

	/**
	 * Collects the whole output in memory and prints it only after the result set is closed. A
	 * failure during the query therefore prints nothing at all.
	 */
	public void exportToText(WFRForm form, ResultSet rs, List<WFRMetaData> list) throws Exception {
		StringBuilder sb = new StringBuilder();
		int j;
		WFRMetaData gsi;
		String value;
		String quote;
		// While true, no separator is written, so the first visible column of each line has none
		// before it.
		boolean comma = true;
		for (j = 0 ; j < list.size() ; j ++ ) {
			gsi = list.get(j);
			if (gsi.getGridShow()) {
				if (!comma) {
					sb.append(a.a(""));
				}
				comma = false;
				sb.append(a.a("")).append(Functions.translate(gsi.getDescription(), form, form.getSystem().getApplicationResources())).append(a.a(""));
			}
		}
		ResultSet ro = null;
		try {
			ro = this.db.getResultSet(((CachedResultSet)rs).getSQL(), ((CachedResultSet)rs).getParams());
			while(ro.next()) {
				comma = true;
				// Each record starts its own line, so the header line has no newline in front of
				// it and the output has no trailing newline.
				sb.append("\n");
				for (j = 0; j < list.size() ; j++) {
					gsi = list.get(j);
					if (gsi.getGridShow()) {
						if (!comma) {
							sb.append(a.a(""));
						}
						comma = false;
						value = this.getCheckNull(gsi, ro.getString(gsi.getField()));
						quote = "";
						// Numeric columns stay bare. Other values are wrapped in the quote text,
						// and any occurrence of that text inside the value is doubled.
						if (!gsi.isNumeric()) {
							quote = a.a("");
							value = value.replace(quote, quote + quote);
						}
						sb.append(quote).append(value).append(quote);
					}
				}
			}
		} finally {
			DBConnection.close(ro);
		}
		this.out.print(sb.toString());
	}

	/**
	 * Prints the headers and then the rows in one pass over the rerun query. The row counter
	 * selects between two cell prefixes.
	 */
	public void exportSimpleHtml(WFRForm f, ResultSet rs, List<WFRMetaData> list) throws Exception {
		WFRMetaData gsi;
		int j;
		String value;
		ResultSet ro = null;
		try {
			ro = this.db.getResultSet(((CachedResultSet)rs).getSQL(), ((CachedResultSet)rs).getParams());
			this.out.println(a.a(""));
			for (j = 0 ; j < list.size() ; j ++ ) {
				gsi = list.get(j);
				if (gsi.getGridShow()) {
					this.out.println(a.a("") + Functions.stringToHTMLString(Functions.translate(gsi.getDescription(), f, f.getSystem().getApplicationResources())) + a.a(""));
				}
			}	
			this.out.println(a.a(""));
			int count = 0;
			while(ro.next()) {
				count ++;
				this.out.println(a.a(""));
				for (j = 0; j < list.size() ; j++) {
					gsi = list.get(j);
					if (gsi.getGridShow()) {
						// The count is incremented before this test, so the first row (count 1)
						// takes the else branch, and the 2nd, 4th and later even rows take this
						// one.
						if (count % 2 == 0) {
							this.out.println(a.a(""));
						} else {
							this.out.println(a.a(""));
						}							
						value = this.getCheckNull(gsi, ro.getString(gsi.getField()));
						this.out.println(Functions.stringToHTMLString(value) + a.a(""));
					}
				}
			}
			this.out.println(a.a(""));
			this.out.println(a.a(""));
		} finally {
			DBConnection.close(ro);
		}
	}

	/**
	 * Replaces the five XML special characters with entities and copies every other character
	 * unchanged. Null becomes the empty string.
	 */
	private static String escapeXml(String s) {
		if (s == null) return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the empty string for null, empty or whitespace-only input. It also returns the empty
	 * string when masking throws for any reason, including a missing data field or type. Otherwise
	 * it returns the data type's masked form of the value.
	 */
	public String getCheckNull(WFRMetaData gsi, String str) {
		String ret = "";
		try {
			if (str != null && str.trim().length() > 0) {
				ret = gsi.getDataField().getDataType().getMaskedValue(str);
			}
		} catch (Exception e) {
			ret = "";
		}
		return ret;
	}

}
