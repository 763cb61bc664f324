/*
 * A menu entry that can open a form, built either from explicit values or from a database row,
 * holding an image and an optional form looked up through the system. Its permission is checked
 * against the access object by its menu code instead of the base default permission.
 */
package wfr.com;

import java.sql.ResultSet;

import unnamed.a;

import wfr.database.DBConnection;

public class WFRMenuItem extends WFRMenu {

	protected WFRImage image;
	protected WFRForm form = null;
	protected DBConnection db;

	public WFRImage getImage() {
		return image;
	}

	public WFRMenuItem(WFRSystem system) {
		super(system);
	}

	public WFRAccessPermission getPermission(WFRAccessUser user,
			WFRAccess access) throws Exception {
		return access.getMenuPermission(user, code);
	}

	public WFRMenuItem(DBConnection db, String code, String description,
			String cdImagem, String cdForm, WFRSystem system) throws Exception {

		super(system);
		this.db = db;
		this.code = code;
		description = (description == null ? "" : description);
		this.description = description.trim().replaceAll(a.a(""), "");
		// A null image code becomes 0, while a non-numeric one throws NumberFormatException out of
		// the constructor.
		image = new WFRImage(system, db, ((cdImagem != null) ? Integer
				.parseInt(cdImagem) : 0));

		// A null or zero form code leaves form null, so callers of getForm must handle null; a
		// non-numeric code throws.
		if (cdForm == null || Integer.parseInt(cdForm) == 0)
			return;

		form = system.getForm(cdForm, db);
		return;
	}

	public WFRMenuItem(DBConnection db, ResultSet rs, WFRSystem system)
			throws Exception {
		this(system);

		this.db = db;

		code = rs.getString(a.a("t\\È"));
		description = rs.getString(a.a("t\\È¥<ÿ"));
		description = (description == null ? "" : description);
		this.description = description.trim().replaceAll(a.a(""), "");

		image = new WFRImage(system, db, rs.getInt(a.a("m_ò.~")));

		// The getString null check catches SQL NULL, which getInt would read as 0; both cases skip
		// loading a form.
		if (rs.getString(a.a("´\"û%bÒ")) != null
				&& rs.getInt(a.a("´\"û%bÒ")) != 0) {
			String cdForm = rs.getString(a.a("´\"û%bÒ"));
			form = system.getForm(cdForm, db);
			return;
		}
	}

	public WFRMenuItem(WFRSystem system, String description, String code,
			WFRForm form) throws Exception {
		super(system);
		this.code = code;
		this.description = description.replaceAll(a.a(""), "");
		this.form = form;

	}

	public WFRForm getForm() {
		return form;
	}

	public void setForm(WFRForm form) {
		this.form = form;
	}

}
