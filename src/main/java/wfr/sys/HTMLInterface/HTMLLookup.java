/*
 * Shows, for a key value, the matching text from the component's SQL. getShowValue runs that SQL
 * with parameters taken from the record and the request, then scans for a row whose key field
 * equals the value. When the value, SQL or list field is empty, or the component is not bound to
 * the database, it falls back to the inherited text; when no row matches or the query fails, it
 * returns "".
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;

/**
 * A key field: it holds the value of the form's field and shows the matching
 * text (the list field) of the component's SQL.
 */
public class HTMLLookup extends HTMLElement {

	private static final long serialVersionUID = 1L;

	public HTMLLookup(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent component, ResultSet rs,
			PrintWriter out) throws Exception {
		super(htmli, data, sys, component, rs, out);
	}

	@Override
	public String getShowValue() {
		String value = getValue();
		String sql = component.getProperty(ComponentProperty.SQL).trim();
		String listField = component.getProperty(ComponentProperty.CAMPO_LISTA).trim();
		if (value.length() == 0 || sql.length() == 0 || listField.length() == 0 || !component.isDBAware())
			return super.getShowValue();
		// Without a key-field property the component's own field is the key.
		String keyField = component.getProperty(ComponentProperty.CAMPO_CHAVE).trim();
		if (keyField.length() == 0)
			keyField = component.getField();
		ResultSet list = null;
		try {
			PreparedSQL ps = data.parseParams(sql, rs, request);
			list = data.connection().getResultSet(ps);
			// Linear scan; the first row whose key exactly equals the value (case-sensitive) wins.
			while (list.next()) {
				if (value.equals(list.getString(keyField))) {
					String text = list.getString(listField);
					return text == null ? "" : text.trim();
				}
			}
		} catch (Exception e) {
			// The error is logged and the method then returns "".
			logger.error(htmli != null ? htmli.getUser() : "", sys.getCode(), e);
		} finally {
			// Runs on every path, including the early return of a match.
			DBConnection.close(list);
		}
		return "";
	}
}
