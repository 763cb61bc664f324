/*
 * Builds a system definition from the system tables. Its properties come from the system row, its
 * name/value rows and the first 'S' component found among its forms; that component also answers
 * property and action requests. Forms are not listed up front but loaded one at a time and indexed
 * by number, code string and GUID. Reports are cached in one of two maps, chosen by whether the
 * code is numeric, and both caches drop single entries on reload.
 */
package wfr.com;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.SystemNotFoundException;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.util.Functions;

/**
 * System whose definition lives in the system database (tables of
 * wfr/database/schema.sql, written by wfr.web.ImportSystemDAO). Forms are
 * loaded on demand as WFRDBForm; menus, reports and actions come from the
 * existing loaders.
 */
public class WFRDBSystem extends WFRSystem {

	private static final long serialVersionUID = -4516251935310473188L;

	protected WFRComponent systemComponent;

	public WFRDBSystem(WFREFile file) throws Exception {
		super(file);
	}

	/**
	 * Puts every column of the current row under its column name.
	 */
	static void putRow(WebrunProperties props, ResultSet rs) throws Exception {
		// Keys are the column labels, and values are stored as getObject returns them.
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			props.put(md.getColumnLabel(i), rs.getObject(i));
		}
	}

	/**
	 * Runs a query and turns each row into properties keyed by column name.
	 */
	static List<WebrunProperties> listRows(DBConnection db, String sql, Object... params) throws Exception {
		List<WebrunProperties> list = new ArrayList<WebrunProperties>();
		ResultSet rs = null;
		try {
			// Each row gets its own property set; an empty result gives an empty list, never null.
			rs = db.getResultSetParameterized(sql, params);
			while (rs.next()) {
				WebrunProperties props = new WebrunProperties();
				putRow(props, rs);
				list.add(props);
			}
		} finally {
			DBConnection.close(rs);
		}
		return list;
	}

	@Override
	protected void createSystemProperties() throws Exception {
		ResultSet rs = null;
		try {
			rs = db.getResultSetParameterized("SELECT * FROM FR_SISTEMA WHERE SIS_CODIGO = ?", realCode);
			if (!rs.next()) {
				throw new SystemNotFoundException(ExceptionMessage.ERROR_SYSTEM_CODE_NOT_FOUND, new Object[] { realCode });
			}
			putRow(properties, rs);
		} finally {
			DBConnection.close(rs);
		}
		try {
			rs = db.getResultSetParameterized("SELECT SPR_NOME, SPR_VALOR FROM FR_SISTEMA_PROPRIEDADE WHERE SIS_CODIGO = ?", realCode);
			while (rs.next()) {
				properties.put(rs.getString(1).trim(), rs.getString(2));
			}
		} finally {
			DBConnection.close(rs);
		}
		// The component's properties are added after the table values; when no form of the system
		// holds an 'S' component, nothing is added.
		systemComponent = createSystemComponent();
		if (systemComponent != null)
			properties.putAll(systemComponent.getComponentProperties());
	}

	/**
	 * The first component of type 'S' of the system's forms: the only one that
	 * holds the system properties and actions.
	 */
	protected WFRComponent createSystemComponent() throws Exception {
		List<String> formCodes = new ArrayList<String>();
		ResultSet rs = null;
		try {
			// DISTINCT keeps one code per form. The forms are then loaded and scanned in the order
			// the database returns them, and the first 'S' component found is returned, or null if
			// none is found.
			rs = db.getResultSetParameterized("SELECT DISTINCT C.FRM_CODIGO FROM FR_COMPONENTE C, FR_FORMULARIO_SISTEMA S"
					+ " WHERE C.FRM_CODIGO = S.FRM_CODIGO AND S.SIS_CODIGO = ? AND C.COM_TIPO = ?", realCode, "S");
			while (rs.next())
				formCodes.add(rs.getString(1).trim());
		} finally {
			DBConnection.close(rs);
		}
		for (String formCode : formCodes) {
			List<WFRComponent> components = getForm(formCode, db).getOwnComponents();
			for (WFRComponent component : components) {
				if (component.getType() == 'S')
					return component;
			}
		}
		return null;
	}

	@Override
	public String getProperty(ComponentProperty property) {
		// With no system component, property reads give "", getActions gives null and
		// getAllActions gives WFRComponent.EMPTY_ACTIONS.
		if (systemComponent == null)
			return "";
		return systemComponent.getProperty(property);
	}

	@Override
	public List<WFRAction> getActions(String eventName) {
		if (systemComponent == null)
			return null;
		return systemComponent.getActions(eventName);
	}

	@Override
	public Map<String, List<WFRAction>> getAllActions() {
		if (systemComponent == null)
			return WFRComponent.EMPTY_ACTIONS;
		return systemComponent.getAllActions();
	}

	@Override
	public WFRForm getForm() {
		return systemComponent == null ? null : systemComponent.getForm();
	}

	@Override
	protected List<WebrunProperties> createSystemDataTypes() throws Exception {
		return listRows(db, "SELECT * FROM FR_TIPO_DADO ORDER BY TPD_CODIGO");
	}

	@Override
	protected List<WebrunProperties> createSystemDataDictionary() throws Exception {
		return listRows(db, "SELECT * FROM FR_CAMPO ORDER BY CAM_TABELA, CAM_NOME");
	}

	/**
	 * Forms are loaded on demand (loadForm).
	 */
	@Override
	protected List<WFRForm> createFormList() throws Exception {
		// The list is empty: forms reach the caches only through loadForm, one request at a time.
		return Collections.emptyList();
	}

	@Override
	protected WFRForm loadForm(DBConnection connection, String formCode) throws Exception {
		WFRForm form = new WFRDBForm(this, connection, formCode);
		// The form is indexed under its number, under its code string when present, and under its
		// GUID, so a lookup by any of them reaches the same object.
		forms.put(String.valueOf(form.getCode()), form);
		if (form.getCodeStr() != null)
			forms.put(form.getCodeStr(), form);
		formsByGuid.put(form.getGuid(), form);
		return form;
	}

	@Override
	public synchronized void reloadForm(String formCode, DBConnection connection) throws Exception {
		// The argument may be a code or a GUID. All keys of the old form are dropped before
		// reloading so none stays stale; with no old form, the argument is still passed on to
		// loadForm.
		WFRForm old = forms.get(formCode);
		if (old == null)
			old = formsByGuid.get(formCode);
		forms.remove(formCode);
		formsByGuid.remove(formCode);
		if (old != null) {
			forms.remove(String.valueOf(old.getCode()));
			forms.remove(old.getCodeStr());
			formsByGuid.remove(old.getGuid());
		}
		loadForm(connection, formCode);
	}

	@Override
	protected List<WFRMenu> createSystemMenus(DBConnection connection) throws Exception {
		return WFRMenu.getListMenu(connection, this);
	}

	/**
	 * The loaded reports of a code, as reportIsLoaded reads them: by number in reports, by name in reportsByName.
	 */
	private Map<String, Object> getLoadedReports(String reportCode) {
		// For example, "15" is looked up in reports and "ABC" in reportsByName, whichever way
		// Functions.isNumeric decides.
		return Functions.isNumeric(reportCode) ? reports : reportsByName;
	}

	@Override
	public WFRReport getReport(String reportCode, DBConnection connection) throws Exception {
		Map<String, Object> loaded = getLoadedReports(reportCode);
		Object cached = loaded.get(reportCode);
		// Only a WFRReport counts as a hit. Any other value or a miss creates the report through
		// WFRReportFactory and stores it under the same code in the same map.
		if (cached instanceof WFRReport)
			return (WFRReport) cached;
		WFRReport report = WFRReportFactory.getInstance(this, reportCode, connection);
		loaded.put(reportCode, report);
		return report;
	}

	@Override
	public synchronized void reloadReport(String reportCode) throws Exception {
		// The report is also removed from both maps by its name and its ID, so an entry stored
		// under the other key does not outlive the reload.
		Object cached = getLoadedReports(reportCode).remove(reportCode);
		if (cached instanceof WFRReport) {
			WFRReport report = (WFRReport) cached;
			reportsByName.remove(report.getName());
			reports.remove(report.getID());
		}
	}

	@Override
	public void updateSubconection(Integer connectionCode, String subconnectionName, WFREFile subconnection, Boolean local) throws Exception {
	}

}
