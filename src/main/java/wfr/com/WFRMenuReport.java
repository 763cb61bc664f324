/*
 * A menu entry for a numbered report: the constructor builds a JavaScript link and registers the
 * entry with the system, while the report itself is fetched from a factory on first use and can be
 * dropped with reload.
 */
package wfr.com;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.util.Functions;

public class WFRMenuReport extends WFRMenu {

	private int reportCode = -1;
	private String link = "";
	private WFRReport report;

	public String jsLink() {
		return link;
	}

	public WFRReport getReport(DBConnection connection) throws Exception {
		if (report == null) {
			// Double-checked so only the first caller asks the factory; isLoaded tells whether
			// that has happened yet.
			synchronized (this) {
				if (report == null) {
					report = WFRReportFactory.getInstance(system, String
							.valueOf(reportCode), connection);
				}
			}
		}
		return report;
	}

	public WFRMenuReport(WFRSystem system, int code, int reportCode,
			String descricao) throws Exception {
		super(system);
		description = descricao;
		this.code = String.valueOf(code);
		this.reportCode = reportCode;
		link = a.a("»¨y0)£(ú]f ¾4") + system.getCode() + a.a("I")
				+ reportCode + a.a("bpìµ ÉÜI¾ö\u0012?R¤î") + Functions.stringToJs(Functions.stringToJs(descricao)) + a.a("bpþÇq¼=¿Hô`épU");
		// Each constructed instance is registered with the system before any report is loaded.
		system.addReport(this);
	}

	@Override
	public WFRAccessPermission getPermission(WFRAccessUser user,
			WFRAccess access) throws Exception {
		return access.getMenuPermission(user, code);
	}

	public int getDBCode() {
		return reportCode;
	}

	@Override
	public void createSubMenus(DBConnection db, WFRSystem system)
			throws Exception {
	}

	public void reload() {
		report = null;
	}

	public boolean isLoaded() {
		return report != null;
	}
}
