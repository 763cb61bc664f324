/*
 * Lists a form's records as an HTML table or, for an AJAX or download request, as XML, in pages of
 * PAGE_SIZE records. searchResults turns parallel lists of columns, values and types into a
 * Criteria, fetches a new result set through WFRData, rewinds it and then calls navigateResults.
 * navigateResults hands this object to HTMLNavigation as its HTMLNavigationShow and sets the xml
 * flag that the three show methods read, so that flag reflects the last navigateResults call. The
 * shown columns are worked out once and reused for the header and every row.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.Criteria;
import wfr.sys.WFRData;
import wfr.util.Functions;

/**
 * The search of a form: lists the form's records, page by page, as an HTML
 * table or, for an AJAX request, as XML.
 */
public class HTMLFormSearch implements HTMLNavigationShow {

	/**
	 * Records per page handed to HTMLNavigation.
	 */
	private static final int PAGE_SIZE = 10;

	private final HTMLForm form;

	private final WFRSystem sys;

	private final String formCode;

	private final WFRData data;

	private final PrintWriter out;

	private ResultSet rs;

	private HttpServletRequest request;

	/**
	 * Only 1 gives the table the "search" class; any other value writes a plain table.
	 */
	private int showType = 1;

	/**
	 * Set on each navigateResults call; until then the show methods write HTML.
	 */
	private boolean xml = false;

	/**
	 * Built lazily by getColumns and kept, so later changes to the form's components are not
	 * picked up.
	 */
	private List<WFRComponent> columns;

	public HTMLFormSearch(HTMLForm form, ResultSet rs, WFRSystem sys, String formCode, WFRData data,
			PrintWriter out, HttpServletRequest request) {
		this.form = form;
		this.rs = rs;
		this.sys = sys;
		this.formCode = formCode;
		this.data = data;
		this.out = out;
		this.request = request;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * @param showType 1 to show the results in a page of their own
	 */
	public void setShowType(int showType) {
		this.showType = showType;
	}

	public ResultSet getNavigationResultSet() throws Exception {
		return rs;
	}

	public void navigateResults(String navigationAction, boolean ajax, boolean download) throws Exception {
		// A download is written as XML just like an AJAX reply.
		xml = ajax || download;
		HTMLNavigation navigation = new HTMLNavigation(form.getHTMLInterface(), this, PAGE_SIZE, data, sys,
				form.getWFRForm(), rs, "", out);
		navigation.setNavigationType(xml ? HTMLNavigation.NAV_TYPE_XML : HTMLNavigation.NAV_TYPE_TABLE);
		navigation.navigateResults(formCode, navigationAction == null ? "" : navigationAction, 1, request);
	}

	public boolean searchResults(List<String> columns, List<String> values, List<String> types, boolean ajax,
			boolean download) throws Exception {
		Criteria criteria = new Criteria();
		// Stops at the shorter list: with 3 columns and 2 values only the first two pairs are
		// used.
		for (int i = 0; i < columns.size() && i < values.size(); i++) {
			// A null or shorter types list leaves the remaining items untyped.
			String type = types != null && i < types.size() ? types.get(i) : null;
			// Only an optionally signed integer string after trimming is used as a type, e.g. " 12
			// " gives 12, while "abc" or "1.5" fall back to the untyped addItem; digits beyond the
			// int range make parseInt throw.
			if (type != null && type.trim().matches("-?\\d+"))
				criteria.addItem(columns.get(i), values.get(i), Integer.parseInt(type.trim()));
			else
				criteria.addItem(columns.get(i), values.get(i));
		}
		// Replaces the result set, so getNavigationResultSet returns the searched records from now
		// on.
		rs = data.getFormResultSet(form.getWFRForm(), criteria, request);
		// Rewinding puts the cursor before the first record before paging starts; a null result is
		// passed on as is.
		if (rs != null)
			rs.beforeFirst();
		navigateResults("", ajax, download);
		return true;
	}

	/* the form's fields that are shown, in the order of the form */
	private List<WFRComponent> getColumns() {
		if (columns == null) {
			columns = new ArrayList<WFRComponent>();
			for (WFRComponent component : form.getWFRForm().getAllComponents()) {
				// A column must be bound to the database, not hidden by type or flag, not
				// encrypted, and visible.
				if (component.isDBAware() && component.getType() != HTMLElement.HIDDEN && !component.isCrypt()
						&& component.isVisible() && !component.getHidden())
					columns.add(component);
			}
		}
		return columns;
	}

	public void showResultsTop() throws Exception {
		if (xml) {
			out.print("<results>");
			return;
		}
		out.println(showType == 1 ? "<table class=\"search\">" : "<table>");
		out.print("<tr>");
		for (WFRComponent column : getColumns())
			out.print("<th>" + Functions.stringToHTMLString(column.getDescription()) + "</th>");
		out.println("</tr>");
	}

	public void showResult(ResultSet rs) throws Exception {
		if (xml) {
			// The row attribute carries the record's position in the result set.
			out.print("<row number=\"" + rs.getRow() + "\">");
			for (WFRComponent column : getColumns())
				out.print("<field name=\"" + Functions.stringToXMLString(column.getName()) + "\">"
						+ Functions.stringToXMLString(getText(rs, column)) + "</field>");
			out.print("</row>");
			return;
		}
		out.print("<tr data-row=\"" + rs.getRow() + "\">");
		for (WFRComponent column : getColumns())
			out.print("<td>" + Functions.stringToHTMLString(getText(rs, column)) + "</td>");
		out.println("</tr>");
	}

	public void showResultsDown() throws Exception {
		out.println(xml ? "</results>" : "</table>");
	}

	/**
	 * Joins the trimmed values of the column's fields with single spaces; a null or unreadable
	 * field still adds the separator, e.g. fields "x " and null give "x ".
	 */
	private String getText(ResultSet rs, WFRComponent column) {
		StringBuilder text = new StringBuilder();
		for (String field : column.getFields()) {
			String value;
			try {
				value = rs.getString(field);
			} catch (Exception e) {
				value = null;
			}
			if (text.length() > 0)
				text.append(' ');
			text.append(value == null ? "" : value.trim());
		}
		return text.toString();
	}
}
