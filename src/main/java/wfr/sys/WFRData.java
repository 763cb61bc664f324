/*
 * Per-session data layer for forms. It owns one DBConnection with its subconnections, tracks open
 * result sets through ResultSetProperties kept in three maps (by form code, by component code, and
 * by the ResultSet itself), and stages binary field values in two BinaryData stores. Reads go
 * through getFormResultSet and the search overloads, which expand system placeholders, turn link
 * and filter Criteria into a parameterized condition via doOperator, and register the opened
 * result. Writes go through doInclude, doUpdate and doDelete, which check permissions, collect
 * request values into WFRFormData, run triggers and rules, then execute SQL or hand the change to
 * a cached result set. checkFields and getFormPermission read the user set by setUser, and
 * close(HttpSession) releases tracked result sets before closing the connection.
 */
package wfr.sys;

import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import unnamed.a;

import wfr.com.WFRAccessPermission;
import wfr.com.WFRAccessUser;
import wfr.com.WFRComponent;
import wfr.com.WFREFile;
import wfr.com.WFRForm;
import wfr.com.WFRMetaData;
import wfr.com.WFRSystem;
import wfr.database.CachedResultSet;
import wfr.database.DBConnection;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.Variant;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLElement;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.ArrayListCI;
import wfr.util.Functions;
import wfr.util.Logger;

/**
 * ResultSetModes supplies the INCLUDE_MODE, EDIT_MODE and BROWSE_MODE values that isInInsert,
 * isInEdit and isBrowse compare with ResultSetProperties.getMode().
 */
public class WFRData implements Serializable, ResultSetModes {
	/**
	 * Null when the object is built with the single-argument constructor; the other constructors
	 * store the HTMLInterface passed in, and getHtmlInterface returns it.
	 */
	private HTMLInterface htmlInterface;
	/**
	 * Properties of the main result set of each open form, keyed by form code. It is a TreeMap, so
	 * close visits forms in key order. Entries are added by createFormResultSetProperties and
	 * removed by closeFormResultSet and justCloseFormResultSet.
	 */
	private Map<String, ResultSetProperties> formResultSetProperties;
	/**
	 * Search type codes matched against Criteria.CriteriaItem.type in doOperator. Together they
	 * cover 1 to 21, and a type outside that range reaches the default branch, which sets no
	 * operator and no conversion.
	 */
	public static final int SEARCH_TYPE_GREATER = 6;
	public static final int SEARCH_TYPE_EQUAL_OLD_NUMERIC = 16;
	public static final int SEARCH_TYPE_EQUAL_DATE = 10;
	/**
	 * Pending binary values keyed by field name, a separator and the form code. The write*ToStream
	 * methods fill it, and checkFields and doUpdateStream read it when the record is saved.
	 */
	private BinaryData newData;
	public static final int SEARCH_TYPE_LOWER_NUMERIC_NEW = 19;
	/**
	 * Passed as the action name to executeTrigger and executeRule in the include, update and
	 * delete paths. It is also compared against stored procedure parameters to decide when SQL
	 * NULL is bound instead of a string.
	 */
	private static final String CANCELPOST = "";
	/**
	 * Optional override for getFile; while it is null, getFile returns the system's file.
	 */
	private WFREFile file;
	/**
	 * String values stored by setCachedValue and read by getCachedValue, keyed by the caller's
	 * name plus a separator and the form code. closeFormResultSet also removes entries keyed by a
	 * bare component code.
	 */
	private HashMap cache;
	public static final int SEARCH_TYPE_GREATER_OR_EQUAL_DATE = 13;
	public static final int SEARCH_TYPE_EQUAL_CASE_INSENSITIVE = 1;
	/**
	 * Each user has an database in database property para habilitar o envio e
	 * recebimento de daddos para outras bases
	 */
	private DBConnection db;
	public static final int SEARCH_TYPE_GREATER_NUMERIC_NEW = 18;
	/**
	 * System that supplies configuration, forms, access rules, the logging code and new
	 * connections.
	 */
	private WFRSystem sys;
	/**
	 * Set only through setUser, which also hands it to the main connection. checkFields,
	 * getFormPermission and parseSystemParams read it.
	 */
	private WFRAccessUser user;
	public static final int SEARCH_TYPE_EQUAL_CASE_SENSITIVE = 5;
	public static final int SEARCH_TYPE_LOWER_DATE = 12;
	public static final int SEARCH_TYPE_EQUAL_NUMERIC_NEW = 17;
	public static final int SEARCH_TYPE_GREATER_DATE = 11;
	public static final int SEARCH_TYPE_LOWER_OR_EQUAL_DATE = 14;
	public static final int SEARCH_TYPE_LIKE_POS = 3;
	private static final long serialVersionUID = 2071112251852839067L;
	/**
	 * Stays empty except in the login/password constructor and the three-argument constructor,
	 * which keep the data connection name passed to them.
	 */
	private String dataConnection;
	public static final int SEARCH_TYPE_GREATER_THAN_NUMERIC_NEW = 20;
	public static final int SEARCH_TYPE_LOWER = 7;
	public static final int SEARCH_TYPE_LOWER_THAN_NUMERIC_NEW = 21;
	private static Logger logger = Logger.getLogger(WFRData.class);
	/**
	 * Properties of result sets opened for individual components, keyed by component code.
	 * setObjectResultSet adds entries; closeObjectResultSet, closeFormResultSet and close remove
	 * them.
	 */
	private Map<String, ResultSetProperties> objectResultSetProperties;
	public static final int SEARCH_TYPE_LIKE_PRE = 4;
	/**
	 * Used to find table names
	 */
	private static final Pattern TABLE_NAME_PATTERN = Pattern.compile(a.a(""), Pattern.DOTALL);
	/**
	 * Binary values as they were in the result set before the first write in this session. They
	 * are captured once per key, so repeated writes keep the first original, and rollBackImages
	 * restores them.
	 */
	private BinaryData originalData;
	public static final int SEARCH_TYPE_LIKE_FULL = 2;
	public static final int SEARCH_TYPE_LOWER_OR_EQUAL = 9;
	/**
	 * Banco de dados case sensitive
	 */
	private boolean databaseIsCaseSensitive;
	/**
	 * Reverse index from each registered ResultSet to its properties, used by isInInsert,
	 * isInEdit, isBrowse, hasData and getResultSetProperties. createResultSetProperties keeps it
	 * in step with the two id maps.
	 */
	private Map<ResultSet, ResultSetProperties> resultSetPropertiesByResultSet;
	public static final int SEARCH_TYPE_GREATER_OR_EQUAL = 8;
	public static final int SEARCH_TYPE_EQUAL_NUMERIC = 15;
	/**
	 * Set by close(HttpSession) so that closeFormResultSet skips the session guard. Without it,
	 * that guard keeps a form's result set open while a session attribute for the form exists.
	 */
	private boolean isClosing = false;

	/**
	 * Re-queries through the result set's own connection and registers the new ResultSet under
	 * formID, which closes the properties of any different result set registered there. It then
	 * moves to the first row. The result of next() is ignored, so an empty result is returned
	 * unpositioned.
	 */
	public ResultSet refreshData(String formID, WFRResultSet rsImp) throws Exception {
		DBConnection conn = rsImp.getConnection();
		ResultSet rs = conn.refreshResultSet(rsImp);
		setFormResultSet(formID, rs);
		rs.next();
		return rs;
	}

	/**
	 * Executa trigger antes de executar qualquer operação no Banco de dados
	 */
	public boolean execTriggerBefore(WFRForm form, WFRFormData msg, String action, boolean select) throws Exception {
		// Runs the stored procedure named by action only if the form's connection metadata reports
		// it exists, binding one parameter per IN field taken from msg by name. With select true,
		// the first row returned is read back: each column either adds a matching form field to
		// msg or changes its existing value, and a column that ends up absent from msg throws.
		// Without select, the procedure is only executed. modifyAllowed starts true and is
		// returned, so a missing procedure gives true.
		CallableStatement cs = null;
		boolean modifyAllowed = true;
		try {
			DBConnection dbc = form.getConnection(this.connection());
			// isUpdate is forwarded to changeValue for returned columns that msg already holds.
			boolean isUpdate = action.endsWith(CANCELPOST);
			StringBuffer log = new StringBuffer();
			if (dbc.getMetaData().procedureExists(action)) {
				// The parameter count comes from the database metadata, not from msg, so one
				// placeholder is built per declared IN field.
				List parameters = dbc.getMetaData().procedureINFields(action);
				String interrogacoes = "";
				for (int i = 0,t=parameters.size(); i < t; i++) {
					if (interrogacoes.length() > 0) {
						interrogacoes += a.a("");
					}
					interrogacoes += a.a("");
				}
				cs = dbc.getConnection().prepareCall(a.a("") + action + a.a("") + interrogacoes + a.a(""));
				log.append(a.a("") + action + a.a("") + interrogacoes + a.a(""));
				for (int i = 0,t=parameters.size(); i < t; i++) {
					String parameter = (String) parameters.get(i);
					// msg.getValue receives the parameter name. A null value is still bound
					// through Functions.setParam, and its log line carries no value.
					Object p = msg.getValue(new String[] { parameter });
					Functions.setParam(cs, i + 1, p);
					if (p != null) {
						log.append(a.a("") + parameter + a.a("") + (i + 1) + a.a("") + p.toString() + "\n");
					} else {
						log.append(a.a("") + parameter + a.a("") + (i + 1) + a.a(""));
					}
				}
				logger.info("", sys.getCode(), a.a("") + action, log.toString());
				if (select) {
					log = new StringBuffer();
					ResultSet rs = dbc.execQueryStatement(cs);
					boolean cancelpost = true;
					// Only the first row is read; a null or empty result leaves msg untouched.
					if (rs != null && rs.next()) {
						for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
							String field = rs.getMetaData().getColumnName(i);
							// Once the marker column is met, cancelpost stays false, so that
							// column and every later one are neither copied into msg nor logged.
							if (field.equalsIgnoreCase(a.a(""))) {
								cancelpost = false;
							}
							if (field.equalsIgnoreCase("")) {
								modifyAllowed = false;
							}
							if (cancelpost) {
								// A column not yet in msg is added only when the form has a
								// component bound to it, using the first such component. If the
								// column is still missing afterwards, the check below throws.
								if (!msg.contains(field)) {
									List form_fields = form.getComponentsByField2(field);
									if (form_fields.size() > 0) {
										WFRComponent componente = (WFRComponent) form_fields.get(0);
										msg.add(field, rs.getObject(field), componente, false);
									}
								} else {
									msg.changeValue(field, rs.getObject(field), isUpdate);
								}
								if (!msg.contains(field)) {
									throw new WFRException(ExceptionMessage.ERROR_PROCEDURE_OUT_FIELD_DOESNT_EXIST,
											field, action, form.getDescription(), form.getCode());
								}
								if (rs.getObject(field) != null) {
									log.append(a.a("") + field + a.a("") + rs.getObject(field).toString() + "\n");
								} else {
									log.append(a.a("") + field + a.a(""));
								}
							}
						}
					}
					DBConnection.close(rs);
					if (log.length() > 0) {
						logger.info("", sys.getCode(), a.a(""), log.toString());
					}
				} else {
					dbc.execStatement(cs);
				}
			}
		} catch (Exception e) {
			throw e;

		} finally {
			DBConnection.close(cs);
		}

		return modifyAllowed;
	}

	/**
	 * Método que realiza o update e executa os triggers.
	 *
	 * @param form
	 * @param rsImp
	 * @param req
	 * @param out
	 * @param developmentMode
	 */
	public WFRFormData doUpdate(WFRForm form, WFRResultSet rsImp, HttpServletRequest req, PrintWriter out,
			boolean developmentMode) throws Exception {
		// Throws ERROR_DENIED_ACTION_PERMISSION only when the security properties enable navigator
		// action validation and either the user's form permission is read-only or getIMGAlter is
		// false.
		checkActionPermission(sys.getSecurityProperties().formValidateNavigatorAction(),
				!getFormPermission(form).getReadOnly() && form.getIMGAlter());
		PreparedStatement ps = null;
		WFRFormData msg = null;

		DBConnection conn = rsImp.getConnection();
		String sql = "";
		try {
			boolean executetrigger = true;
			boolean isCached;

			// A cached result set delegates to doInclude with include set to true instead of
			// building an update statement. See doInclude for how the cached result set receives
			// the change.
			if (isCached = ((CachedResultSet) rsImp).isCached()) {

				msg = doInclude(form, rsImp, req, out, developmentMode, true);
				return msg;
			} else {
				// Visible components are read first. checkFields validates required fields and
				// marks each collected value as changed, so getUpdateSQL assigns all of them.
				msg = checkFields(sortVisibleComponents(form.getMainComponents()), true, req,//
						form, rsImp, true, true, out);
				msg.setDevelopmentMode(developmentMode);
				msg.setCached(isCached);
				// Try to execute an update trigger
				executetrigger = msg.executeTrigger(CANCELPOST);
				Variant rc = null;
				if ((rc = msg.executeRule(CANCELPOST)) != null) {
					if ("".equals(rc.toString())) {
						executetrigger = false;
					}
				}
				if (executetrigger) {
					// Besides returning the statement, getUpdateSQL appends the primary key values
					// to msg as extra items. It returns an empty string when no field changed.
					sql = this.getUpdateSQL(form, rsImp, msg);
				}
			}
			if (executetrigger && sql.length() > 0) {
				if (!((CachedResultSet) rsImp).isCached()) {
					StringBuffer log = new StringBuffer();
					log.append(sql);

					// msg.setParams binds msg's items, which now include the key values
					// getUpdateSQL appended, and writes them into log as well.
					ps = conn.getConnection().prepareStatement(sql);
					msg.setParams(ps, log);

					logger.info("", sys.getCode(), a.a(""), log.toString());
					// The version check runs before the statement, so a record changed elsewhere
					// raises ERROR_CHECK_COMPETITION_FAILED and nothing is written.
					checkCompetition(form, conn, msg);
					conn.execStatement(ps);
					// Forms flagged with redoAccess make the system reload its access data through
					// the main connection after the write.
					if (form.redoAccess()) {
						this.sys.redoAccess(connection());
					}
				} else {

					this.getResultSetProperties(rsImp).setRefreshMode(3);

				}
			}

			msg.updateResultSet();

			// A request parameter may name a procedure to run after the save. Its argument labels
			// come from a second request parameter converted with fromISOtoBASE, and no refresh is
			// requested.
			String storedProcedureParams = req.getParameter(a.a(""));
			if (storedProcedureParams != null && storedProcedureParams.length() > 0) {
				this.exeStoredProcedureParams(form, storedProcedureParams,
						Functions.fromISOtoBASE(req.getParameter(a.a(""))), false, req);
			}

		} catch (Exception e) {
			// checkException turns primary or foreign key violations into form-specific messages
			// and rethrows any other exception unchanged.
			checkException(form, e, ExceptionMessage.LABEL_UPDATE, conn);
			return msg;
		} finally {
			DBConnection.close(ps);
		}

		return msg;
	}

	public WFREFile getFile() {
		if (file == null)
			return sys.getFile();
		else
			return file;
	}

	/**
	 * Every constructor starts with empty maps and binary stores, reads the case-sensitivity flag
	 * from system configuration, obtains a new connection and then creates its subconnections.
	 * This one leaves htmlInterface null and dataConnection empty.
	 */
	public WFRData(WFRSystem sys) throws Exception {
		super();

		this.formResultSetProperties = new TreeMap();
		this.resultSetPropertiesByResultSet = new HashMap();
		this.objectResultSetProperties = new TreeMap();

		this.originalData = new BinaryData();
		this.newData = new BinaryData();
		this.databaseIsCaseSensitive = false;
		dataConnection = "";

		this.sys = sys;
		// The flag comes from comparing a trimmed configuration value with a literal. It decides
		// whether case-insensitive and LIKE searches in doOperator wrap the column in the
		// dialect's upper function and upper-case the value.
		this.databaseIsCaseSensitive = sys.getConfig(a.a("")).trim().equals("");
		this.db = sys.getNewDBConnection();
		this.cache = new HashMap();
		// connection(name) later resolves named connections through db.getDBConnection, which
		// needs these subconnections.
		this.db.createSubconnections(sys);
	}

	/**
	 * Null when no component result set is registered for objectID.
	 */
	public ResultSetProperties getObjectResultSetProperties(String objectID) {
		return objectResultSetProperties.get(objectID);
	}

	/**
	 * An unregistered ResultSet is never in insert mode. Compare isBrowse, which treats
	 * unregistered result sets as browsing.
	 */
	public boolean isInInsert(ResultSet rs) {
		if (resultSetPropertiesByResultSet.containsKey(rs)) {
			return resultSetPropertiesByResultSet.get(rs).getMode() == INCLUDE_MODE;
		} else {
			return false;
		}
	}

	/**
	 * Atribui um valor de cache.
	 *
	 * @param form
	 * @param who
	 * @param value
	 */
	public void setCachedValue(WFRForm form, String who, String value) {
		// value.equals is called directly, so a null value throws NullPointerException. A value
		// equal to the compared literal removes the key, and getCachedValue then returns null for
		// it.
		String key = who + a.a("") + form.getCode();
		if (value.equals("")) {
			cache.remove(key);
		} else {
			cache.put(key, value);
		}
	}

	/**
	 * True when str contains any element of strs as a substring. A null str or an empty list gives
	 * false.
	 */
	private boolean containsString(List<String> strs, String str) {
		if (str != null) {
			for (String s : strs) {
				if (str.contains(s)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Registers rs as formID's main result set; createResultSetProperties decides whether existing
	 * properties are kept or replaced.
	 */
	private ResultSetProperties createFormResultSetProperties(String formID, ResultSet rs) {
		return createResultSetProperties(formResultSetProperties, formID, rs);
	}

	/**
	 * Column names in metadata order, upper-cased when a_case is true, collected in an
	 * ArrayListCI.
	 */
	public static List<String> getAllFields(ResultSet rs, boolean a_case) throws Exception {
		List<String> fields = new ArrayListCI<String>();
		ResultSetMetaData rsmd = rs.getMetaData();
		int n = rsmd.getColumnCount();
		for (int i = 1; i <= n; i++) {
			if (a_case) {
				fields.add(rsmd.getColumnName(i).toUpperCase());
			} else {
				fields.add(rsmd.getColumnName(i));
			}
		}
		return fields;
	}

	/**
	 * Closes the component's properties and removes them from both the id map and the reverse
	 * index. Does nothing when none are registered.
	 */
	public void closeObjectResultSet(WFRComponent component) throws Exception {
		ResultSetProperties properties;

		if ((properties = objectResultSetProperties.get(component.getCodeStr())) != null) {
			properties.close();
			objectResultSetProperties.remove(component.getCodeStr());
			resultSetPropertiesByResultSet.remove(properties.getResultSet());

		}
	}

	/**
	 * Any exception from close(null) is swallowed, so callers cannot tell whether a result set or
	 * the connection failed to close. Passing null also means no session attributes are removed.
	 */
	public void close() {
		try {
			this.close(null);
		} catch (Exception e) {
			/** SILENCY */
		}
	}

	/**
	 * Matches the exception message against the substrings the connection reports for primary key
	 * violations, then for foreign key violations. A match throws the form's own translated
	 * message when one is configured, otherwise a WFRException tagged with label. No match
	 * rethrows e, so the method never returns normally.
	 */
	public void checkException(WFRForm form, Exception e, ExceptionMessage label, DBConnection conn) throws Exception {

		if (conn.getExceptionPrimaryKey() != null
				&& this.containsString(conn.getExceptionPrimaryKey(), e.getMessage())) {
			String err = form.getProperty(ComponentProperty.MENSAGEM_ERRO_CHAVE_PRIMARIA).trim();
			if (err.length() > 0) {
				err = Functions.translate(err, form, sys.getApplicationResources());
				throw new Exception(err, e);
			} else {

				throw new WFRException(e, ExceptionMessage.ERROR_RECORD_MAY_ALREADY_EXIST,
						new ExceptionMessage[] { label });
			}
		}
		String err = form.getProperty(ComponentProperty.MENSAGEM_ERRO_CHAVE_ESTRANGEIRA).trim();
		if (conn.getExceptionForeignKey() != null && this.containsString(conn.getExceptionForeignKey(), e.getMessage())) {
			if (err.length() > 0) {
				err = Functions.translate(err, form, sys.getApplicationResources());
				throw new Exception(err, e);
			} else {
				throw new WFRException(e, ExceptionMessage.ERROR_RECORD_MAY_ALREADY_BE_USED_ANOTHER_INSERT,
						new ExceptionMessage[] { label });
			}
		}
		throw e;
	}

	/**
	 * Escreve um Stream dentro de ResultSet.
	 *
	 * @param field
	 * @param bytes
	 * @param form
	 * @param rs
	 */
	public void writeBytesToStream(String field, byte[] bytes, WFRForm form, ResultSet rs) throws Exception {
		// The original bytes are captured from rs only on the first write for this field and form,
		// so rollBackImages can restore the value from before any edit in the session. Each write
		// then replaces the pending bytes and updates rs.
		String key = field + a.a("") + form.getCode();
		if (!getOriginalData().existsBytes(key)) {
			getOriginalData().setBytesFromResultSet(key, rs, field);
		}
		getNewData().setBytes(key, bytes, rs, field);
		getNewData().updateResultSet(key, rs, field);
	}

	/**
	 * Replaces patterns within sql string
	 *
	 * @param sql
	 * @return
	 */
	public String parseSystemParams(String sql) {

		// replace user fields
		if (this.user != null) {
			// User placeholders are replaced only when a user is set; the system code replacement
			// at the end runs in every case. String.replaceAll is used, so each placeholder is a
			// regular expression.
			sql = sql.replaceAll(a.a(""), String.valueOf(this.user.getCode()));
			sql = sql.replaceAll(a.a(""), a.a("") + this.user.getLogin() + a.a(""));
			sql = sql.replaceAll(a.a(""), String.valueOf(this.user.isRootManager()));

		}

		// put system name
		return sql.replaceAll(a.a(""), a.a("") + this.sys.getRealCode() + a.a(""));
	}

	/**
	 * Delegates to the main connection with the request; beginWork is its counterpart.
	 */
	public void endWork(HttpServletRequest req) {
		db.endWork(req);
	}

	/**
	 * Uses the main connection, no filter and mode 0, so the result is opened and moved to its
	 * first row.
	 */
	public ResultSet search(ResultSet rs, Object sql, Criteria filter, String operator, boolean debug)
			throws Exception {
		return search(rs, sql, filter, operator, debug, null, 0, db);
	}

	/**
	 * @param form
	 * @param procedure
	 * @param params
	 * @param req
	 * @return
	 * @throws Exception
	 */
	public boolean exeStroredProcedure(WFRForm form, String procedure, String params, HttpServletRequest req)
			throws Exception {
		// Builds a call with one placeholder per item of params split on a separator. Each item is
		// bound as a string, or as SQL NULL when it equals CANCELPOST. The call runs on the form's
		// connection, then the form's current row is refreshed through refreshRow, whose result is
		// returned. The form's result set is fetched, or opened and registered if absent, and cast
		// to CachedResultSet.
		String formID = String.valueOf(form.getCode());
		String interrogacoes = "";
		List parametros_otr = Functions.stringToList(params, a.a(""));
		for (int i = 0; i < parametros_otr.size(); i++) {
			if (interrogacoes.length() > 0) {
				interrogacoes += a.a("");
			}
			interrogacoes += a.a("");
		}

		DBConnection dbc = form.getConnection(db);
		CallableStatement cs = null;
		try {
			cs = dbc.getConnection().prepareCall(a.a("") + procedure + a.a("") + interrogacoes + a.a(""));
			for (int i = 0; i < parametros_otr.size(); i++) {
				String parameter = (String) parametros_otr.get(i);
				if (parameter.compareTo(CANCELPOST) == 0) {
					cs.setNull(i + 1, Types.NULL);
				} else {
					cs.setString(i + 1, parameter);
				}
			}
			dbc.execStatement(cs);
		} finally {
			DBConnection.close(cs);
		}

		CachedResultSet wfrrs = (CachedResultSet) this.getFormResultSet(formID);
		return wfrrs.refreshRow(form.getPrimaryKeys(), this, form.getSQL(), req);
	}

	/**
	 * Returns Criteria.BLANK_CRITERIA rather than null for a form with no registered result set;
	 * getFormFilter does the same.
	 */
	public Criteria getFormLink(String formID) {
		if (formResultSetProperties.containsKey(formID)) {
			return formResultSetProperties.get(formID).getLink();
		} else {
			return Criteria.BLANK_CRITERIA;
		}
	}

	/**
	 * Permissoes de formulario.
	 *
	 * @param form
	 * @return
	 * @throws Exception
	 */
	private WFRAccessPermission getFormPermission(WFRForm form) throws Exception {
		// Permissions come from the system access object for the current user and the form code.
		return sys.getAccess().getFormPermission(this.getUser(), form.getCodeStr());
	}

	/**
	 * Throws ERROR_PROCEDURE_EXECUTION_FAILED when procedure is null or unknown to the connection
	 * metadata. params lists form field labels, and each label must match a form component, or the
	 * same error is thrown. That component's field values are read from the form's current row,
	 * masked and converted by their data types, and then bound.
	 */
	public void exeStoredProcedureParams(WFRForm form, String procedure, String params, boolean refresh,
			HttpServletRequest req) throws Exception {
		CachedResultSet wfrrs = (CachedResultSet) this.getFormResultSet(String.valueOf(form.getCode()));
		DBConnection conn = form.getConnection(db);
		if (procedure == null || !conn.getMetaData().procedureExists(procedure)) {
			throw new WFRException(ExceptionMessage.ERROR_PROCEDURE_EXECUTION_FAILED);
		}
		List labels = Functions.stringToList(params, a.a(""));
		String interrogacoes = "";
		for (int i = 0,t=labels.size(); i < t; i++) {
			if (interrogacoes.length() > 0) {
				interrogacoes += a.a("");
			}
			interrogacoes += a.a("");
		}
		// The placeholder list is wrapped in extra text only when there are parameters, so a
		// procedure without parameters gets no list at all.
		if (interrogacoes.length() > 0) {
			interrogacoes = a.a("") + interrogacoes + a.a("");
		}
		CallableStatement cs = null;
		try {
			cs = conn.getConnection().prepareCall(a.a("") + procedure + interrogacoes + a.a(""));
			String str = a.a("") + procedure + interrogacoes + a.a("");
			logger.info("", sys.getCode(), str);
			for (int i = 0,t=labels.size(); i < t; i++) {
				String label = (String) labels.get(i);
				List form_fields = form.getComponentsByField2(label);

				if (form_fields.size() <= 0) {
					throw new WFRException(ExceptionMessage.ERROR_PROCEDURE_EXECUTION_FAILED);
				}
				WFRComponent fr = (WFRComponent) form_fields.get(0);
				// multi-field components consume one parameter per field
				for (int j = 0,n=fr.getDataFields().length; j < n && i < labels.size(); j++) {
					String parametro = fr.getDataFields()[j].getDataType()
							.getMaskedValue(wfrrs.getString(fr.getFields()[j]));
					parametro = fr.getDataFields()[j].getDataType().getUpdateValue(parametro, true, false);
					// Example: with labels A, X, B where A is a two-field component, i=0 binds
					// parameter 1 from A's first field. j=1 advances i to 1 and binds parameter 2
					// from A's second field, so X is never looked up, and the outer loop continues
					// with B at parameter 3. The i < labels.size() guard stops a component from
					// consuming more slots than there are labels.
					if (j > 0) {
						i++;
					}
					// A null converted value, or one equal to CANCELPOST, is bound as SQL NULL.
					if (parametro != null && !parametro.equals(CANCELPOST)) {
						cs.setString(i + 1, parametro);
					} else {
						cs.setNull(i + 1, Types.NULL);
					}
					logger.info("", sys.getCode(), (i + 1) + a.a("") + parametro);
				}
			}
			conn.execStatement(cs);

		} finally {
			DBConnection.close(cs);
		}
		// When refresh is true and refreshRow reports failure, the whole form result set is
		// re-queried through refreshData.
		if (refresh && !wfrrs.refreshRow(form.getPrimaryKeys(), this, form.getSQL(), req)) {
			this.refreshData(form.getCodeStr(), wfrrs);
		}
	}

	/**
	 * Asks the connection for a metadata result set over a query built from tabela and returns its
	 * column names. The result set is closed even when reading fails.
	 */
	public static List<String> getAllFields(String tabela, DBConnection conn, boolean a_case) throws Exception {
		List<String> result = new ArrayListCI<String>();
		String sql = a.a("") + tabela;
		ResultSet rs = null;
		try {
			rs = conn.getResultSet4Metadata(sql);
			ResultSetMetaData rsmd = rs.getMetaData();

			int n = rsmd.getColumnCount();
			for (int i = 1; i <= n; i++) {
				if (a_case) {
					result.add(rsmd.getColumnName(i).toUpperCase());
				} else {
					result.add(rsmd.getColumnName(i));
				}
			}
		} finally {
			DBConnection.close(rs);
		}
		return result;
	}

	public HTMLInterface getHtmlInterface() {
		return htmlInterface;
	}

	/**
	 * Overloads without a request pass null on to the request-taking overload.
	 */
	public ResultSet getFormResultSet(WFRForm form, Criteria link) throws Exception {
		return getFormResultSet(form, link, null);
	}

	/**
	 * Joins the criteria with AND and passes debug as the grouped flag, so criteria values are
	 * read as columns of masterResultSet. Uses mode 0 on the given connection.
	 */
	public ResultSet doMasterDetail(ResultSet masterResultSet, Object sql, Criteria filter, boolean debug,
			DBConnection conn) throws Exception {
		return search(masterResultSet, sql, filter, "AND", debug, null, 0, conn);
	}

	/**
	 * With a non-blank order, the text is substituted at a marker when the SQL contains one.
	 * Otherwise marker text is removed and the tail from the first pattern match is replaced by
	 * the order text, or the order text is appended. A blank order strips marker text and cuts at
	 * the pattern match. The SQL reruns with the original parameters on the same connection, moves
	 * to the first row and is returned unregistered; failures are logged and yield null.
	 */
	public ResultSet order(CachedResultSet rs, String order) throws Exception {
		String sql = rs.getSQL();
		DBConnection conn = rs.getConnection();

		if (order.trim().length() > 0) {
			if (sql.indexOf(a.a("")) >= 0) {
				sql = sql.replaceAll(a.a(""), a.a("") + order + a.a(""));
			} else {
				sql = sql.replaceAll(a.a(""), "");
				Pattern p = Pattern.compile(a.a(""));
				Matcher m = p.matcher(sql.toUpperCase());
				if (m.find()) {
					sql = sql.substring(0, m.start()) + a.a("") + order + a.a("");
				} else {
					sql += a.a("") + order;
				}
				sql += a.a("");
			}
		} else {
			sql = sql.replaceAll(a.a(""), "");
			sql = sql.replaceAll(a.a(""), "");
			Pattern p = Pattern.compile(a.a(""));
			Matcher m = p.matcher(sql.toUpperCase());
			if (m.find()) {
				sql = sql.substring(0, m.start());
			}
			sql += a.a("");
		}

		ResultSet form_result = null;
		try {
			form_result = conn.getResultSet2(sql, rs.getParams());
			form_result.next();
		} catch (Exception e2) {
			logger.info("", sys.getCode(), a.a("") + sql);
			logger.error("", "", e2);
		}
		return form_result;
	}

	/**
	 * Retorna o cache caso haja, nulls caso não.
	 *
	 * @param form
	 * @param who
	 * @return
	 */
	public String getCachedValue(WFRForm form, String who) {
		// Returns null when nothing is stored for this name and form.
		String key = who + a.a("") + form.getCode();
		return (String) cache.get(key);
	}

	public Criteria getFormFilter(String formID) {
		if (formResultSetProperties.containsKey(formID)) {
			return formResultSetProperties.get(formID).getFilter();
		}
		return Criteria.BLANK_CRITERIA;

	}

	/**
	 * Monta a condicao SQL de um item do filtro e acumula os valores dos parametros.
	 *
	 * @param rs
	 * @param sql
	 * @param key
	 * @param searchType
	 * @param join
	 * @param grouped
	 * @param params
	 * @param conn
	 * @param req
	 * @return
	 */
	private String doOperator(ResultSet rs, String sql, String key, Criteria.CriteriaItem searchType, String join,
			boolean grouped, List params, DBConnection conn, //
			HttpServletRequest req) throws Exception {

		// Appends one condition for key to sql and the matching bind values to params, in
		// placeholder order. The column side comes from a PreparedSQL built on key, whose own bind
		// values precede the search value. The switch chooses the operator text, whether column
		// and value are upper-cased, the pieces concatenated around the value, and whether a
		// string value is parsed as a date or a number.
		String field = key;
		Object value = searchType.value;
		/** Operador da busca. */
		String operator = "";
		/** Inicio do operador UPPER ou ""*/
		String start_upper = "";
		/** Final do operador UPPER*/
		String end_upper = "";
		/** Inicio da conversao de operacao */
		String concat_inicio = "";
		/** Fim da conversao de operacao */
		String concat_fim = "";
		boolean converte_upper = false;
		boolean isDate = false;
		boolean isNumber = false;
		boolean tiraAcentos = false;

		PreparedSQL psql = new PreparedSQL(field, this, rs, req);

		// Case-insensitive equality and the three LIKE types differ only in the pieces around the
		// value: LIKE_FULL sets both the start and end pieces, LIKE_POS only the end piece and
		// LIKE_PRE only the start piece. Upper-casing applies only when the database flag is set,
		// and accent stripping follows the connection metadata.
		switch (searchType.type) {
		case SEARCH_TYPE_EQUAL_CASE_INSENSITIVE:
			operator = "";
			start_upper = (databaseIsCaseSensitive ? a.a("") + conn.getMetaData().getUpperFunctionStart() : "");
			end_upper = (databaseIsCaseSensitive ? a.a("") + conn.getMetaData().getUpperFunctionEnd() : "");
			concat_inicio = "";
			concat_fim = "";
			converte_upper = databaseIsCaseSensitive;
			tiraAcentos = conn.getMetaData().isRemoveNonAsciiCharsOnTextSearch();
			break;
		case SEARCH_TYPE_LIKE_FULL:
			operator = a.a("");
			start_upper = (databaseIsCaseSensitive ? a.a("") + conn.getMetaData().getUpperFunctionStart() : "");
			end_upper = (databaseIsCaseSensitive ? a.a("") + conn.getMetaData().getUpperFunctionEnd() : "");
			concat_inicio = a.a("");
			concat_fim = a.a("");
			converte_upper = databaseIsCaseSensitive;
			tiraAcentos = conn.getMetaData().isRemoveNonAsciiCharsOnTextSearch();
			break;
		case SEARCH_TYPE_LIKE_POS:
			operator = a.a("");
			start_upper = (databaseIsCaseSensitive ? a.a("") + conn.getMetaData().getUpperFunctionStart() : "");
			end_upper = (databaseIsCaseSensitive ? a.a("") + conn.getMetaData().getUpperFunctionEnd() : "");
			concat_inicio = "";
			concat_fim = a.a("");
			converte_upper = databaseIsCaseSensitive;
			tiraAcentos = conn.getMetaData().isRemoveNonAsciiCharsOnTextSearch();
			break;
		case SEARCH_TYPE_LIKE_PRE:
			operator = a.a("");
			start_upper = (databaseIsCaseSensitive ? a.a("") + conn.getMetaData().getUpperFunctionStart() : "");
			end_upper = (databaseIsCaseSensitive ? a.a("") + conn.getMetaData().getUpperFunctionEnd() : "");
			concat_inicio = a.a("");
			concat_fim = "";
			converte_upper = databaseIsCaseSensitive;
			tiraAcentos = conn.getMetaData().isRemoveNonAsciiCharsOnTextSearch();
			break;
		case SEARCH_TYPE_EQUAL_CASE_SENSITIVE:
			operator = a.a("");
			start_upper = "";
			end_upper = "";
			concat_inicio = "";
			concat_fim = "";
			converte_upper = false;
			break;
		case SEARCH_TYPE_GREATER:
			operator = a.a("");
			start_upper = "";
			end_upper = "";
			concat_inicio = "";
			concat_fim = "";
			converte_upper = false;
			break;
		case SEARCH_TYPE_LOWER:
			operator = a.a("");
			start_upper = "";
			end_upper = "";
			concat_inicio = "";
			concat_fim = "";
			converte_upper = false;
			break;
		case SEARCH_TYPE_GREATER_OR_EQUAL:
			operator = a.a("");
			start_upper = "";
			end_upper = "";
			concat_inicio = "";
			concat_fim = "";
			converte_upper = false;
			break;
		case SEARCH_TYPE_LOWER_OR_EQUAL:
			operator = a.a("");
			start_upper = "";
			end_upper = "";
			concat_inicio = "";
			concat_fim = "";
			converte_upper = false;
			break;
		case SEARCH_TYPE_EQUAL_DATE:
			operator = a.a("");
			start_upper = "";
			end_upper = "";
			concat_inicio = "";
			concat_fim = "";
			isDate = true;
			break;
		case SEARCH_TYPE_GREATER_DATE:
			operator = a.a("");
			start_upper = "";
			end_upper = "";
			concat_inicio = "";
			concat_fim = "";
			isDate = true;
			break;
		case SEARCH_TYPE_LOWER_DATE:
			operator = a.a("");
			start_upper = "";
			end_upper = "";
			concat_inicio = "";
			concat_fim = "";
			isDate = true;
			break;
		case SEARCH_TYPE_GREATER_OR_EQUAL_DATE:
			operator = a.a("");
			start_upper = "";
			end_upper = "";
			concat_inicio = "";
			concat_fim = "";
			isDate = true;
			break;
		case SEARCH_TYPE_LOWER_OR_EQUAL_DATE:
			operator = a.a("");
			start_upper = "";
			end_upper = "";
			concat_inicio = "";
			concat_fim = "";
			isDate = true;
			break;
		// Types 15 and 16 share the equality operator and, unlike 17 to 21, leave isNumber false,
		// so a string value is bound as text.
		case SEARCH_TYPE_EQUAL_NUMERIC:
		case SEARCH_TYPE_EQUAL_OLD_NUMERIC:
			operator = a.a("");
			start_upper = "";
			end_upper = "";
			concat_inicio = "";
			concat_fim = "";
			break;
		case SEARCH_TYPE_EQUAL_NUMERIC_NEW:
			operator = a.a("");
			start_upper = "";
			end_upper = "";
			concat_inicio = "";
			concat_fim = "";
			isNumber = true;
			break;
		case SEARCH_TYPE_GREATER_NUMERIC_NEW:
			operator = a.a("");
			start_upper = "";
			end_upper = "";
			concat_inicio = "";
			concat_fim = "";
			isNumber = true;
			break;
		case SEARCH_TYPE_LOWER_NUMERIC_NEW:
			operator = a.a("");
			start_upper = "";
			end_upper = "";
			concat_inicio = "";
			concat_fim = "";
			isNumber = true;
			break;
		case SEARCH_TYPE_GREATER_THAN_NUMERIC_NEW:
			operator = a.a("");
			start_upper = "";
			end_upper = "";
			concat_inicio = "";
			concat_fim = "";
			isNumber = true;
			break;
		case SEARCH_TYPE_LOWER_THAN_NUMERIC_NEW:
			operator = a.a("");
			start_upper = "";
			end_upper = "";
			concat_inicio = "";
			concat_fim = "";
			isNumber = true;
			break;
		default:
			break;
		}

		// The first condition opens the clause. Later ones are prefixed with join, which is the
		// caller's operator for link items and AND for filter items.
		if (sql.length() == 0) {
			sql = a.a("");
		} else {
			sql += a.a("") + join;
		}

		String sql_statement = start_upper + psql.toString() + end_upper;
		sql += a.a("") + a.a("") + sql_statement;

		Object v = null;
		// With grouped set, the criteria value is a column name, and the bound value is read from
		// that column of rs's current row. Example: in doMasterDetail, a link item holding a
		// master column name binds that column's value from the master row.
		if (grouped) {
			if (value != null) {
				v = rs.getObject(value.toString());
			}
		} else {
			v = value;
		}
		// A string that matches the compared literal after upper-casing is treated as no value.
		if (v != null && v instanceof String && v.toString().toUpperCase().equals("")) {
			v = null;
		}
		// With no value, the condition takes the null branch and only the column's own bind values
		// are added, so no placeholder is consumed for a search value.
		if (v == null) {
			sql += a.a("");
			params.addAll(psql.getValues());
		} else {
			// Date searches parse string values with Functions.toDate and bind a java.sql.Date; an
			// unparsable string throws ERROR_INVALID_DATE_FORMAT_ALLOWED_FORMAT. Non-string values
			// fall through to the general branch.
			if (isDate && v instanceof String) {
				try {
					java.util.Date d = Functions.toDate(v.toString());
					params.add(new Date(d.getTime()));
				} catch (Exception e) {
					throw new WFRException(ExceptionMessage.ERROR_INVALID_DATE_FORMAT_ALLOWED_FORMAT, v);
				}
			} else if (isNumber && v instanceof String) {
				// Functions.toNumber returning null means the text did not parse.
				Object number = Functions.toNumber(v.toString());
				if (number == null) {
					throw new WFRException(ExceptionMessage.ERROR_INVALID_NUMBER_FORMAT_ALLOWED_FORMAT, v);
				}
				v = number;
				params.add(v);
			} else {
				// Upper-casing follows the database flag chosen in the switch, and accent
				// stripping follows the connection metadata. Both apply only to string values.
				if (v instanceof String) {
					if (converte_upper) {
						v = ((String) v).toString().toUpperCase();
					}
					if (tiraAcentos) {
						v = Functions.translateAcentos(((String) v).toString());
					}
				}
				params.addAll(psql.getValues());
				params.add(v);
			}
			// The start and end pieces are joined to the value placeholder with the dialect's
			// concatValues, so the pattern is assembled by the database.
			sql += a.a("") + operator + a.a("") + conn.getMetaData().concatValues(concat_inicio, a.a(""), concat_fim);
			// LIKE_FULL adds three more alternatives over the same column expression. Each needs
			// its own column bind values and search value, so params gains three more pairs after
			// the first.
			if (searchType.type == SEARCH_TYPE_LIKE_FULL) {
				sql += a.a("") + sql_statement + a.a("") + operator + a.a("")
						+ conn.getMetaData().concatValues(a.a(""), a.a(""));
				sql += a.a("") + sql_statement + a.a("") + operator + a.a("")
						+ conn.getMetaData().concatValues(a.a(""), a.a(""));
				sql += a.a("") + sql_statement + a.a("") + operator + a.a("");
				params.addAll(psql.getValues());
				params.add(v);
				params.addAll(psql.getValues());
				params.add(v);
				params.addAll(psql.getValues());
				params.add(v);

			}
		}
		sql += a.a("");

		return sql;
	}

	/**
	 * Checa os campos visible (rs form).
	 *
	 * @param form
	 * @param rs
	 * @param req
	 * @param out
	 * @return
	 */
	private WFRFormData checkRsFields(WFRForm form, WFRResultSet rs, HttpServletRequest req, PrintWriter out)
			throws Exception {
		// Mensage que contem todos os values dos campos.
		WFRFormData msg = new WFRFormData(rs, req, form, this, out);
		// Copies each column of the current row that a form component is bound to into a new
		// WFRFormData, using the first matching component; unbound columns are left out. The add
		// overload used here takes no changed flag, unlike the calls in checkFields.
		for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
			List comps = form.getComponentsByField2(rs.getMetaData().getColumnName(i));
			if (comps.size() > 0) {
				WFRComponent comp = (WFRComponent) comps.get(0);
				Object value = rs.getObject(rs.getMetaData().getColumnName(i));
				msg.add(rs.getMetaData().getColumnName(i), value, comp);
			}
		}
		return msg;
	}

	/**
	 * The user is also handed to the main connection. Call this before writes, because permission
	 * checks and restricted components depend on it.
	 */
	public void setUser(WFRAccessUser user) {
		this.user = user;
		this.connection().setAccessUser(user);
	}

	/**
	 * Same as the other master-detail overloads, but forwards req to the PreparedSQL built from a
	 * string sql.
	 */
	public ResultSet doMasterDetail(ResultSet masterResultSet, Object sql, Criteria filter, HttpServletRequest req,
			boolean debug) throws Exception {
		return search(masterResultSet, sql, filter, "AND", debug, null, 0, this.db, req);
	}

	/**
	 * Indica se o campo nao pertence a tabela principal do SQL.
	 *
	 * @param sql
	 * @param rs
	 * @param field
	 * @return
	 * @throws Exception
	 */
	public static boolean isReadOnly(String sql, ResultSet rs, String field) throws Exception {
		// True when the column's table name, as reported by metadata, differs from the main table
		// parsed from sql, ignoring case.
		String mainTable = WFRData.getMainTable(sql);
		return rs.getMetaData().getTableName(rs.findColumn(field)).compareToIgnoreCase(mainTable) != 0;
	}

	public void beginWork(HttpServletRequest req) {
		db.beginWork(req);
	}

	/**
	 * Only columnNoNulls counts; columnNullableUnknown gives false.
	 */
	public static boolean isNoNull(ResultSet rs, String field) throws Exception {
		return rs.getMetaData().isNullable(rs.findColumn(field)) == ResultSetMetaData.columnNoNulls;
	}

	/**
	 * Cuts sql at the first pattern match, found in an upper-cased copy, and applies the offset to
	 * the original text. No match returns sql unchanged.
	 */
	public static String removeOrderBy(String sql) {
		Pattern p = Pattern.compile(a.a(""));
		Matcher m = p.matcher(sql.toUpperCase());
		if (m.find()) {
			sql = sql.substring(0, m.start());
		}
		return sql;
	}

	/**
	 * Checa a concorrencia do registro, se o campo ja foi atualizado por outro usuario.
	 *
	 * @param form
	 * @param conn
	 * @param msg
	 * @throws Exception
	 */
	private void checkCompetition(WFRForm form, DBConnection conn, WFRFormData msg) throws Exception {
		// Skipped when the form has no version field configured or the current row's version is
		// null. Otherwise a query over the form table is built from the first key, the version
		// field and every primary key, and it is bound to the current row's values. No returned
		// row throws ERROR_CHECK_COMPETITION_FAILED.
		if (form.getProperty(ComponentProperty.CAMPO_VERSAO).length() <= 0) {
			return;
		}
		ResultSet form_result = msg.getResultSet();
		Object o = form_result.getObject(form.getProperty(ComponentProperty.CAMPO_VERSAO));
		if (o == null) {
			return;
		}
		List primary_keys = form.getPrimaryKeys();
		StringBuilder sql_statement = new StringBuilder();

		sql_statement.append(a.a("") + primary_keys.get(0) + a.a("") + form.getTable() + a.a("")
				+ form.getProperty(ComponentProperty.CAMPO_VERSAO) + a.a(""));

		for (Iterator iterPK = primary_keys.iterator(); iterPK.hasNext();) {
			WFRMetaData pk = (WFRMetaData) iterPK.next();
			sql_statement.append(a.a("") + pk.getField() + a.a(""));
		}

		PreparedStatement ps = conn.getPreparedStatement(sql_statement.toString());
		ResultSet rs = null;
		try {
			ps.setObject(1, msg.getResultSet().getObject(form.getProperty(ComponentProperty.CAMPO_VERSAO)));
			// Example: with keys ID and SEQ, parameter 1 is the version, 2 is ID and 3 is SEQ,
			// matching the order in which the key fields were appended.
			for (int i = 1; i <= primary_keys.size(); i++) {
				ps.setObject(i + 1, msg.getResultSet().getObject(((WFRMetaData) primary_keys.get(i - 1)).getField()));
			}
			rs = ps.executeQuery();
			if (!rs.next()) {
				throw new WFRException(ExceptionMessage.ERROR_CHECK_COMPETITION_FAILED);
			}
		} finally {
			DBConnection.close(rs);
			DBConnection.close(ps);
		}
	}

	public WFRSystem getSystem() {
		return sys;
	}

	/**
	 * When modify is non-empty, the first line of sql that passes the three text checks sets the
	 * cut length, and 6 is used when none passes. sql is cut at the found position plus that
	 * length, and modify is put in front. Example: a qualifying line of 10 characters drops 10
	 * characters from that position onward. insert and append are then placed around the text,
	 * which is trimmed.
	 */
	private static String modifySQL(String sql, String modify, String append, String insert) {
		sql = sql.trim();
		List<String> paragraphs = Functions.clearStringToList(sql, "\n");
		int select = 6;
		if (modify.length() > 0) {
			for (int i = 0,t=paragraphs.size(); i < t; i++) {
				String paragraph = paragraphs.get(i).toUpperCase().trim();
				if (paragraph.startsWith("") && !paragraph.endsWith(a.a(""))
						&& paragraph.indexOf(a.a("")) == -1) {
					select = paragraph.length();
					break;
				}
			}

			int wfr_select = sql.toUpperCase().indexOf("");
			sql = sql.substring(wfr_select + select);
			sql = a.a("") + modify + sql;
		}
		sql = insert + a.a("") + sql + a.a("") + append;
		return sql.trim();
	}

	/**
	 * Abre o ResultSet do formular fazendo a busca com o filtro passado.
	 *
	 * @param form
	 * @param filter
	 * @param req
	 * @return
	 * @throws Exception
	 */
	public ResultSet getFormResultSet(WFRForm form, Criteria filter, HttpServletRequest req) throws Exception {
		// Opens the form's SQL with filter as the link criteria, joined by the filter's own join
		// type, on the form's connection. The result is registered as the form's result set with
		// filter recorded, and registration closes any different result set held for the form.
		ResultSet form_result = search(null, new PreparedSQL(parseSystemParams(form.getSQL()), this, req),//
				filter, filter.getJoinType(), false, form.getConnection(db));
		createFormResultSetProperties(form.getCodeStr(), form_result).setFilter(filter);
		return form_result;
	}

	/**
	 * Locates a keyword with one search, falling back to a second when it is absent; a hit from
	 * the first search is shifted by one character. The text four characters past that point has
	 * newlines, tabs and commas turned into spaces, and its first word is kept for
	 * TABLE_NAME_PATTERN. Example: a first-search hit at index 10 becomes 11, and scanning starts
	 * at 15. When neither search hits, posFrom is -1 and scanning starts at index 3.
	 */
	public static String getMainTable(String sql) {
		if (sql == null || sql.trim().length() == 0) {
			return "";
		}
		int posFrom = sql.toUpperCase().indexOf(a.a(""));
		if (posFrom == -1) {
			posFrom = sql.toUpperCase().indexOf(a.a(""));
		} else {
			posFrom += 1;
		}
		sql = sql.substring(posFrom + 4).trim() + ' ';
		sql = sql.replace('\n', ' ');
		sql = sql.replace('\r', ' ');
		sql = sql.replace('\t', ' ');
		sql = sql.replace(',', ' ');
		sql = sql.substring(0, sql.indexOf(' ')).trim();
		Matcher matcher = TABLE_NAME_PATTERN.matcher(sql);
		if (matcher.find()) {
			sql = matcher.group();
		} else {
			sql = "";
		}
		return sql;
	}

	public BinaryData getOriginalData() {
		return originalData;
	}

	/**
	 * Registers rs for the component id, then tries to move to its first row. A failing next() is
	 * ignored, so the registration stands.
	 */
	public void setObjectResultSet(String objectID, ResultSet rs) throws Exception {
		createObjectResultSetProperties(objectID, rs);

		try {
			rs.next();
		} catch (Exception e) {
			/** SILENCY */
		}
	}

	/**
	 * Constroi um filtro baseado em um sql.
	 *
	 * @param rs
	 * @param sql
	 * @return
	 * @throws Exception
	 */
	public String parseFilter(ResultSet rs, String sql) throws Exception {
		// Builds Criteria from sql and rs and returns its text form; no request or validation is
		// involved.
		return new Criteria(sql, rs).toString();
	}

	/**
	 * Unless the whole session is closing, a form whose session attribute under its GUID plus a
	 * suffix is set keeps its result set open. Otherwise the form's main result set and each own
	 * component's result set are closed and unregistered, and the component cache entries are
	 * dropped. For each detail panel or grid that names another form, that form's session
	 * attributes are removed and the form is closed recursively by code.
	 */
	public void closeFormResultSet(WFRForm form, HttpSession sess) throws Exception {
		String id = form.getCodeStr();
		if (!isClosing && sess != null && sess.getAttribute(form.getGuid() + a.a("")) != null) {
			return;
		}

		ResultSetProperties properties;
		WFRForm form2;
		if ((properties = formResultSetProperties.get(id)) != null) {
			properties.close();
			formResultSetProperties.remove(id);
			resultSetPropertiesByResultSet.remove(properties.getResultSet());

		}
		for (int j = 0; j < form.getOwnComponents().size(); j++) {
			WFRComponent fr = form.getOwnComponents().get(j);
			if ((properties = objectResultSetProperties.get(fr.getCodeStr())) != null) {
				properties.close();
				objectResultSetProperties.remove(fr.getCodeStr());
				resultSetPropertiesByResultSet.remove(properties.getResultSet());

			}
			cache.remove(fr.getCodeStr());

			String formID = fr.getProperty(ComponentProperty.CODIGO_FORM);
			if (formID.length() > 0 && !formID.equals(CANCELPOST) && (//
					fr.getType() == HTMLElement.DETAILPANEL || fr.getType() == HTMLElement.GRID)) {
				form2 = this.sys.getForm(formID, connection());
				// Failures removing session attributes are logged and do not stop the recursive
				// close.
				try {
					if (sess != null) {
						sess.removeAttribute(form2.getGuid() + a.a(""));
					}
				} catch (Exception e) {
					logger.error("", "", e);
				}

				try {
					if (sess != null) {
						sess.removeAttribute(form2.getGuid() + a.a("") + fr.getName());
					}
				} catch (Exception e) {
					logger.error("", "", e);
				}
				// The recursive call uses the form-code overload, which loads the form from the
				// system with the main connection.
				closeFormResultSet(fr.getProperty(ComponentProperty.CODIGO_FORM), sess);
			}

		}
	}

	/**
	 * Placeholders are expanded before PreparedSQL sees the text, so system values are inlined
	 * into the SQL string.
	 */
	public PreparedSQL parseParams(String sql, WFRForm form, HttpServletRequest req) throws Exception {
		return new PreparedSQL(parseSystemParams(sql), this, form, req);
	}

	/**
	 * Forwards with a null request.
	 */
	public ResultSet search(ResultSet rs, Object sql, Criteria link, String operator, boolean grouped,
			Criteria filter, int mode, DBConnection conn) throws Exception {
		return search(rs, sql, link, operator, grouped, filter, mode, conn, null);
	}

	public Criteria parseMasterDetail(ResultSet rs, String masterDetailField, HttpServletRequest req) throws Exception {
		return new Criteria(masterDetailField, rs, this, req);
	}

	/**
	 * Closes in three passes over copied key arrays, so the maps can change while looping. The
	 * first pass closes each form through closeFormResultSet, including its components and detail
	 * forms. The second closes component result sets still left, and the third closes whatever
	 * remains in the reverse index and passes it to db.syncClose. The connection is closed last,
	 * and isClosing stays true afterwards.
	 */
	public void close(HttpSession session) throws Exception {
		isClosing = true;
		Object[] keys;
		String key;

		keys = formResultSetProperties.keySet().toArray();
		for (int i = 0,t=keys.length; i < t; i++) {
			key = (String) keys[i];
			// The form-code overload reloads each form from the system to find its components.
			closeFormResultSet(key, session);
		}

		keys = objectResultSetProperties.keySet().toArray();
		for (int i = 0,t=keys.length; i < t; i++) {
			key = (String) keys[i];
			ResultSetProperties properties;
			properties = objectResultSetProperties.get(key);
			properties.close();
			objectResultSetProperties.remove(key);
		}

		keys = resultSetPropertiesByResultSet.keySet().toArray();
		for (int i = 0,t=keys.length; i < t; i++) {
			ResultSet rs = (ResultSet) keys[i];
			ResultSetProperties properties;
			properties = resultSetPropertiesByResultSet.get(rs);
			properties.close();
			db.syncClose(rs);
			resultSetPropertiesByResultSet.remove(rs);

		}
		db.closeConnection();
	}

	/**
	 * For each field of each main image component that has saved original bytes, writes the
	 * original back into rs, discards the saved copy and rolls back the pending new bytes. Fields
	 * never written are left untouched.
	 */
	public void rollBackImages(WFRForm form, ResultSet rs) throws Exception {

		for (int img = 0,t = form.getMainImages().size(); img < t; img++) {
			WFRComponent image = form.getMainImages().get(img);
			String fields[] = image.getFields();
			for (int i = 0,n = fields.length; i < n; i++) {
				String field = fields[i];
				String key = field + a.a("") + form.getCode();
				if (getOriginalData().existsBytes(key)) {
					getOriginalData().updateResultSet(key, rs, field);
					getOriginalData().removeBytes(key);
					getNewData().rollBack(key);
				}
			}
		}

	}

	public ResultSet search(ResultSet rs, Object sql, Criteria link, String operator, boolean grouped,
			DBConnection conn) throws Exception {
		return search(rs, sql, link, operator, grouped, null, 0, conn);
	}

	/**
	 * Null when no result set is registered for the component.
	 */
	public ResultSet getObjectResultSet(String objectID) throws Exception {
		if (objectResultSetProperties.containsKey(objectID)) {
			return objectResultSetProperties.get(objectID).getResultSet();
		}
		return null;
	}

	/**
	 * If sql contains the marker, the condition is substituted at the marker in two forms and
	 * leftover marker text is removed. Otherwise sql is split at the first pattern match, with the
	 * tail defaulting to a fixed text when there is no match, and the condition goes between head
	 * and tail. addSQLCondition and search merge text the same way.
	 */
	public static String addCondition(String condition, String sql) {
		if (sql.indexOf(a.a("")) >= 0) {
			sql = sql.replaceAll(a.a(""), a.a("") + condition + a.a(""));
			sql = sql.replaceAll(a.a(""), a.a("") + condition + a.a(""));
			sql = sql.replaceAll(a.a(""), a.a(""));
		} else {
			Matcher m = Pattern.compile(a.a("")).matcher(sql.toUpperCase());
			String final_sql = "";
			if (m.find()) {
				final_sql = sql.substring(m.start());
				sql = sql.substring(0, m.start());
			}
			if (final_sql.length() == 0) {
				final_sql = a.a("");
			}
			sql += a.a("") + a.a("") + condition + a.a("") + a.a("") + final_sql;
		}
		return sql;
	}

	public static String getDataType(ResultSet rs, String field) throws Exception {
		return rs.getMetaData().getColumnTypeName(rs.findColumn(field));
	}

	/**
	 * A result set in insert mode counts as having data even with no rows; otherwise the main
	 * connection decides.
	 */
	public boolean hasData(ResultSet rs) {
		if (isInInsert(rs)) {
			return true;
		}
		return connection().hasData(rs);
	}

	/**
	 * Opens and registers the form's result set on first use; see the two-argument overload.
	 */
	public ResultSet getFormResultSet(String formID) throws Exception {
		return getFormResultSet(formID, null);
	}

	/**
	 * Looks up a named connection among the subconnections of db.
	 */
	public DBConnection connection(String name) throws Exception {
		return db.getDBConnection(name);
	}

	/**
	 * Prepares the call on db's underlying connection with one string parameter and executes it
	 * through the main connection's execStatement.
	 */
	public void exeStoredProcedure(String procedure, String param) throws Exception {
		CallableStatement cs = db.getConnection().prepareCall(a.a("") + procedure + a.a(""));
		cs.setString(1, param);
		connection().execStatement(cs);
		cs.close();
	}

	public String getDataConnection() {
		return dataConnection;
	}

	/**
	 * Lists each changed, non-autoincrement item of msg as a column with one value placeholder,
	 * choosing separators by whether it is the first. When no item qualifies, the dialect's
	 * empty-insert text is appended, or ERROR_AT_LEAST_ONE_FIELD_WITH_DATA is thrown if the
	 * dialect has none.
	 */
	public String getInsertSQL(WFRForm form, WFRResultSet rs, WFRFormData msg) throws Exception {
		StringBuilder sql_statement = new StringBuilder();
		StringBuilder values = new StringBuilder();
		DBConnection conn = form.getConnection(db);
		List components = msg.getItems();
		sql_statement.append(a.a("") + form.getTable());
		values.append(a.a(""));
		boolean first = true;
		for (int i = 0,t=components.size(); i < t; i++) {
			WFRFormData.FormFieldItem field2 = (WFRFormData.FormFieldItem) components.get(i);
			if (!field2.autoinc && field2.changed) {
				if (!first) {
					values.append(a.a(""));
					sql_statement.append(a.a(""));
				} else {
					values.append(a.a(""));
					sql_statement.append(a.a(""));
				}
				sql_statement.append(field2.field);
				values.append(a.a(""));
				first = false;
			}
		}
		if (!first) {
			sql_statement.append(a.a(""));
			values.append(a.a(""));
			sql_statement.append(a.a("")).append(values);
		} else {
			if (conn.getMetaData().suportEmptyINSERT().length() <= 0) {
				throw new WFRException(ExceptionMessage.ERROR_AT_LEAST_ONE_FIELD_WITH_DATA);
			}
			sql_statement.append(conn.getMetaData().suportEmptyINSERT());
		}
		return sql_statement.toString();
	}

	public void closeFormResultSet(String formID, HttpSession sess) throws Exception {
		closeFormResultSet(sys.getForm(formID, db), sess);
	}

	/**
	 * CLOB counts as binary here, alongside BLOB and the binary types.
	 */
	public static boolean isBinary(ResultSet rs, String field) throws Exception {
		int type = rs.getMetaData().getColumnType(rs.findColumn(field));
		return type == Types.LONGVARBINARY || type == Types.BINARY || type == Types.BLOB || type == Types.CLOB
				|| type == Types.VARBINARY;
	}

	/**
	 * Returns the existing properties when id already maps to the same ResultSet instance.
	 * Otherwise it closes the old properties, drops their reverse-index entry, and registers new
	 * properties for rs in both maps, so each id holds one properties object.
	 */
	private ResultSetProperties createResultSetProperties(Map<String, ResultSetProperties> map, String id,
			ResultSet rs) {
		if (map.containsKey(id)) {
			ResultSetProperties properties = map.get(id);
			if (properties.getResultSet() == rs) {
				return properties;
			}
			properties.close();
			resultSetPropertiesByResultSet.remove(properties.getResultSet());
		}
		ResultSetProperties properties = new ResultSetProperties(db, rs);
		map.put(id, properties);
		resultSetPropertiesByResultSet.put(rs, properties);
		return properties;
	}

	public Criteria parseFilter(ResultSet rs, String sql, HttpServletRequest req) throws Exception {
		return parseFilter(rs, sql, req, true);
	}

	public void setFile(WFREFile file) {
		this.file = file;
	}

	/**
	 * Like order, but it works on plain SQL text, tries two markers before appending a non-blank
	 * order, and runs on the main connection without parameters. Errors are logged and null is
	 * returned.
	 */
	public ResultSet order2(String sql, String order) throws Exception {
		if (order.trim().length() > 0) {
			if (sql.indexOf(a.a("")) >= 0) {
				sql = sql.replaceAll(a.a(""), a.a("") + order + a.a(""));
			} else if (sql.indexOf(a.a("")) >= 0) {
				sql = sql.replaceAll(a.a(""), a.a("") + order + a.a(""));
			} else {
				sql += a.a("") + order + a.a("");
			}
		} else {
			sql = sql.replaceAll(a.a(""), "");
			sql = sql.replaceAll(a.a(""), "");
			Pattern p = Pattern.compile(a.a(""));
			Matcher m = p.matcher(sql.toUpperCase());
			if (m.find()) {
				sql = sql.substring(0, m.start()) + a.a("");
			}
		}
		ResultSet form_result = null;
		try {
			form_result = db.getResultSet2(sql);
			form_result.next();
		} catch (Exception e2) {
			logger.info("", sys.getCode(), a.a("") + sql);
			logger.error("", "", e2);
		}
		return form_result;
	}

	/**
	 * Opens the detail form's SQL with link evaluated against the master row (grouped true) on the
	 * form's connection, then registers it with link recorded.
	 */
	public ResultSet getFormResultSet(ResultSet masterResultSet, WFRForm form, Criteria link) throws Exception {
		ResultSet form_result = doMasterDetail(masterResultSet, parseSystemParams(form.getSQL()), link, true,
				form.getConnection(db));
		createFormResultSetProperties(form.getCodeStr(), form_result).setLink(link);
		return form_result;
	}

	/**
	 * Uses mode 0 on the main connection.
	 */
	public ResultSet search(ResultSet rs, Object sql, Criteria link, String operator, boolean grouped,
			Criteria filter) throws Exception {
		return search(rs, sql, link, operator, grouped, filter, 0, db);
	}

	public WFRAccessUser getUser() {
		return user;
	}

	/**
	 * Null for a result set not registered through this object.
	 */
	public ResultSetProperties getResultSetProperties(ResultSet rs) {
		return resultSetPropertiesByResultSet.get(rs);
	}

	private ResultSetProperties createObjectResultSetProperties(String objectID, ResultSet rs) {
		return createResultSetProperties(objectResultSetProperties, objectID, rs);
	}

	public ResultSet search(ResultSet rs, Object sql, Criteria link, String operator, boolean grouped,
			DBConnection conn, HttpServletRequest req) throws Exception {
		return search(rs, sql, link, operator, grouped, null, 0, conn, req);
	}

	public ResultSetProperties getFormResultSetProperties(String formID) {
		return formResultSetProperties.get(formID);
	}

	/**
	 * Returns the registered result set if there is one. Otherwise it loads the form and, only if
	 * the form has SQL, expands system placeholders and adds a condition when the search-entry
	 * property matches. It then opens the SQL on the connection named by the form's data source,
	 * moves to the first row and registers it. A form without SQL returns null and registers
	 * nothing.
	 */
	public ResultSet getFormResultSet(String formID, HttpServletRequest req) throws Exception {
		ResultSet form_result = null;
		if (!formResultSetProperties.containsKey(formID)) {
			WFRForm form = sys.getForm(formID, db);
			if (form.getSQL().length() > 0) {
				String sql = parseSystemParams(form.getSQL());
				if (form.getProperty(ComponentProperty.ENTRAR_COMO_PESQUISA).equalsIgnoreCase("")) {
					sql = addSQLCondition(sql, a.a(""));
				}
				form_result = db.getDBConnection(form.getProperty(ComponentProperty.FONTEDEDADOS))
						.getResultSet2(new PreparedSQL(sql, this, req));
				form_result.next();
				createFormResultSetProperties(formID, form_result);
			}
		} else {
			form_result = formResultSetProperties.get(formID).getResultSet();
		}
		return form_result;
	}

	/**
	 * Case-insensitive scan of column names; a metadata failure gives false instead of throwing.
	 */
	public static boolean hasColumn(String field, ResultSet rs) {
		boolean found = false;
		try {
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				if (rs.getMetaData().getColumnName(i).equalsIgnoreCase(field)) {
					found = true;
					return found;
				}
			}
			return found;
		} catch (Exception e) {
			found = false;
		}
		return found;
	}

	/**
	 * Keeps columns whose reported table equals the main table of sql, ignoring case, in metadata
	 * order.
	 */
	public static List<String> getEditablesFields(String sql, ResultSet rs) throws Exception {
		List<String> fields = new ArrayList<String>();
		String mainTable = getMainTable(sql);
		ResultSetMetaData rsmd = rs.getMetaData();
		int n = rsmd.getColumnCount();
		for (int i = 1; i <= n; i++) {
			String column = rsmd.getColumnName(i);
			if (rsmd.getTableName(i).compareToIgnoreCase(mainTable) == 0) {
				fields.add(column);
			}
		}
		return fields;
	}

	public PreparedSQL parseParams(String sql, ResultSet rs, HttpServletRequest req) throws Exception {
		return new PreparedSQL(parseSystemParams(sql), this, rs, req);
	}

	/**
	 * Defaults include to false, so a cached result set records the row through cacheInsert.
	 */
	public WFRFormData doInclude(WFRForm form, WFRResultSet rs, HttpServletRequest req, PrintWriter out,
			boolean developmentMode) throws Exception {
		return doInclude(form, rs, req, out, developmentMode, false);
	}

	public Criteria parseMasterDetail(ResultSet rs, String masterDetailField) throws Exception {
		return new Criteria(masterDetailField, rs);
	}

	/**
	 * For each field of component with pending bytes, builds a statement on the form table for
	 * that field, plus the digital code field when configured, keyed by every primary key of rs's
	 * current row. It runs on the form's data source, and then the bytes are copied into rs. For
	 * every field, pending or not, the original copy is rolled back and the pending bytes removed
	 * afterwards.
	 */
	public void doUpdateStream(WFRComponent component, ResultSet rs) throws Exception {
		String[] fields = component.getFields();
		for (int i = 0,n = fields.length; i < n; i++) {
			String field = fields[i];
			String digitalField = component.getProperty(ComponentProperty.CAMPO_COD_IMP_DIGITAL).trim();
			String key = field + a.a("") + component.getForm().getCode();
			if (getNewData().existsBytes(key)) {
				Object value = getNewData().getObject(key);
				List params = new ArrayList();
				String digitalSql = a.a("");
				params.add(value);
				if (digitalField.length() > 0) {
					digitalSql += a.a("") + digitalField + a.a("");
					params.add(rs.getObject(digitalField));
				}
				String sql = a.a("") + component.getForm().getTable() + a.a("") + field + a.a("") + digitalSql
						+ a.a("");
				try {
					List primary_keys = component.getForm().getPrimaryKeys();
					// Parameter order is the value, then the digital code if any, then each
					// primary key, matching the order of the placeholders.
					for (int j = 0; j < primary_keys.size(); j++) {
						if (j != 0) {
							sql += a.a("");
						}
						sql += primary_keys.get(j) + a.a("");
						params.add(rs.getObject(((WFRMetaData) primary_keys.get(j)).toString()));
					}
				} catch (SQLException e) {
					// sendError always throws, so a failed key lookup ends the method before
					// anything runs.
					logger.error("", sys.getCode(), e);
					sendError(ExceptionMessage.ERROR_PRIMARY_KEY_UNDEFINED_IN_FORM_SELECT, e);
				}
				logger.info("", sys.getCode(), sql);
				PreparedStatement ps = null;
				try {
					ps = connection(component.getForm().getProperty(ComponentProperty.FONTEDEDADOS)).getConnection()
							.prepareStatement(sql);
					Functions.setParams(ps, params);
					connection(component.getForm().getProperty(ComponentProperty.FONTEDEDADOS)).execStatement(ps);
				} finally {
					DBConnection.close(ps);
				}
				getNewData().updateResultSet(key, rs, field);
			}
			getOriginalData().rollBack(key);
			getNewData().removeBytes(key);
		}
	}

	/**
	 * Writes bytes to a generated file and stores that file as the field's pending value,
	 * capturing the original once as writeBytesToStream does. It then registers digital with the
	 * system's digital capture and writes the returned code into codeField. A failure in the
	 * capture step is only logged, and the temporary file is deleted after it.
	 */
	public void writeDigitalToStream(String field, String codeField, byte[] bytes, String digital, boolean option,
			WFRForm form, ResultSet rs) throws Exception {
		File digitalFile = new File(BinaryData.generateFullFile(bytes, a.a("")));
		String key = field + a.a("") + form.getCode();
		if (!getOriginalData().existsBytes(key)) {
			getOriginalData().setBytesFromResultSet(key, rs, field);
		}
		getNewData().setBytes(key, digitalFile, rs, field);
		getNewData().updateResultSet(key, rs, field);
		try {
			int digitalCode = sys.getDigitalCapture().add(digital);
			rs.updateInt(codeField, digitalCode);
			logger.info("", sys.getCode(), a.a("") + digitalCode);
		} catch (Exception e) {
			logger.error("", sys.getCode(), e);
		}
		digitalFile.delete();
	}

	/**
	 * Uses the component's form SQL and its bound field.
	 */
	public static boolean isReadOnly(WFRComponent component, ResultSet rs) throws Exception {
		return isReadOnly(component.getForm().getSQL(), rs, component.getProperty(ComponentProperty.CAMPO));
	}

	/**
	 * False for result sets that are not registered.
	 */
	public boolean isInEdit(ResultSet rs) {
		if (resultSetPropertiesByResultSet.containsKey(rs)) {
			return resultSetPropertiesByResultSet.get(rs).getMode() == EDIT_MODE;
		}
		return false;
	}

	/**
	 * Applies the connection's metadata modify, append and insert texts, then adds the configured
	 * condition and strips the ordering tail when the connection properties ask for them.
	 */
	public static String modifySQL(String sql, DBConnection conn) {
		String result = modifySQL(sql, conn.getModify4MetaData(), conn.getAppend4MetaData(),
				conn.getInsert4MeataData());
		if (conn.getProperties().addCondition4MeataData.length() > 0) {
			result = addCondition(conn.getProperties().addCondition4MeataData, result);
		}
		if (conn.getProperties().removeOrderBy4MeataData) {
			result = removeOrderBy(result);
		}
		return result;
	}

	/**
	 * Ignored when the form has no registered result set; setFormLink behaves the same.
	 */
	public void setFormFilter(String formID, Criteria filter) {
		if (formResultSetProperties.containsKey(formID)) {
			formResultSetProperties.get(formID).setFilter(filter);
		}
	}

	/**
	 * Monta os dados do formulario a partir dos parametros da requisicao.
	 */
	private WFRFormData checkFields(List<WFRComponent> components, boolean addEmpty, HttpServletRequest req,
			WFRForm form, WFRResultSet rs, boolean validate, boolean changed, PrintWriter out) throws Exception {
		// Builds WFRFormData from request parameters for each field of each component. Later
		// components skip fields already in msg, so the first component bound to a field wins.
		// Restricted components are skipped for users without root or manager rights, and image
		// fields take their pending bytes from newData. An empty required field raises
		// ERROR_REQUIRED_FIELD when validate is true.
		WFRFormData msg = new WFRFormData(rs, req, form, this, out);
		// A request flag makes empty values take a substitute text below.
		boolean emptyAsDefault = req.getParameter(a.a("")) != null && req.getParameter(a.a("")).equals("");
		for (int i = 0; i < components.size(); i++) {
			WFRComponent fr = components.get(i);
			String[] fields = fr.getFields();
			for (int j = 0,n = fields.length; j < n; j++) {
				String field = fields[j];
				if (!msg.contains(field)) {
					if (fr.getType() != HTMLElement.IMAGE) {
						if (!(rs.getObject(field) instanceof Criteria.AutoincValue)) {
							if ((!fr.onlyRootManager() || user.isRootManager())
									&& (!fr.onlyManager() || user.isManagerOf(sys.getRealCode()))) {
								String value = "";
								try {
									// The parameter name is a prefix plus the component code. A
									// multi-field component sends one composite value, from which
									// this field's part is extracted.
									value = Functions.fromISOtoBASE(req.getParameter(a.a("") + fr.getCode())).trim();
									if (fr.isMultipleField()) {
										value = Functions.extractCompositeValue(value).get(field);
									}
									if (a.a("").equalsIgnoreCase(value)) {
										value = "";
									}
								} catch (Exception e) {
									// missing or malformed parameter: keep empty value
								}
								if (emptyAsDefault && value.length() == 0) {
									value = a.a("");
								}
								if (validate && fr.isRequired() && value.length() == 0) {
									sendError(ExceptionMessage.ERROR_REQUIRED_FIELD, null, field);
								}
								if (!value.equals(a.a(""))) {
									// Crypt components store an MD5 string. For one specific
									// field, a value from a column of rs is prefixed before
									// hashing.
									if (fr.isCrypt()) {
										if (field.equalsIgnoreCase(a.a(""))) {
											value = rs.getString(a.a("")) + value;
										}
										value = Functions.MD5AsString(value);
									}
									Object data = null;
									// A value equal to this marker keeps the row's current value
									// instead of converting the text.
									if (value.equals(a.a(""))) {
										data = rs.getObject(field);
									} else {
										data = fr.getDataField(field).getDataType().getUpdateObjectValue(value);
									}
									// With addEmpty false, empty values are not added, so
									// getUpdateSQL and getInsertSQL never see them.
									if (addEmpty) {
										msg.add(field, data, fr, changed);
									} else if (value.length() > 0) {
										msg.add(field, data, fr, changed);
									}
								}
							}
						} else {
							// An AutoincValue already in rs is copied unchanged, without a request
							// lookup or permission check.
							msg.add(field, rs.getObject(field), fr, changed);
						}
					} else {
						String digitalField = fr.getProperty(ComponentProperty.CAMPO_COD_IMP_DIGITAL).trim();
						String key = field + a.a("") + fr.getForm().getCode();
						if (getNewData().existsBytes(key)) {
							Object data = getNewData().getObject(key);
							msg.add(field, data, fr, changed);
							if (digitalField.length() > 0) {
								msg.add(digitalField, rs.getObject(digitalField), fr, changed);
							}
						}
						// Both stores are cleared for image fields even when nothing was pending.
						getOriginalData().rollBack(key);
						getNewData().removeBytes(key);
					}
				}
			}
		}
		return msg;
	}

	public Criteria parseFilter(ResultSet rs, String sql, HttpServletRequest req, boolean validate) throws Exception {
		return new Criteria(sql, rs, this, req, validate);
	}

	public ResultSet search(ResultSet rs, Object sql, Criteria link, String operator, boolean grouped,
			Criteria filter, DBConnection conn) throws Exception {
		return search(rs, sql, link, operator, grouped, filter, 0, conn);
	}

	/**
	 * Stores htmlInterface and uses the system's default new connection.
	 */
	public WFRData(WFRSystem sys, HTMLInterface htmlInterface) throws Exception {
		super();

		this.formResultSetProperties = new TreeMap();
		this.resultSetPropertiesByResultSet = new HashMap();
		this.objectResultSetProperties = new TreeMap();

		this.originalData = new BinaryData();
		this.newData = new BinaryData();
		this.databaseIsCaseSensitive = false;
		this.dataConnection = "";

		this.sys = sys;
		this.htmlInterface = htmlInterface;
		this.databaseIsCaseSensitive = sys.getConfig(a.a("")).trim().equals("");
		this.db = sys.getNewDBConnection();
		this.cache = new HashMap();
		this.db.createSubconnections(sys);
	}

	/**
	 * Opens the connection with explicit login, password and data connection, passing this object,
	 * and keeps the data connection name.
	 */
	public WFRData(WFRSystem sys, HTMLInterface htmlInterface, String login, String password,
			String dataConnection) throws Exception {
		super();

		this.formResultSetProperties = new TreeMap();
		this.resultSetPropertiesByResultSet = new HashMap();
		this.objectResultSetProperties = new TreeMap();

		this.originalData = new BinaryData();
		this.newData = new BinaryData();
		this.databaseIsCaseSensitive = false;
		this.dataConnection = "";

		this.sys = sys;
		this.htmlInterface = htmlInterface;
		this.databaseIsCaseSensitive = sys.getConfig(a.a("")).trim().equals("");
		this.dataConnection = dataConnection;
		this.db = sys.getNewDBConnection(login, password, dataConnection, this);
		this.cache = new HashMap();
		this.db.createSubconnections(sys);
	}

	/**
	 * Checks delete permission, discards pending row updates, snapshots the current row into msg
	 * and runs the delete trigger. Key values are bound with their SQL types from metadata. The
	 * statement runs only for a non-cached result set when both the trigger and the rule allow it,
	 * after the version check. commit is issued only when commit is true.
	 */
	public WFRFormData doDelete(WFRForm form, WFRResultSet rs, HttpServletRequest req, PrintWriter out,
			boolean commit, boolean developmentMode) throws Exception {
		checkActionPermission(sys.getSecurityProperties().formValidateNavigatorAction(),
				getFormPermission(form).getDelete() && form.getIMGDelete());
		DBConnection conn = rs.getConnection();
		// Cancelling row updates first means the key values read below come from the row, not from
		// unsaved edits.
		rs.cancelRowUpdates();
		WFRFormData msg = checkRsFields(form, rs, req, out);
		msg.setDevelopmentMode(developmentMode);
		boolean executetrigger = true;
		boolean isCached = ((CachedResultSet) rs).isCached();
		msg.setCached(isCached);
		executetrigger = msg.executeTrigger(CANCELPOST);
		StringBuilder sql_statement = new StringBuilder(a.a("") + form.getTable() + a.a(""));
		List primary_keys = form.getPrimaryKeys();
		List params = new ArrayList();
		for (int i = 0; i < primary_keys.size(); i++) {
			if (i != 0) {
				sql_statement.append(a.a(""));
			}
			String key = ((WFRMetaData) primary_keys.get(i)).toString();
			Object value = rs.getObject(key);
			int type = rs.getMetaData().getColumnType(rs.findColumn(key));
			sql_statement.append(primary_keys.get(i) + a.a(""));
			params.add(new Data(value, type));
		}
		PreparedStatement ps = null;
		try {
			if (executetrigger && !isCached) {
				StringBuffer log = new StringBuffer();
				log.append(sql_statement);
				Variant rc = null;
				if ((rc = msg.executeRule(CANCELPOST)) != null) {
					if ("".equals(rc.toString())) {
						executetrigger = false;
					}
				}
				if (executetrigger) {
					ps = conn.getConnection().prepareStatement(sql_statement.toString());
					Functions.setParams(ps, params, log);
					logger.info("", sys.getCode(), a.a(""), log.toString());
					checkCompetition(form, conn, msg);
					conn.execStatement(ps);
					if (commit) {
						conn.getConnection().commit();
					}
				}
			}
		} catch (Exception e) {
			logger.error("", sys.getCode(), e);
			checkException(form, e, ExceptionMessage.LABEL_DELETE, conn);
			return msg;
		} finally {
			DBConnection.close(ps);
		}
		return msg;
	}

	/**
	 * Unregistered result sets count as browsing, unlike in isInInsert and isInEdit.
	 */
	public boolean isBrowse(ResultSet rs) {
		if (resultSetPropertiesByResultSet.containsKey(rs)) {
			return resultSetPropertiesByResultSet.get(rs).getMode() == BROWSE_MODE;
		}
		return true;
	}

	public BinaryData getNewData() {
		return newData;
	}

	public static String getTable(ResultSet rs, String field) throws Exception {
		return rs.getMetaData().getTableName(rs.findColumn(field));
	}

	public ResultSet doMasterDetail(ResultSet masterResultSet, Object sql, Criteria filter, boolean debug)
			throws Exception {
		return search(masterResultSet, sql, filter, "AND", debug, null, 0, db);
	}

	/**
	 * Registers the result set without moving its cursor, unlike setObjectResultSet.
	 */
	public void setFormResultSet(String formID, ResultSet rs) throws Exception {
		createFormResultSetProperties(formID, rs);
	}

	/**
	 * Extrai os nomes dos parametros (":nome") do SQL, ignorando os que estao entre aspas.
	 */
	public static List<String> getParams(String sql) {
		// Scans sql with text appended to the end, tracking single quotes. A colon outside quotes
		// starts a name, which ends at the first character from the delimiter set and is then
		// added to the list. A colon inside quotes is ignored, and a name still being collected at
		// the end is also added.
		sql = sql + a.a("");
		a.a("");
		List<String> params = new ArrayList<String>();
		boolean inQuotes = false;
		boolean inParam = false;
		String param = "";
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (inParam) {
				if (a.a("").indexOf(c) >= 0) {
					inParam = false;
					params.add(param);
					param = "";
				} else {
					param = param + c;
				}
			}
			if (c == '\'') {
				inQuotes = !inQuotes;
			}
			if (!inQuotes && c == ':') {
				param = "";
				inParam = true;
			}
		}
		if (param.length() > 0) {
			params.add(param);
		}
		return params;
	}

	/**
	 * BIT and BOOLEAN both count as boolean.
	 */
	public static boolean isBoolean(ResultSet rs, String field) throws Exception {
		int type = rs.getMetaData().getColumnType(rs.findColumn(field));
		return type == Types.BIT || type == Types.BOOLEAN;
	}

	/**
	 * Executa a busca aplicando os criterios de ligacao (link) e de filtro ao SQL.
	 *
	 * @param rs
	 * @param sql
	 * @param link
	 * @param operator
	 * @param debug
	 * @param filter
	 * @param mode
	 * @param conn
	 * @param req
	 * @return
	 */
	public ResultSet search(ResultSet rs, Object sql, Criteria link, String operator, boolean debug, Criteria filter,
			int mode, DBConnection conn, HttpServletRequest req) throws Exception {
		// A String sql is first wrapped in PreparedSQL, built with rs when rs is given. Bind
		// values start with the PreparedSQL values, followed by those doOperator adds for each
		// link item (joined by operator) and each filter item (joined by AND), in iteration order.
		// The parameter named debug is passed to doOperator as its grouped flag, so when it is
		// true the criteria values are column names read from rs.
		if (sql instanceof String) {
			if (rs != null) {
				sql = new PreparedSQL(parseSystemParams(sql.toString()), this, rs, req);
			} else {
				sql = new PreparedSQL(parseSystemParams(sql.toString()), this, req);
			}
		}
		// parseSystemParams runs again on the text form, so placeholders are expanded even when a
		// PreparedSQL was passed in.
		String sql1 = parseSystemParams(sql.toString());
		String sql_where = "";

		List params = null;
		if (sql instanceof PreparedSQL) {
			params = new ArrayList(((PreparedSQL) sql).getValues());
		} else {
			params = new ArrayList();
		}

		if (link != null && link.size() > 0) {
			for (Iterator itLink = link.getKeys(); itLink.hasNext();) {
				String key = (String) itLink.next();
				sql_where = this.doOperator(rs, sql_where, key, link.getItem(key), operator, debug, params, conn, req);
			}
		}
		if (filter != null && filter.size() > 0) {
			for (Iterator itFilter = filter.getKeys(); itFilter.hasNext();) {
				String key = (String) itFilter.next();
				sql_where = this.doOperator(rs, sql_where, key, filter.getItem(key), "AND", debug, params, conn,
						req);
			}
		}

		// The where text is merged into sql1 the same way addSQLCondition merges a condition: at a
		// marker when one is present, else before the tail found by the pattern.
		if (sql_where.length() > 1) {
			sql_where += a.a("");
			if (sql1.indexOf(a.a("")) >= 0) {
				sql1 = sql1.replaceAll(a.a(""), a.a("") + sql_where + a.a(""));
				sql1 = sql1.replaceAll(a.a(""), a.a("") + sql_where + a.a(""));
				sql1 = sql1.replaceAll(a.a(""), a.a(""));
			}
			else {
				String final_sql = "";
				Pattern p = Pattern.compile(a.a(""));
				Matcher m = p.matcher(sql1.toUpperCase());
				if (m.find()) {
					final_sql = sql1.substring(m.start());
					sql1 = sql1.substring(0, m.start());
				}
				if (final_sql.length() == 0) {
					final_sql = a.a("");
				}

				sql1 += a.a("") + a.a("") + sql_where + a.a("") + a.a("") + final_sql;
			}
		}

		// Trata o is empty
		if (link != null && link.isEmptyData()) {
			// An isEmptyData link adds a fixed condition through addSQLCondition.
			sql1 = this.addSQLCondition(sql1, a.a(""));
		}

		ResultSet find_result = null;
		try {
			// Se o modo eh browser, jah abre
			if (mode == 0) {
				// Mode 0 moves to the first row; any other mode returns the unpositioned result of
				// getResultSet.
				find_result = conn.getResultSet2(sql1, params);
				find_result.next();
			} else {
				find_result = conn.getResultSet(sql1, params);
			}
			return find_result;
		} catch (Exception e) {
			// The log lists the SQL and each parameter with its zero-based index before the
			// exception is rethrown.
			StringBuffer log = new StringBuffer();
			log.append(sql1);
			for (int i = 0,t=params.size(); i < t; i++) {
				if (params.get(i) != null) {
					log.append(i + a.a("") + params.get(i).toString());
				} else {
					log.append(i + a.a(""));
				}
			}
			logger.info("", sys.getCode(), a.a(""), log.toString());
			logger.info("", sys.getCode(), a.a(""), e);
			throw e;
		}
	}

	public static int getIntDataType(ResultSet rs, String field) throws Exception {
		return rs.getMetaData().getColumnType(rs.findColumn(field));
	}

	/**
	 * Main connection of this object.
	 */
	public DBConnection connection() {
		return this.db;
	}

	/**
	 * Lists each changed, non-autoincrement item as an assignment, then adds a condition per
	 * primary key. Each key value is r1's old value when one exists, so a changed key still finds
	 * the stored row. That value is appended to msg as an extra item under a suffixed name, with
	 * an empty string for null, for msg.setParams to bind. Returns an empty string when no field
	 * changed, and doUpdate then runs no statement.
	 */
	private String getUpdateSQL(WFRForm form, WFRResultSet r1, WFRFormData msg) throws Exception {

		String sql_statement = a.a("") + form.getTable() + a.a("");
		List components = msg.getItems();
		boolean hasFields = false;
		for (int i = 0,t=components.size(); i < t; i++) {
			WFRFormData.FormFieldItem field2 = (WFRFormData.FormFieldItem) components.get(i);
			if (field2.autoinc) {
				continue;
			}

			if (field2.changed) {
				if (hasFields) {
					sql_statement += a.a("");
				}
				sql_statement += field2.field + a.a("");
				hasFields = true;
			}
		}
		sql_statement += a.a("");

		try {
			List primary_keys = form.getPrimaryKeys();
			for (int i = 0; i < primary_keys.size(); i++) {
				if (i != 0) {
					sql_statement += a.a("");
				}
				Object keyValue = null;
				if (r1.hasOldValue(((WFRMetaData) primary_keys.get(i)).toString())) {
					keyValue = r1.getOldObject(((WFRMetaData) primary_keys.get(i)).toString());
				} else {
					keyValue = r1.getObject(((WFRMetaData) primary_keys.get(i)).toString());
				}
				sql_statement += primary_keys.get(i) + a.a("");
				if (keyValue == null) {
					msg.add(((WFRMetaData) primary_keys.get(i)).toString() + a.a(""), "", null, false);
				} else {
					msg.add(((WFRMetaData) primary_keys.get(i)).toString() + a.a(""), keyValue, null, false);
				}
			}
		} catch (Exception e) {
			// A failure reading keys goes through sendError, which always throws.
			logger.error("", sys.getCode(), e);
			sendError(ExceptionMessage.ERROR_RECORD_UPDATE_FAILED, e, e.getMessage());
		}
		if (!hasFields) {
			return "";
		}

		return sql_statement;
	}

	/**
	 * Rethrows e when its resource-resolved message is a pipe user error message; otherwise throws
	 * a new WFRException with code and args. It never returns normally.
	 */
	public void sendError(ExceptionMessage code, Exception e, Object... args) throws Exception {
		if (Functions.isPipeUserErrorMessage(Functions.getExceptionMessage(e, sys.getResources()))) {
			throw e;
		} else {
			throw new WFRException(code, args);
		}

	}

	/**
	 * Keeps dataConnection and opens the connection for it, passing this object.
	 */
	public WFRData(WFRSystem sys, HTMLInterface htmlInterface, String dataConnection) throws Exception {
		super();

		this.formResultSetProperties = new TreeMap();
		this.resultSetPropertiesByResultSet = new HashMap();
		this.objectResultSetProperties = new TreeMap();

		this.originalData = new BinaryData();
		this.newData = new BinaryData();
		this.databaseIsCaseSensitive = false;
		this.dataConnection = "";

		this.sys = sys;
		this.htmlInterface = htmlInterface;
		this.dataConnection = dataConnection;

		this.databaseIsCaseSensitive = sys.getConfig(a.a("")).trim().equals("");
		this.db = sys.getNewDBConnection(dataConnection, this);
		this.cache = new HashMap();
		this.db.createSubconnections(sys);
	}

	/**
	 * allowed is enforced only when enabled is true, so with validation off every action passes.
	 */
	public void checkActionPermission(boolean enabled, boolean allowed) throws WFRException {
		if (enabled && !allowed) {
			throw new WFRException(ExceptionMessage.ERROR_DENIED_ACTION_PERMISSION);
		}
	}

	/**
	 * Efetua inclusao de registros no ResultSet.
	 *
	 * @param form
	 * @param rs
	 * @param req
	 * @param out
	 * @param developmentMode
	 * @param include
	 */
	public WFRFormData doInclude(WFRForm form, WFRResultSet rs, HttpServletRequest req, PrintWriter out,
			boolean developmentMode, boolean include) throws Exception {
		// Checks include permission, collects request values with changed set to !include, runs
		// the insert trigger and pushes values into rs before going further. Without cache, a rule
		// may veto; otherwise the insert runs, and any generated autoincrement value is written
		// back into msg and rs. With cache, the insert text is stored in msg, handed to the cached
		// result set, and refresh mode 3 is set. Exceptions go through checkException, which
		// always throws.
		checkActionPermission(sys.getSecurityProperties().formValidateNavigatorAction(),
				getFormPermission(form).getInclude() && form.getIMGInclude());
		DBConnection conn = rs.getConnection();
		WFRFormData msg;
		// changed is false when include is true, the path doUpdate takes for cached result sets.
		msg = checkFields(sortVisibleComponents(form.getMainComponents()), true, req, form, rs, true, !(include), out);

		msg.setDevelopmentMode(developmentMode);

		boolean usarCache = ((CachedResultSet) rs).doCache();
		msg.setCached(usarCache);

		boolean executetrigger = true;
		try {
			executetrigger = msg.executeTrigger(CANCELPOST);
			// Values reach rs before the SQL runs, and again after the autoincrement value is
			// known.
			msg.updateResultSet();
			String sql = "";
			if (executetrigger) {

				if (!usarCache) {
					StringBuffer log = new StringBuffer();
					// Indica que nao executou o rules
					Variant rc = null;
					if ((rc = msg.executeRule(CANCELPOST)) != null) {
						if ("".equals(rc.toString())) {
							executetrigger = false;
						}
					}

					if (executetrigger) {
						sql = this.getInsertSQL(form, rs, msg);
						log.append(sql);
						// execInsertStatement receives the table and the autoincrement field name,
						// or null when there is none; a non-null return is the generated value.
						Object autoinc = conn.execInsertStatement(sql, //
								form.getTable(), msg.getAutoincField() != null ? msg.getAutoincField().field : null,
								msg, log);
						if (autoinc != null) {
							msg.changeValue(msg.getAutoincField().field, autoinc);
							rs.updateObject(msg.getAutoincField().field, autoinc);
						}
						msg.updateResultSet();
						if (form.redoAccess()) {
							this.sys.redoAccess(connection());
						}
					}
				}

				else {

					sql = this.getInsertSQL(form, rs, msg);
					msg.setSQL(sql);

					// A row coming from doUpdate goes through updateSQLInsert; other cached rows
					// go through cacheInsert.
					if (include) {
						((CachedResultSet) rs).updateSQLInsert(msg);
					} else {
						((CachedResultSet) rs).cacheInsert(msg);
					}

					this.getResultSetProperties(rs).setRefreshMode(3);

				}

			}

			String storedProcedureParams = req.getParameter(a.a(""));
			if (storedProcedureParams != null && storedProcedureParams.length() > 0) {
				this.exeStoredProcedureParams(form, storedProcedureParams,
						Functions.fromISOtoBASE(req.getParameter(a.a(""))), false, req);
			}

		} catch (Exception e) {
			logger.error("", sys.getCode(), e);
			checkException(form, e, ExceptionMessage.LABEL_INCLUDE, conn);
		}

		return msg;
	}

	/**
	 * @param type
	 * @return
	 */
	public static boolean isSQLDate(int type) {
		// TIMESTAMP counts as a date; TIME does not.
		if (type != Types.DATE && type != Types.TIMESTAMP) {
			return false;
		}
		return true;
	}

	/**
	 * Escreve um Stream dentro de ResultSet.
	 *
	 * @param field
	 * @param file
	 * @param form
	 * @param rs
	 */
	public void writeFileToStream(String field, File file, WFRForm form, ResultSet rs) throws Exception {
		// Same capture-once rule as writeBytesToStream, with the pending value taken from file.
		String key = field + a.a("") + form.getCode();
		if (!getOriginalData().existsBytes(key)) {
			getOriginalData().setBytesFromResultSet(key, rs, field);
		}
		getNewData().setBytes(key, file, rs, field);
		getNewData().updateResultSet(key, rs, field);
	}

	/**
	 * Executa o SQL, com os parametros do sistema substituidos, e retorna o ResultSet.
	 *
	 * @param sql
	 * @param rs
	 * @param req
	 * @return
	 */
	public ResultSet parseParamsRs(String sql, ResultSet rs, HttpServletRequest req) throws Exception {

		// Runs on the main connection rather than a form's connection, and the result is not
		// registered.
		return this.connection().getResultSet(new PreparedSQL(parseSystemParams(sql), this, rs, req));
	}

	/**
	 * Conditions of length 0 or 1 leave sql unchanged; longer ones are merged the same way as in
	 * addCondition.
	 */
	public String addSQLCondition(String sql, String condition) {

		if (condition.length() > 1) {
			if (sql.indexOf(a.a("")) >= 0) {
				sql = sql.replaceAll(a.a(""), a.a("") + condition + a.a(""));
				sql = sql.replaceAll(a.a(""), a.a("") + condition + a.a(""));
				sql = sql.replaceAll(a.a(""), a.a(""));
			} else {
				String final_sql = "";
				Pattern p = Pattern.compile(a.a(""));
				Matcher m = p.matcher(sql.toUpperCase());
				if (m.find()) {
					final_sql = sql.substring(m.start());
					sql = sql.substring(0, m.start());
				}
				if (final_sql.length() == 0) {
					final_sql = a.a("");
				}

				sql += a.a("") + a.a("") + condition + a.a("") + a.a("") + final_sql;
			}
		}
		return sql;

	}

	/**
	 * Closes and drops only the form's own entry. Component result sets, the cache and detail
	 * forms are left alone, unlike in closeFormResultSet.
	 */
	public void justCloseFormResultSet(String formCode) throws Exception {

		ResultSetProperties properties;
		if ((properties = formResultSetProperties.get(formCode)) != null) {

			formResultSetProperties.remove(formCode);
			properties.close();

		}
	}

	/**
	 * Opens the connection for dataConnection at aliasLocation. The name itself is not stored, so
	 * getDataConnection returns an empty string.
	 */
	public WFRData(WFRSystem sys, HTMLInterface htmlInterface, String dataConnection, String aliasLocation)
			throws Exception {
		super();

		this.formResultSetProperties = new TreeMap();
		this.resultSetPropertiesByResultSet = new HashMap();
		this.objectResultSetProperties = new TreeMap();

		this.originalData = new BinaryData();
		this.newData = new BinaryData();
		this.databaseIsCaseSensitive = false;
		this.dataConnection = "";

		this.sys = sys;
		this.htmlInterface = htmlInterface;
		this.databaseIsCaseSensitive = sys.getConfig(a.a("")).trim().equals("");
		this.db = sys.getNewDBConnection(dataConnection, aliasLocation);
		this.cache = new HashMap();
		this.db.createSubconnections(sys);
	}

	/**
	 * @param type
	 * @return
	 */
	public static boolean isSQLNumber(int type) {
		// Nine integer and decimal JDBC types count; BIT is not treated as numeric here.
		if (type != Types.BIGINT && type != Types.INTEGER && type != Types.NUMERIC && type != Types.TINYINT
				&& type != Types.REAL && type != Types.DECIMAL && type != Types.FLOAT && type != Types.DOUBLE
				&& type != Types.SMALLINT) {
			return false;
		}
		return true;
	}

	public void setFormLink(String formID, Criteria link) {
		if (formResultSetProperties.containsKey(formID)) {
			formResultSetProperties.get(formID).setLink(link);
		}
	}

	/**
	 * Sort components to put visible in the first order.
	 *
	 * @param components
	 * @return
	 */
	private List<WFRComponent> sortVisibleComponents(List<WFRComponent> components) {
		// Stable partition: visible components first, then hidden ones, each group keeping its
		// original order. Because checkFields keeps the first component for a field, a visible
		// component wins over a hidden one bound to the same field.
		List<WFRComponent> visibleFalse = new ArrayList<WFRComponent>();
		List<WFRComponent> visibleTrue = new ArrayList<WFRComponent>();
		WFRComponent fr;
		for (Iterator iter = components.iterator(); iter.hasNext();) {
			fr = (WFRComponent) iter.next();
			if (fr.isVisible()) {
				visibleTrue.add(fr);
			} else {
				visibleFalse.add(fr);
			}
		}
		List<WFRComponent> result = new ArrayList<WFRComponent>(components.size());
		result.addAll(visibleTrue);
		result.addAll(visibleFalse);
		return result;
	}
}
