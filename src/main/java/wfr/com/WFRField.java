/*
 * Holds a column's description, table, field name, data type and default-value expression, and
 * resolves that expression at run time against a connection and request. A default is stored only
 * when it is non-blank, and hasDefaultValue is set along with it. setDefaultValueAsNull clears
 * both. Ordering compares descriptions only.
 */
package wfr.com;

import java.io.Serializable;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.PreparedSQL;

public class WFRField implements Cloneable, Comparable<WFRField>, Serializable {

	private static final long serialVersionUID = 4032888345124861766L;
	private String table = "";
	private String description = "";
	private String field = "";
	private String defaultValue = "";	
	private boolean hasDefaultValue = false;
	private WFRDataType type;
	private WFRSystem sys;

	public WFRField(WFRSystem sys, String description, String table, String field, String defaultValue, WFRDataType type) {
		if (table != null) this.table = table;
		if (description != null) this.description = description;
		if (field != null) this.field = field;
		if (defaultValue != null && defaultValue.trim().length() > 0) {
			this.defaultValue = defaultValue.trim();
			this.hasDefaultValue = true;
		}
		this.type = type;
		this.sys = sys;
	}

	/**
	 * Copies the data type but shares the system reference. The default goes back through the
	 * constructor, which trims it and derives hasDefaultValue from it again.
	 */
	public WFRField cloneObj() throws CloneNotSupportedException {
		WFRDataType type = null;
		if (this.type != null) type = this.type.cloneObj();
		return new WFRField(this.sys, this.description, this.table, this.field, this.defaultValue, type);
	}

	public String getDefaultValue() {
		return this.defaultValue;
	}

	public String getTable() {
		return this.table;
	}

	/**
	 * Checks three forms in order. A leading '@' yields an ID generated by the connection for this
	 * field and table. A wrapped query yields the first column of its first row, or null when
	 * there is no row or anything fails. A wrapped constant name is looked up on the system. Any
	 * other text is returned as is.
	 */
	public Object getDefaultValue(HTMLInterface hi, String ID, HttpServletRequest req) throws Exception {
		DBConnection data = hi.getData().connection(ID);
		Object value = this.defaultValue;
		if (this.defaultValue.length() > 0 && this.defaultValue.charAt(0) == '@') {
			value = data.getGenID(this.defaultValue, this.field, this.table);
		} else if (this.defaultValue.toUpperCase().startsWith(a.a("")) && this.defaultValue.toUpperCase().endsWith(a.a(""))) { 
			ResultSet rs = null;
			try {
				// Drops five leading and two trailing characters, so those lengths have to match
				// the prefix and suffix tested above.
				String sql = this.defaultValue.substring(5, this.defaultValue.length() - 2).trim();
				PreparedSQL psql = new PreparedSQL(sql, hi.getData() , req);
				rs = data.getResultSet(psql);
				if (rs.next()) {
					value = rs.getObject(1);
				} else {
					value = null;
				}
			} catch (Exception e) {
				value = null;
			} finally {
				DBConnection.close(rs);
			}	
		} else if ((this.defaultValue.toUpperCase().startsWith(a.a("")) || this.defaultValue.toUpperCase().startsWith(a.a(""))) && this.defaultValue.toUpperCase().endsWith(a.a(""))) { 
			// The name runs from just after the first occurrence of the separator up to two
			// characters before the end.
			String sysconst = this.defaultValue.substring(this.defaultValue.indexOf(a.a("")) + 1, this.defaultValue.length() - 2);
			value = this.sys.getSystemConstant(data, hi, sysconst, req);
		}
		return value;
	}

	public WFRDataType getDataType() {
		return this.type;
	}

	public String getField() {
		return this.field;
	}

	public String getDescription() {
		return this.description;
	}

	/**
	 * Fields with equal descriptions compare as 0, whatever their table or field name.
	 */
	public int compareTo(WFRField o) {
		return this.description.compareTo(o.getDescription());
	}

	public boolean hasDefaultValue() {
		return this.hasDefaultValue;
	}

	public void setDefaultValueAsNull() {
		this.defaultValue = "";
		this.hasDefaultValue = false;
	}

	/**
	 * Unlike the constructor, this keeps the value untrimmed. A blank or null argument leaves the
	 * current default untouched.
	 */
	public void setDefaultValue(String def) {
		if (def != null && def.trim().length() > 0) {
			this.defaultValue = def;
			this.hasDefaultValue = true;
		}
	}

	public void setDataType(WFRDataType dt) {
		this.type = dt;
	}

	public void setDescription(String desc) {
		this.description = desc;
	}

}
