/*
 * Stores one permission entry for a menu, report, form or component, with five flags: enabled,
 * visible, readonly, include and delete. The flags default to full access, meaning no restriction.
 * Instances come only from the static factories, which pass a type letter to the private
 * constructor. Flags can be set from a request, from strings, from booleans, or by merge.
 * updatePermission writes them to the database: an insert while code is -1, an update by code
 * afterwards.
 */
package wfr.com;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.Types;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.database.DBConnection;

public class WFRAccessPermission implements Serializable {
	private String rep;
	private boolean readonly;
	private static final long serialVersionUID = 6463451235255712321L;
	/**
	 * -1 means the entry has not been stored yet; updatePermission uses this to choose between
	 * insert and update.
	 */
	private int code = -1;
	private WFRSystem sys;
	private boolean delete = true;

	/**
	 * Converts a flag into the string marker written to the database.
	 */
	private String SQLValue(boolean value) throws Exception {
		if (value) {
			return TRUE_STRING;
		} else {
			return FALSE_STRING;
		}
	}

	private boolean enabled = true;
	private boolean visible = true;

	/**
	 * Shared markers used both when parsing input and when writing to the database; they are
	 * static and not final.
	 */
	private static String FALSE_STRING = "";
	private static String TRUE_STRING = "";

	private boolean include = true;
	/**
	 * Type 'C' entry for one component of a form.
	 */
	public static WFRAccessPermission getComponentInstance(WFRAccess a,
			String form, String component) {
		return new WFRAccessPermission('C', a,
				form, component, null, null);
	}

	/**
	 * Type 'D' entry with no target. WFRAccessGroup.setPermission does not store this type.
	 */
	public static WFRAccessPermission getDefaultInstance(WFRAccess a) {
		return new WFRAccessPermission(
				'D', a, null, null,
				null, null);
	}

	/**
	 * @uml.property name="visible"
	 */
	public boolean getVisible() {
		return visible;
	}

	/**
	 * @uml.property name="readonly"
	 */
	public boolean getReadOnly() {
		return readonly;
	}

	/**
	 * A missing or empty parameter gives false. Otherwise the result is true only when the value
	 * equals TRUE_STRING exactly.
	 */
	private boolean boolValue(HttpServletRequest r, String n) throws Exception {
		boolean rc = true;
		if (r.getParameter(n) == null || r.getParameter(n).length() == 0) {
			rc = false;
		} else {
			if (r.getParameter(n).compareTo(TRUE_STRING) != 0) {
				rc = false;
			}
		}
		return rc;
	}

	/**
	 * @uml.property name="form"
	 */
	public String getForm() {
		return form;
	}

	/**
	 * @uml.property name="access"
	 * @uml.associationEnd
	 */
	public WFRAccess getAccess() {
		return access;
	}

	/**
	 * Returns a fixed markup fragment when the flag is set, or an empty string when it is not; the
	 * other getHTML methods follow the same pattern.
	 */
	public String getHTMLVisible() {
		if (visible) {
			return a.a("");
		} else {
			return "";
		}
	}

	/**
	 * @uml.property name="type"
	 */
	private char type = ' ';
	/**
	 * @uml.property name="form"
	 */
	private String form;
	/**
	 * @uml.property name="access"
	 * @uml.associationEnd
	 */
	private WFRAccess access;
	/**
	 * @uml.property name="component"
	 */
	private String com;

	/**
	 * All five flags are overwritten. Any parameter absent from the request clears its flag,
	 * because boolValue returns false for it.
	 */
	public void update(HttpServletRequest r) throws Exception {
		enabled = boolValue(r, a
				.a(""));
		visible = boolValue(r, a
				.a(""));
		readonly = boolValue(r, a
				.a(""));
		include = boolValue(r, a
				.a(""));
		delete = boolValue(r, a
				.a(""));
	}

	public void setVisible(boolean v) {
		visible = v;
	}

	/**
	 * An empty string counts as true here. This differs from setReadOnly(String), where empty
	 * means false; both choices lean toward no restriction.
	 */
	public void setVisible(String v) {
		this.visible = v.length() == 0 || v.compareTo(WFRAccessPermission.TRUE_STRING) == 0;
			
	}

	/**
	 * Commits on the given connection after each write, and closes the statement even when the
	 * write fails.
	 */
	public void updatePermission(DBConnection c, WFRAccessGroup g)
			throws Exception {
		PreparedStatement ps = null;
		try {
			if (code == -1) {
				// A fresh key is taken from getSelectMax before the insert.
				int newcode = c.getSelectMax(a.a(""),
						a.a(""));
				String query = a.a("");

				ps = c.getConnection().prepareStatement(query);

				ps.setInt(1, newcode);
				// Group code, report, form, component and menu are bound as integers. A null value
				// becomes SQL NULL, and non-numeric text throws NumberFormatException.
				setIntParameterValue(ps, 2, g.getCode());
				ps.setString(3, sys.getRealCode());
				setIntParameterValue(ps, 4, rep);
				setIntParameterValue(ps, 5, form);
				setIntParameterValue(ps, 6, com);
				setIntParameterValue(ps, 7, menu);
				ps.setString(8, SQLValue(include));
				ps.setString(9, SQLValue(delete));
				// readonly is written inverted, so readonly true stores FALSE_STRING; the update
				// at parameter 3 does the same.
				ps.setString(10, SQLValue(!readonly));
				ps.setString(11, SQLValue(visible));
				ps.setString(12, SQLValue(enabled));
				ps.executeUpdate();
				c.commit();
				// The code is assigned only after the commit, so a failed insert leaves it at -1
				// and the next call inserts again.
				code = newcode;
			} else {
				String query = a.a("");
				ps = c.getConnection().prepareStatement(query);
				ps.setString(1, SQLValue(include));
				ps.setString(2, SQLValue(delete));
				ps.setString(3, SQLValue(!readonly));
				ps.setString(4, SQLValue(visible));
				ps.setString(5, SQLValue(enabled));

				// Identifies the row to update by the key obtained at insert time or set through
				// setCode.
				ps.setInt(6, code);
				ps.executeUpdate();
				c.commit();

			}
		} finally {
			DBConnection.close(ps);
		}
	}

	public void setEnabled(String s) {
		enabled = s.length() == 0 || s.compareTo(WFRAccessPermission.TRUE_STRING) == 0;
	}

	public void setDelete(String s) {
		delete = s.length() == 0 || s.compareTo(WFRAccessPermission.TRUE_STRING) == 0;
	}

	/**
	 * @uml.property name="readonly"
	 */
	public void setReadOnly(boolean r) {
		readonly = r;
	}

	/**
	 * Empty text means not read-only. Any other text makes the entry read-only only when it equals
	 * TRUE_STRING.
	 */
	public void setReadOnly(String r) {
		if (r.length() == 0) {
			readonly = false;
		} else {
			readonly = r.compareTo(WFRAccessPermission.TRUE_STRING) == 0;
		}
	}

	public void setEnabled(boolean e) {
		enabled = e;
	}

	public static WFRAccessPermission getFormInstance(WFRAccess a, String form) {
		return new WFRAccessPermission('F', a, form,
				null, null, null);
	}

	public String getHTMLReadOnly() {
		if (readonly) {
			return a.a("");
		} else {
			return "";
		}
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getHTMLInclude() {
		if (include) {
			return a.a("");
		} else {
			return "";
		}
	}

	/**
	 * @uml.property name="report"
	 */
	public String getReport() {
		return rep;
	}

	/**
	 * @uml.property name="include"
	 */
	public boolean getInclude() {
		return include;
	}

	/**
	 * @uml.property name="menu"
	 */
	private String menu;

	/**
	 * The access object must not be null, because its system is read here.
	 */
	private WFRAccessPermission(char type, WFRAccess a, String form,
			String component, String report, String menu) {
		this.type = type;
		access = a;
		this.form = form;
		this.com = component;
		sys = a.getSystem();
		this.rep = report;
		this.menu = menu;
	}

	/**
	 * Reads flags from thisPermission when it is non-null, and otherwise from otherPermission;
	 * when thisPermission is present, otherPermission is ignored. Merging only loosens the flags
	 * of this instance and never tightens them. For example, if this instance has visible false
	 * and the source has visible true, visible becomes true; if the source has visible false, this
	 * instance is left unchanged.
	 */
	public void merge(WFRAccessPermission thisPermission,
			WFRAccessPermission otherPermission) {
		WFRAccessPermission p = null;
		if (thisPermission == null) {
			p = otherPermission;
		} else {
			p = thisPermission;
		}

		if (p != null) {
			if (p.getVisible() == true) {
				setVisible(true);
			}
			if (p.getEnabled() == true) {
				setEnabled(true);
			}
			if (p.getReadOnly() == false) {
				setReadOnly(false);
			}
			if (p.getInclude() == true) {
				setInclude(true);
			}
			if (p.getDelete() == true) {
				setDelete(true);
			}
		}

	}

	/**
	 * True when any flag differs from the unrestricted default; a freshly created instance returns
	 * false.
	 */
	public boolean hasRetrictions() {
		return !getEnabled() || !getVisible() || getReadOnly()
				|| !getInclude() || !getDelete();

	}

	public static WFRAccessPermission getReportInstance(WFRAccess a,
			String report) {
		return new WFRAccessPermission('R', a, null,
				null, report, null);
	}

	/**
	 * @uml.property name="enabled"
	 */
	public boolean getEnabled() {
		return enabled;
	}

	/**
	 * Uses the same precedence as WFRAccessGroup.getPermission, so an entry created here lands in
	 * the map that getPermission reads.
	 */
	public static WFRAccessPermission getInstance(WFRAccess a, String form,
			String component, String report, String menu) {
		if (menu != null) {
			return getMenuInstance(a, menu);
		} else if (report != null) {
			return getReportInstance(a, report);
		} else if (form != null && component != null) {
			return getComponentInstance(a, form, component);
		} else if (form != null) {
			return getFormInstance(a, form);
		}
		return null;
	}

	public String getMenu() {
		return menu;
	}

	/**
	 * Parses p as an int, or binds SQL NULL when p is null.
	 */
	private void setIntParameterValue(PreparedStatement query, int index,
			String p) throws Exception {
		if (p == null) {
			query.setNull(index, Types.INTEGER);
		} else {
			query.setInt(index, Integer.parseInt(p));
		}
	}

	/**
	 * @uml.property name="delete"
	 */
	public boolean getDelete() {
		return delete;
	}

	public String getHTMLDelete() {
		if (delete) {
			return a.a("");
		} else {
			return "";
		}
	}

	public static WFRAccessPermission getMenuInstance(WFRAccess a, String menu) {
		return new WFRAccessPermission('M', a, null,
				null, null, menu);
	}

	/**
	 * @uml.property name="include"
	 */
	public void setInclude(boolean u) {
		include = u;
	}

	/**
	 * @uml.property name="component"
	 */
	public String getComponent() {
		return com;
	}

	/**
	 * @uml.property name="delete"
	 */
	public void setDelete(boolean s) {
		delete = s;
	}

	/**
	 * @uml.property name="include"
	 */
	public void setInclude(String u) {
		include = u.length() == 0 || u.compareTo(WFRAccessPermission.TRUE_STRING) == 0;
	}

	public char getType() {
		return type;
	}

	public String getHTMLEnabled() {
		if (enabled) {
			return a.a("");
		} else {
			return "";
		}
	}
}
