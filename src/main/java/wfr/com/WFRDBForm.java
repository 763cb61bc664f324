/*
 * Loads a form's definition from the system tables. The constructor first resolves the given code
 * to a numeric form id, then merges the form row, its name/value rows and its data source row into
 * one property set that create consumes. createComponentsList builds one WFRComponent per
 * component row, and updateLog sets the form's change flag through a connection the caller
 * supplies.
 */
package wfr.com;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.util.Functions;

/**
 * Form whose definition lives in the system database (FR_FORMULARIO,
 * FR_FORMULARIO_PROPRIEDADE, FR_FONTE_DADOS and FR_COMPONENTE of
 * wfr/database/schema.sql).
 */
public class WFRDBForm extends WFRForm {

	private static final long serialVersionUID = -2775384069542914628L;

	private int formId;

	public WFRDBForm(WFRSystem sys, DBConnection db, int formCode) throws Exception {
		this(sys, db, String.valueOf(formCode));
	}

	public WFRDBForm(WFRSystem sys, DBConnection db, String formCode) throws Exception {
		this.db = db;
		this.sys = sys;
		this.resources = sys.getResources();
		// The id must be resolved before createFormProperties runs, because every query there
		// filters on formId; code is set to the same number.
		this.formId = findFormId(formCode);
		this.code = formId;
		this.formProperties = createFormProperties();

		create(this.formProperties);
	}

	/**
	 * The form code, from its number, GUID or description.
	 */
	private int findFormId(String formCode) throws Exception {
		// When Functions.isNumeric accepts the trimmed code, as with " 42 ", that number is used
		// as the id without checking the table; otherwise the code is searched by GUID or
		// description.
		if (formCode != null && Functions.isNumeric(formCode.trim()))
			return Integer.parseInt(formCode.trim());
		ResultSet rs = null;
		try {
			// The same string is bound to both parameters and the first returned row wins; no row
			// raises ERROR_FORM_CODE_NOT_FOUND with the code as given.
			rs = db.getResultSetParameterized("SELECT FRM_CODIGO FROM FR_FORMULARIO WHERE FRM_GUID = ? OR FRM_DESCRICAO = ?", formCode, formCode);
			if (rs.next())
				return rs.getInt(1);
			throw new WFRException(ExceptionMessage.ERROR_FORM_CODE_NOT_FOUND, formCode);
		} finally {
			DBConnection.close(rs);
		}
	}

	protected WebrunProperties createFormProperties() throws Exception {
		WebrunProperties props = new WebrunProperties();
		ResultSet rs = null;
		try {
			rs = db.getResultSetParameterized("SELECT * FROM FR_FORMULARIO WHERE FRM_CODIGO = ?", formId);
			if (!rs.next())
				throw new WFRException(ExceptionMessage.ERROR_FORM_CODE_NOT_FOUND, String.valueOf(formId));
			WFRDBSystem.putRow(props, rs);
		} finally {
			DBConnection.close(rs);
		}
		try {
			rs = db.getResultSetParameterized("SELECT FPR_NOME, FPR_VALOR FROM FR_FORMULARIO_PROPRIEDADE WHERE FRM_CODIGO = ?", formId);
			while (rs.next())
				props.put(rs.getString(1).trim(), rs.getString(2));
		} finally {
			DBConnection.close(rs);
		}
		try {
			rs = db.getResultSetParameterized("SELECT * FROM FR_FONTE_DADOS WHERE FRM_CODIGO = ?", formId);
			// Only the first data source row is merged, if there is one; a form without one keeps
			// just the earlier entries.
			if (rs.next())
				WFRDBSystem.putRow(props, rs);
		} finally {
			DBConnection.close(rs);
		}
		return props;
	}

	protected List<WFRComponent> createComponentsList() throws Exception {
		ArrayList<WFRComponent> list = new ArrayList<WFRComponent>();
		List<Object[]> rows = new ArrayList<Object[]>();
		ResultSet rs = null;
		try {
			rs = db.getResultSetParameterized("SELECT COM_CODIGO, COM_TIPO FROM FR_COMPONENTE WHERE FRM_CODIGO = ? ORDER BY COM_CODIGO", formId);
			// Rows are read into memory first, so this result set is closed before each
			// WFRComponent is built on the same connection.
			while (rs.next())
				rows.add(new Object[] { rs.getInt(1), rs.getString(2) });
		} finally {
			DBConnection.close(rs);
		}
		for (Object[] row : rows) {
			String type = (String) row[1];
			// A null or blank type becomes ' '; otherwise the first character after trimming is
			// used, so " S" gives 'S'.
			char componentType = (type == null || type.trim().length() == 0) ? ' ' : type.trim().charAt(0);
			list.add(new WFRComponent(db, this, (Integer) row[0], componentType));
		}
		list.trimToSize();
		return list;
	}

	protected void updateLog(boolean changed, DBConnection con) throws Exception {
		PreparedStatement st = null;
		try {
			st = con.getPreparedStatement("UPDATE FR_FORMULARIO SET FRM_LOG = ? WHERE FRM_CODIGO = ?");
			// The flag is stored as "S" when changed and "N" otherwise, using the caller's
			// connection rather than the form's own.
			st.setString(1, changed ? "S" : "N");
			st.setInt(2, formId);
			con.execStatement(st);
		} finally {
			DBConnection.close(st);
		}
	}

}
