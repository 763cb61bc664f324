/*
 * Writes imported definitions (forms, components, event actions, parameters, rules, functions,
 * menus, reports, images, data types and the data dictionary) into FR_ tables through the
 * connection passed to each call. Most loaders replace a row by deleting it by key and inserting
 * it again, reading values from a WebrunProperties by column name. Codes missing from the input
 * are taken as MAX+1 of the column. The public methods other than verifyCode and verifyTable log
 * any exception and return false or null. No method here commits or rolls back.
 */
package wfr.web;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wfr.com.WebrunProperties;
import wfr.database.DBConnection;
import wfr.rules.FlowMethod;
import wfr.rules.Rule;
import wfr.util.Functions;
import wfr.util.Logger;

/**
 * Writes an imported system into the system database, on the tables that
 * wfr.com.WFRDBSystem and wfr.com.WFRDBForm read. The tables are created by
 * the resource wfr/database/schema.sql. Properties are read under the column
 * names of those tables.
 */
public class ImportSystemDAO {

	private static Logger logger = Logger.getLogger(ImportSystemDAO.class);

	/**
	 * Tables that cleanTab, verifyTable and verifyCode may touch: code column,
	 * first key column, second key column and system column (null when none).
	 */
	private static final Map<String, String[]> TABLES = new HashMap<String, String[]>();

	static {
		// Index 0 is the column that verifyCode selects and verifyTable matches. Index 1 is
		// cleanTab's first filter and verifyCode's fallback column. Index 2 is cleanTab's second
		// filter. Index 3, when not null, adds a system filter. isColumnOf accepts any of the
		// four.
		TABLES.put("FR_FORMULARIO", new String[] { "FRM_CODIGO", "FRM_CODIGO", "FRM_GUID", null });
		TABLES.put("FR_FORMULARIO_SISTEMA", new String[] { "FRM_CODIGO", "FRM_CODIGO", "SIS_CODIGO", "SIS_CODIGO" });
		TABLES.put("FR_COMPONENTE", new String[] { "COM_CODIGO", "FRM_CODIGO", "COM_CODIGO", null });
		TABLES.put("FR_PROPRIEDADE", new String[] { "COM_CODIGO", "FRM_CODIGO", "COM_CODIGO", null });
		TABLES.put("FR_ACAO", new String[] { "ACA_CODIGO", "ACA_CODIGO", "ACA_DESCRICAO", null });
		TABLES.put("FR_ACAO_PARAMETRO", new String[] { "ACA_CODIGO", "ACA_CODIGO", "ACP_NOME", null });
		TABLES.put("FR_ACAO_PARAMETRO_TIPO", new String[] { "ACT_CODIGO", "ACT_CODIGO", "ACT_DESCRICAO", null });
		TABLES.put("FR_ACAO_COMPONENTE", new String[] { "COM_CODIGO", "FRM_CODIGO", "COM_CODIGO", null });
		TABLES.put("FR_PARAMETRO", new String[] { "COM_CODIGO", "FRM_CODIGO", "COM_CODIGO", null });
		TABLES.put("FR_TABELA", new String[] { "TAB_NOME", "TAB_DESCRICAO", "TAB_NOME", null });
		TABLES.put("FR_CAMPO", new String[] { "CAM_NOME", "CAM_TABELA", "CAM_NOME", null });
		TABLES.put("FR_TIPO_DADO", new String[] { "TPD_CODIGO", "TPD_CODIGO", "TPD_TIPO", null });
		TABLES.put("FR_IMAGEM", new String[] { "IMG_CODIGO", "IMG_CODIGO", "IMG_NOME", null });
		TABLES.put("FR_MENU", new String[] { "MNU_CODIGO", "MNU_GUID", "SIS_CODIGO", "SIS_CODIGO" });
		TABLES.put("FR_RELATORIO", new String[] { "REL_CODIGO", "REL_NOME", "SIS_CODIGO", "SIS_CODIGO" });
		TABLES.put("FR_REGRA", new String[] { "REG_CODIGO", "REG_CODIGO", "REG_NOME", null });
		TABLES.put("FR_FUNCAO", new String[] { "FUN_CODIGO", "FUN_CODIGO", "FUN_NOME_CHAMADA", null });
	}

	public ImportSystemDAO() {
	}

	/**
	 * The name is trimmed and upper-cased before lookup, so " fr_menu" finds FR_MENU. A null or
	 * unlisted name throws IllegalArgumentException, so only table names listed here get built
	 * into the callers' SQL.
	 */
	private static String[] table(String name) throws Exception {
		String[] def = name == null ? null : TABLES.get(name.trim().toUpperCase());
		if (def == null)
			throw new IllegalArgumentException("Unknown table: " + name);
		return def;
	}

	/**
	 * The table must be an exact key of TABLES, such as the name already checked by table(). The
	 * column is trimmed and compared ignoring case, and the null fourth entry never matches.
	 */
	private static boolean isColumnOf(String table, String column) {
		if (column == null)
			return false;
		for (String col : TABLES.get(table))
			if (column.trim().equalsIgnoreCase(col))
				return true;
		return false;
	}

	/**
	 * Whitespace-only values such as "  " count as empty.
	 */
	private static boolean isEmpty(Object value) {
		return value == null || value.toString().trim().length() == 0;
	}

	/**
	 * A key value: a number when type is 0 and the value is numeric, else text.
	 */
	private static Object key(String value, int type) {
		// With type 0, a value that Functions.isNumeric accepts after trimming becomes a Long, so
		// it binds as a number. Otherwise, and always for other types, the original string is
		// bound untrimmed.
		if (type == 0 && value != null && Functions.isNumeric(value.trim()))
			return Long.valueOf(value.trim());
		return value;
	}

	/**
	 * Numbers are narrowed to long, so a Double 3.9 gives 3. Blank or non-numeric text gives null,
	 * which execute binds as SQL NULL.
	 */
	private static Long toLong(Object value) {
		if (value instanceof Number)
			return ((Number) value).longValue();
		if (isEmpty(value) || !Functions.isNumeric(value.toString().trim()))
			return null;
		return Long.valueOf(value.toString().trim());
	}

	private static Object toTimestamp(Date date) {
		return date == null ? null : new Timestamp(date.getTime());
	}

	/**
	 * Parameters bind by position starting at 1, and nulls go through setNull with Types.NULL
	 * instead of setObject. Returns the count of affected rows. The statement is closed in finally
	 * even when binding fails.
	 */
	private static int execute(DBConnection db, String sql, Object... params) throws Exception {
		PreparedStatement st = null;
		try {
			st = db.getPreparedStatement(sql);
			for (int i = 0; i < params.length; i++) {
				if (params[i] == null)
					st.setNull(i + 1, Types.NULL);
				else
					st.setObject(i + 1, params[i]);
			}
			return st.executeUpdate();
		} finally {
			DBConnection.close(st);
		}
	}

	/**
	 * True when the query yields at least one row; the result set is always closed.
	 */
	private static boolean exists(DBConnection db, String sql, Object... params) throws Exception {
		ResultSet rs = null;
		try {
			rs = db.getResultSetParameterized(sql, params);
			return rs.next();
		} finally {
			DBConnection.close(rs);
		}
	}

	/**
	 * The next free code is MAX+1. On an empty table MAX is NULL, which getLong reads as 0, so the
	 * first code is 1; the fallback 1 covers a query that returns no row.
	 */
	private static long nextCode(DBConnection db, String table, String column) throws Exception {
		ResultSet rs = null;
		try {
			rs = db.getResultSet("SELECT MAX(" + column + ") FROM " + table);
			return rs.next() ? rs.getLong(1) + 1 : 1;
		} finally {
			DBConnection.close(rs);
		}
	}

	/**
	 * Deletes the rows of a table whose first key is key1 and whose second key
	 * is key2; an empty key is not filtered.
	 */
	public boolean cleanTab(DBConnection db, String tableName, String key1, String key2, int type) {
		// Both keys are converted with the same type, and with both keys empty every row of the
		// table is deleted. Example: cleanTab(db, "fr_menu", "G1", "S", 1) runs DELETE FROM
		// FR_MENU WHERE MNU_GUID = ? AND SIS_CODIGO = ? with G1 and S.
		try {
			String[] def = table(tableName);
			StringBuilder sql = new StringBuilder("DELETE FROM ").append(tableName.trim().toUpperCase());
			List<Object> params = new ArrayList<Object>();
			String sep = " WHERE ";
			if (!isEmpty(key1)) {
				sql.append(sep).append(def[1]).append(" = ?");
				params.add(key(key1, type));
				// The separator becomes AND only after a first filter, so key2 alone gives WHERE
				// on the second key column.
				sep = " AND ";
			}
			if (!isEmpty(key2)) {
				sql.append(sep).append(def[2]).append(" = ?");
				params.add(key(key2, type));
			}
			execute(db, sql.toString(), params.toArray());
			return true;
		} catch (Exception e) {
			logger.error(e);
			return false;
		}
	}

	/**
	 * Removes the components of a form (with their properties, actions and
	 * action parameters) that are not in the list of imported components.
	 */
	public boolean clearComponentForm(DBConnection db, Long form, ArrayList<?> components) {
		ResultSet rs = null;
		try {
			List<Long> remove = new ArrayList<Long>();
			List<String> keep = new ArrayList<String>();
			// Kept codes are compared as trimmed strings with each stored COM_CODIGO read as a
			// long, so "7" keeps component 7 but "007" does not; null entries are ignored.
			for (Object component : components)
				if (component != null)
					keep.add(component.toString().trim());
			// All codes to remove are collected, and the result set is closed, before any delete
			// runs on the same connection.
			try {
				rs = db.getResultSetParameterized("SELECT COM_CODIGO FROM FR_COMPONENTE WHERE FRM_CODIGO = ?", form);
				while (rs.next())
					if (!keep.contains(String.valueOf(rs.getLong(1))))
						remove.add(rs.getLong(1));
			} finally {
				DBConnection.close(rs);
			}
			// Parameters, event actions and properties of the component are deleted before the
			// component row itself.
			for (Long component : remove) {
				execute(db, "DELETE FROM FR_PARAMETRO WHERE FRM_CODIGO = ? AND COM_CODIGO = ?", form, component);
				execute(db, "DELETE FROM FR_ACAO_COMPONENTE WHERE FRM_CODIGO = ? AND COM_CODIGO = ?", form, component);
				execute(db, "DELETE FROM FR_PROPRIEDADE WHERE FRM_CODIGO = ? AND COM_CODIGO = ?", form, component);
				execute(db, "DELETE FROM FR_COMPONENTE WHERE FRM_CODIGO = ? AND COM_CODIGO = ?", form, component);
			}
			return true;
		} catch (Exception e) {
			logger.error(e);
			return false;
		}
	}

	/**
	 * An action of a component event (FRM_CODIGO, COM_CODIGO, ACO_EVENTO,
	 * ACO_ORDEM, ACA_CODIGO).
	 */
	public boolean loadAcaoComponente(DBConnection db, WebrunProperties prop) {
		try {
			Long form = toLong(prop.get("FRM_CODIGO"));
			Long component = toLong(prop.get("COM_CODIGO"));
			String event = prop.getString("ACO_EVENTO");
			// A missing ACO_ORDEM is stored as 0; loadParamatro uses the same default, so both
			// methods address the same event slot.
			Long order = toLong(prop.get("ACO_ORDEM"));
			if (order == null)
				order = 0L;
			// This also deletes the parameters of this event slot, and loadParamatro only inserts,
			// so loadParamatro must run after this method for the same form, component, event and
			// order.
			execute(db, "DELETE FROM FR_PARAMETRO WHERE FRM_CODIGO = ? AND COM_CODIGO = ? AND ACO_EVENTO = ? AND ACO_ORDEM = ?", form, component, event, order);
			execute(db, "DELETE FROM FR_ACAO_COMPONENTE WHERE FRM_CODIGO = ? AND COM_CODIGO = ? AND ACO_EVENTO = ? AND ACO_ORDEM = ?", form, component, event, order);
			execute(db, "INSERT INTO FR_ACAO_COMPONENTE (FRM_CODIGO, COM_CODIGO, ACO_EVENTO, ACO_ORDEM, ACA_CODIGO) VALUES (?, ?, ?, ?, ?)",
					form, component, event, order, toLong(prop.get("ACA_CODIGO")));
			return true;
		} catch (Exception e) {
			logger.error(e);
			return false;
		}
	}

	/**
	 * The parameter names (strings) of an action type.
	 */
	public boolean loadAcaoParamatro(DBConnection db, WebrunProperties prop, ArrayList<?> params) {
		try {
			Long action = toLong(prop.get("ACA_CODIGO"));
			// All parameter names of the action are replaced: old rows go first, then one row per
			// non-blank entry, trimmed. An empty list leaves the action with no parameters.
			execute(db, "DELETE FROM FR_ACAO_PARAMETRO WHERE ACA_CODIGO = ?", action);
			for (Object param : params) {
				if (!isEmpty(param))
					execute(db, "INSERT INTO FR_ACAO_PARAMETRO (ACA_CODIGO, ACP_NOME) VALUES (?, ?)", action, param.toString().trim());
			}
			return true;
		} catch (Exception e) {
			logger.error(e);
			return false;
		}
	}

	/**
	 * A type of action parameter (ACT_CODIGO, ACT_DESCRICAO).
	 */
	public boolean loadAcpTipo(DBConnection db, WebrunProperties prop) {
		try {
			// ACT_CODIGO is kept as text, while ACA_CODIGO in the other loaders goes through
			// toLong.
			String code = prop.getString("ACT_CODIGO");
			execute(db, "DELETE FROM FR_ACAO_PARAMETRO_TIPO WHERE ACT_CODIGO = ?", code);
			execute(db, "INSERT INTO FR_ACAO_PARAMETRO_TIPO (ACT_CODIGO, ACT_DESCRICAO) VALUES (?, ?)", code, prop.getString("ACT_DESCRICAO"));
			return true;
		} catch (Exception e) {
			logger.error(e);
			return false;
		}
	}

	/**
	 * An action type (ACA_CODIGO, ACA_DESCRICAO).
	 */
	public boolean loadAction(DBConnection db, WebrunProperties prop) {
		try {
			Long code = toLong(prop.get("ACA_CODIGO"));
			execute(db, "DELETE FROM FR_ACAO WHERE ACA_CODIGO = ?", code);
			execute(db, "INSERT INTO FR_ACAO (ACA_CODIGO, ACA_DESCRICAO) VALUES (?, ?)", code, prop.getString("ACA_DESCRICAO"));
			return true;
		} catch (Exception e) {
			logger.error(e);
			return false;
		}
	}

	/**
	 * A component of a form (FRM_CODIGO, COM_CODIGO, COM_NOME, COM_TIPO).
	 */
	public boolean loadComponentForm(DBConnection db, WebrunProperties prop) {
		try {
			Long form = toLong(prop.get("FRM_CODIGO"));
			Long component = toLong(prop.get("COM_CODIGO"));
			String type = prop.getString("COM_TIPO");
			// COM_TIPO keeps only its first character, so "EDIT" becomes "E".
			if (type != null && type.length() > 1)
				type = type.substring(0, 1);
			// An existing row is updated in place instead of being deleted first, so rows in other
			// tables keyed by this component are left as they are.
			if (exists(db, "SELECT 1 FROM FR_COMPONENTE WHERE FRM_CODIGO = ? AND COM_CODIGO = ?", form, component))
				execute(db, "UPDATE FR_COMPONENTE SET COM_NOME = ?, COM_TIPO = ? WHERE FRM_CODIGO = ? AND COM_CODIGO = ?", prop.getString("COM_NOME"), type, form, component);
			else
				execute(db, "INSERT INTO FR_COMPONENTE (FRM_CODIGO, COM_CODIGO, COM_NOME, COM_TIPO) VALUES (?, ?, ?, ?)", form, component, prop.getString("COM_NOME"), type);
			return true;
		} catch (Exception e) {
			logger.error(e);
			return false;
		}
	}

	/**
	 * The data source of a form (FDA_NOME, FDA_SQL).
	 */
	public boolean loadFonteDados(DBConnection db, Long form, WebrunProperties prop) {
		try {
			// The form's data source rows are all replaced by a single row.
			execute(db, "DELETE FROM FR_FONTE_DADOS WHERE FRM_CODIGO = ?", form);
			execute(db, "INSERT INTO FR_FONTE_DADOS (FRM_CODIGO, FDA_NOME, FDA_SQL) VALUES (?, ?, ?)", form, prop.getString("FDA_NOME"), prop.getString("FDA_SQL"));
			return true;
		} catch (Exception e) {
			logger.error(e);
			return false;
		}
	}

	/**
	 * A form: its columns (FRM_CODIGO, FRM_GUID, FRM_DESCRICAO,
	 * FRM_CODIGO_MESTRE, FRM_LOG) and every other property as a row of
	 * FR_FORMULARIO_PROPRIEDADE.
	 * 
	 * @return the form code, or null when it could not be written
	 */
	public Long loadForm(DBConnection db, int userCode, WebrunProperties prop) {
		try {
			Long code = toLong(prop.get("FRM_CODIGO"));
			// Without FRM_CODIGO a new MAX+1 code is used; with one, the form and its property
			// rows are replaced.
			if (code == null)
				code = nextCode(db, "FR_FORMULARIO", "FRM_CODIGO");
			execute(db, "DELETE FROM FR_FORMULARIO_PROPRIEDADE WHERE FRM_CODIGO = ?", code);
			execute(db, "DELETE FROM FR_FORMULARIO WHERE FRM_CODIGO = ?", code);
			String log = prop.getString("FRM_LOG");
			// FRM_LOG keeps only its first character.
			if (log != null && log.length() > 1)
				log = log.substring(0, 1);
			// USU_CODIGO and FRM_DATA hold the importing user and the current time, not values
			// from prop.
			execute(db, "INSERT INTO FR_FORMULARIO (FRM_CODIGO, FRM_GUID, FRM_DESCRICAO, FRM_CODIGO_MESTRE, FRM_LOG, USU_CODIGO, FRM_DATA) VALUES (?, ?, ?, ?, ?, ?, ?)",
					code, prop.getString("FRM_GUID"), prop.getString("FRM_DESCRICAO"), toLong(prop.get("FRM_CODIGO_MESTRE")), log, userCode,
					new Timestamp(System.currentTimeMillis()));
			// Every property name is visited. FRM_CODIGO and FRM_GUID (the FR_FORMULARIO entries
			// of TABLES), the other columns written above and the data source fields are skipped.
			// The rest become name/value rows, so a key COR with value 5 gives (code, "COR", "5").
			for (String name : prop.keySey()) {
				if (isEmpty(name) || isColumnOf("FR_FORMULARIO", name) || name.equalsIgnoreCase("FRM_DESCRICAO") || name.equalsIgnoreCase("FRM_CODIGO_MESTRE")
						|| name.equalsIgnoreCase("FRM_LOG") || name.equalsIgnoreCase("FDA_NOME") || name.equalsIgnoreCase("FDA_SQL"))
					continue;
				Object value = prop.get(name);
				execute(db, "INSERT INTO FR_FORMULARIO_PROPRIEDADE (FRM_CODIGO, FPR_NOME, FPR_VALOR) VALUES (?, ?, ?)", code, name.trim(), value == null ? null : value.toString());
			}
			return code;
		} catch (Exception e) {
			logger.error(e);
			return null;
		}
	}

	/**
	 * Joins a form to a system.
	 */
	public boolean loadFormSys(DBConnection db, Long form, String sys) {
		try {
			// The row is inserted only when absent, so joining the same form to a system twice
			// keeps one row.
			if (!exists(db, "SELECT 1 FROM FR_FORMULARIO_SISTEMA WHERE FRM_CODIGO = ? AND SIS_CODIGO = ?", form, sys))
				execute(db, "INSERT INTO FR_FORMULARIO_SISTEMA (FRM_CODIGO, SIS_CODIGO) VALUES (?, ?)", form, sys);
			return true;
		} catch (Exception e) {
			logger.error(e);
			return false;
		}
	}

	/**
	 * A field of the data dictionary (CAM_TABELA, CAM_NOME, CAM_DESCRICAO,
	 * CAM_VALOR_PADRAO, TPD_CODIGO).
	 */
	public boolean loadFrCampo(DBConnection db, WebrunProperties prop) {
		try {
			// A field is keyed by table and name together, so the same field name in another table
			// is kept.
			execute(db, "DELETE FROM FR_CAMPO WHERE CAM_TABELA = ? AND CAM_NOME = ?", prop.getString("CAM_TABELA"), prop.getString("CAM_NOME"));
			execute(db, "INSERT INTO FR_CAMPO (CAM_TABELA, CAM_NOME, CAM_DESCRICAO, CAM_VALOR_PADRAO, TPD_CODIGO) VALUES (?, ?, ?, ?, ?)", prop.getString("CAM_TABELA"),
					prop.getString("CAM_NOME"), prop.getString("CAM_DESCRICAO"), prop.getString("CAM_VALOR_PADRAO"), toLong(prop.get("TPD_CODIGO")));
			return true;
		} catch (Exception e) {
			logger.error(e);
			return false;
		}
	}

	/**
	 * A report of a system (REL_CODIGO, REL_NOME, REL_CONTEUDO).
	 */
	public boolean loadFrReport(DBConnection db, int userCode, String sys, WebrunProperties prop, Date date) {
		try {
			Long code = toLong(prop.get("REL_CODIGO"));
			if (code == null)
				code = nextCode(db, "FR_RELATORIO", "REL_CODIGO");
			execute(db, "DELETE FROM FR_RELATORIO WHERE REL_CODIGO = ?", code);
			execute(db, "INSERT INTO FR_RELATORIO (REL_CODIGO, SIS_CODIGO, REL_NOME, REL_CONTEUDO, USU_CODIGO, REL_DATA) VALUES (?, ?, ?, ?, ?, ?)", code, sys,
					prop.getString("REL_NOME"), prop.getString("REL_CONTEUDO"), userCode, toTimestamp(date == null ? new Date() : date));
			return true;
		} catch (Exception e) {
			logger.error(e);
			return false;
		}
	}

	/**
	 * A table of the data dictionary (TAB_NOME, TAB_DESCRICAO).
	 */
	public boolean loadFrTab(DBConnection db, WebrunProperties prop) {
		try {
			execute(db, "DELETE FROM FR_TABELA WHERE TAB_NOME = ?", prop.getString("TAB_NOME"));
			execute(db, "INSERT INTO FR_TABELA (TAB_NOME, TAB_DESCRICAO) VALUES (?, ?)", prop.getString("TAB_NOME"), prop.getString("TAB_DESCRICAO"));
			return true;
		} catch (Exception e) {
			logger.error(e);
			return false;
		}
	}

	/**
	 * A flow function.
	 */
	public boolean loadFunction(DBConnection db, FlowMethod method) {
		try {
			Long code = method.getCode();
			if (code == null)
				code = nextCode(db, "FR_FUNCAO", "FUN_CODIGO");
			String params = null;
			// Parameters are stored as one text joined with line breaks, so [a, b] gives "a\nb";
			// no parameters give NULL.
			if (method.getParams() != null)
				params = String.join("\n", method.getParams());
			// Category code and description are copied into the function row, and with no category
			// both are NULL.
			Long categoryCode = method.getCategory() == null ? null : method.getCategory().getCode();
			String categoryDescription = method.getCategory() == null ? null : method.getCategory().getDescription();
			execute(db, "DELETE FROM FR_FUNCAO WHERE FUN_CODIGO = ?", code);
			execute(db, "INSERT INTO FR_FUNCAO (FUN_CODIGO, FUN_NOME, FUN_NOME_CHAMADA, FUN_TIPO, FUN_DESCRICAO, FUN_RESUMO, FUN_RETORNO, FUN_PARAMETROS, FUN_COMPATIBILIDADE,"
					+ " FUN_CODIGO_JAVA, FUN_CODIGO_JAVASCRIPT, FUN_CODIGO_BANCO, CAT_CODIGO, CAT_DESCRICAO) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", code,
					method.getName(), method.getCallName(), method.getType(), method.getDescription(), method.getSummary(), method.getVariantReturn(), params,
					method.getCompatibility(), method.getJavaSource(), method.getJavascriptSource(), method.getBdSource(), categoryCode, categoryDescription);
			return true;
		} catch (Exception e) {
			logger.error(e);
			return false;
		}
	}

	/**
	 * An image (IMG_CODIGO, IMG_NOME, IMG_TIPO, IMG_CONTEUDO).
	 */
	public boolean loadImagem(DBConnection db, WebrunProperties prop) {
		try {
			Long code = toLong(prop.get("IMG_CODIGO"));
			execute(db, "DELETE FROM FR_IMAGEM WHERE IMG_CODIGO = ?", code);
			execute(db, "INSERT INTO FR_IMAGEM (IMG_CODIGO, IMG_NOME, IMG_TIPO, IMG_CONTEUDO) VALUES (?, ?, ?, ?)", code, prop.getString("IMG_NOME"),
					prop.getString("IMG_TIPO"), prop.getString("IMG_CONTEUDO"));
			return true;
		} catch (Exception e) {
			logger.error(e);
			return false;
		}
	}

	/**
	 * A menu item of a system under the item parent (null at the top).
	 * 
	 * @return the code of the new item, or null when it could not be written
	 */
	public Long loadMenu(DBConnection db, String sys, WebrunProperties prop, Long parent) {
		try {
			// Each call inserts a new item with a fresh MAX+1 code, and nothing is deleted first,
			// so calling it twice for one item adds two rows. The returned code is what child
			// items pass as parent.
			Long code = nextCode(db, "FR_MENU", "MNU_CODIGO");
			String type = prop.getString("MNU_TIPO");
			if (type != null && type.length() > 1)
				type = type.substring(0, 1);
			execute(db, "INSERT INTO FR_MENU (MNU_CODIGO, SIS_CODIGO, MNU_CODIGO_PAI, MNU_ORDEM, MNU_DESCRICAO, MNU_TIPO, MNU_GUID, FRM_CODIGO, REL_CODIGO, MNU_CODIGO_MESTRE)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", code, sys, parent, toLong(prop.get("MNU_ORDEM")), prop.getString("MNU_DESCRICAO"), type,
					prop.getString("MNU_GUID"), toLong(prop.get("FRM_CODIGO")), toLong(prop.get("REL_CODIGO")), toLong(prop.get("MNU_CODIGO_MESTRE")));
			return code;
		} catch (Exception e) {
			logger.error(e);
			return null;
		}
	}

	/**
	 * The parameters (String[] {name, value}) of a component action.
	 */
	public boolean loadParamatro(DBConnection db, WebrunProperties prop, ArrayList<?> params) {
		try {
			Long form = toLong(prop.get("FRM_CODIGO"));
			Long component = toLong(prop.get("COM_CODIGO"));
			String event = prop.getString("ACO_EVENTO");
			Long order = toLong(prop.get("ACO_ORDEM"));
			if (order == null)
				order = 0L;
			for (Object item : params) {
				// Each item must be a String[] holding the name at 0 and the value at 1. Any other
				// item fails the cast, the method returns false, and rows inserted before it are
				// not removed here.
				String[] param = (String[]) item;
				execute(db, "INSERT INTO FR_PARAMETRO (FRM_CODIGO, COM_CODIGO, ACO_EVENTO, ACO_ORDEM, PAR_NOME, PAR_VALOR) VALUES (?, ?, ?, ?, ?, ?)", form, component, event,
						order, param[0], param[1]);
			}
			return true;
		} catch (Exception e) {
			logger.error(e);
			return false;
		}
	}

	/**
	 * The properties (String[] {name, value}) of a component.
	 */
	public boolean loadPropriedade(DBConnection db, WebrunProperties prop, ArrayList<?> properties) {
		try {
			Long form = toLong(prop.get("FRM_CODIGO"));
			Long component = toLong(prop.get("COM_CODIGO"));
			// The component's properties are replaced as a whole, with the same String[] {name,
			// value} rule for each item as in loadParamatro.
			execute(db, "DELETE FROM FR_PROPRIEDADE WHERE FRM_CODIGO = ? AND COM_CODIGO = ?", form, component);
			for (Object item : properties) {
				String[] property = (String[]) item;
				execute(db, "INSERT INTO FR_PROPRIEDADE (FRM_CODIGO, COM_CODIGO, PRO_NOME, PRO_VALOR) VALUES (?, ?, ?, ?)", form, component, property[0], property[1]);
			}
			return true;
		} catch (Exception e) {
			logger.error(e);
			return false;
		}
	}

	/**
	 * A rule.
	 */
	public boolean loadRule(DBConnection db, int userCode, Rule rule) {
		try {
			Long code = rule.getCodigo();
			if (code == null)
				code = nextCode(db, "FR_REGRA", "REG_CODIGO");
			execute(db, "DELETE FROM FR_REGRA WHERE REG_CODIGO = ?", code);
			execute(db, "INSERT INTO FR_REGRA (REG_CODIGO, REG_NOME, REG_NOME_ORIGINAL, REG_DESCRICAO, REG_PARAMETROS, REG_PARAMETROS_SAIDA, REG_VARIAVEIS, REG_INTERFACE,"
					+ " REG_DESTINO, REG_FUNCAO, REG_SCRIPT, REG_COMPILADA, REG_HASH, REG_DATA, REG_HORA, USU_CODIGO) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					code, rule.getNome(), rule.getNomeOriginal(), rule.getDescricao(), rule.getParams(), rule.getParamsOut(), rule.getVariaveis(), rule.getRInterface(),
					rule.getDestino(), rule.getFunction(), rule.getScript(), rule.getCompilada(), rule.getHash(), toTimestamp(rule.getData()), toTimestamp(rule.getHora()),
					userCode);
			return true;
		} catch (Exception e) {
			logger.error(e);
			return false;
		}
	}

	/**
	 * A data type (TPD_CODIGO, TPD_TIPO, TPD_MASCARA_PADRAO, TPD_MASCARA).
	 */
	public boolean loadTipoDado(DBConnection db, WebrunProperties prop) {
		try {
			Long code = toLong(prop.get("TPD_CODIGO"));
			execute(db, "DELETE FROM FR_TIPO_DADO WHERE TPD_CODIGO = ?", code);
			execute(db, "INSERT INTO FR_TIPO_DADO (TPD_CODIGO, TPD_TIPO, TPD_MASCARA_PADRAO, TPD_MASCARA) VALUES (?, ?, ?, ?)", code, prop.getString("TPD_TIPO"),
					prop.getString("TPD_MASCARA_PADRAO"), prop.getString("TPD_MASCARA"));
			return true;
		} catch (Exception e) {
			logger.error(e);
			return false;
		}
	}

	/**
	 * The code of the row of a table whose column holds value (within the
	 * system sys when the table has a system column).
	 * 
	 * @return the code, or null when there is none
	 */
	public Integer verifyCode(DBConnection db, String tableName, String column, String sys, String value, int type) throws Exception {
		String[] def = table(tableName);
		String name = tableName.trim().toUpperCase();
		// A column that is not one of the table's TABLES entries falls back to the first key
		// column, so only listed column names are built into the SQL.
		if (!isColumnOf(name, column))
			column = def[1];
		// Example: table FR_MENU, column MNU_GUID, sys S, value G1 and type 1 give SELECT
		// MNU_CODIGO FROM FR_MENU WHERE MNU_GUID = ? AND SIS_CODIGO = ? with G1 and S.
		StringBuilder sql = new StringBuilder("SELECT ").append(def[0]).append(" FROM ").append(name).append(" WHERE ").append(column.trim().toUpperCase()).append(" = ?");
		List<Object> params = new ArrayList<Object>();
		// Any type other than 1 is treated as 0, so numeric text binds as a number.
		params.add(key(value, type == 1 ? 1 : 0));
		if (def[3] != null && !isEmpty(sys)) {
			sql.append(" AND ").append(def[3]).append(" = ?");
			params.add(sys.trim());
		}
		ResultSet rs = null;
		try {
			rs = db.getResultSet(sql.toString(), params);
			// Only the first row counts. The code is read as int, so a NULL code comes back as 0,
			// not null.
			return rs.next() ? Integer.valueOf(rs.getInt(1)) : null;
		} finally {
			DBConnection.close(rs);
		}
	}

	/**
	 * Whether a table holds a row whose code is key (within the system sys
	 * when the table has a system column).
	 */
	public boolean verifyTable(DBConnection db, String tableName, String key, String sys, int type) throws Exception {
		String[] def = table(tableName);
		String name = tableName.trim().toUpperCase();
		// Unlike verifyCode, the key is always matched against the code column and converted as
		// type 0; type here only turns the system filter on (1) or off.
		StringBuilder sql = new StringBuilder("SELECT 1 FROM ").append(name).append(" WHERE ").append(def[0]).append(" = ?");
		List<Object> params = new ArrayList<Object>();
		params.add(key(key, 0));
		if (type == 1 && def[3] != null && !isEmpty(sys)) {
			sql.append(" AND ").append(def[3]).append(" = ?");
			params.add(sys.trim());
		}
		ResultSet rs = null;
		try {
			rs = db.getResultSet(sql.toString(), params);
			return rs.next();
		} finally {
			DBConnection.close(rs);
		}
	}

}
