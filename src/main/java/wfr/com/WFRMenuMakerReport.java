/*
 * A menu entry for a form-based report: the constructor builds a JavaScript link from the system
 * code, form code and a twice-escaped description, permission is checked by form code, and the
 * form is built on first request and registered with the system.
 */
package wfr.com;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.util.Functions;

public class WFRMenuMakerReport extends WFRMenu {

	private WFRForm form = null;
	private int formCode;
	private String link = "";

	/**
	 * Left empty so these entries never get children and the base class's database lookup is
	 * skipped.
	 */
	public void createSubMenus(DBConnection db, WFRSystem system)
			throws Exception {
	}

	public int getDBCode() {
		return formCode;
	}

	

	public WFRForm getForm(DBConnection conn) throws Exception {
		if (form == null) {
			// Double-checked so concurrent callers build and register the form once; reload clears
			// it so the next call builds a fresh one.
			synchronized (this) {
				if (form == null) {
					form = new WFRDBForm(system, conn, formCode);
					system.addForm(form);
				}
			}
		}
		return form;

	}

	public void reload() {
		form = null;
	}

	

	public WFRMenuMakerReport(WFRSystem system, int code, int formCode,
			String descricao)throws Exception {
		super(system);
		description = descricao;
		this.code = String.valueOf(code);
		this.formCode = formCode;
		link = a.a("©@èã\u0018¢áN¢ãø'äÇ") + system.getCode() + a.a("y,4rQQÆ*êÓÞ") + formCode + a.a("Éq¶é`ç÷\t¢ÜCicÄ")
				+ Functions.stringToJs(Functions.stringToJs(descricao)) + a.a("¶##+ï(Já¥ÄÞ®í");
	}

	public String jsLink() {
		return link;
	}

	public WFRAccessPermission getPermission(WFRAccessUser user,
			WFRAccess access) throws Exception {
		return access.getReportPermission(user, String.valueOf(formCode));
	}
}
