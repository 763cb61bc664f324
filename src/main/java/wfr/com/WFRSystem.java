/*
 * Loads one application system and then serves it. Creating it reads the definition file, opens a
 * database connection, merges the advanced properties, and builds the data dictionary, rules,
 * forms, menus and access data. It then checks the license passport. After that it handles logons,
 * form and report lookups, system constants and new database connections. create(file, forms)
 * drives the load in a fixed order and calls abstract hooks that subclasses implement (properties,
 * data types, dictionary, form list, menus, single form loads). The forms/formsByGuid maps, the
 * per-connection access map and advancedProperties are shared by all later calls, and close()
 * releases the pools and stops the flow job.
 */
package wfr.com;

import com.oreilly.servlet.Base64Decoder;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

import wfr.database.DBMetadata;
import wfr.exceptions.WFRCompileException;
import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.rules.WebServiceExporter;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLForm;
import wfr.sys.HTMLInterface.HTMLInterface;

public abstract class WFRSystem implements java.io.Serializable, wfr.com.ComponentInterface {
	protected static final String ENTERPRISE = "";
	protected static final String STANDARD = "";
	protected static final String PROFESSIONAL = "";
	protected static final String LEGACY = "";
	public static final String DEFAULT_USER = "";
	public static final String WEBRUN_TYPE = "";
	public static final String WEBRUN_VERSION = "";
	/**
	 * One-element list of published API versions; checkAPIVersion() requires the system's current
	 * API version to stay within it.
	 */
	public static final String[] API_VERSION = { StringDecoder.decode("") };

	public static final long REPORTS_MENU_SUPPORT = 1000600000000L;
	public static final long NEW_PERMISSIONS_SUPPPORT = 1000600000000L;
	private final static long serialVersionUID = -2139687594612026194L;
	public static final String DEFAULT_SYSTEM = "";

	/**
	 * An advanced property overrides the result whenever it is set to a non-empty value. Otherwise
	 * the system counts as legacy exactly when loadSystem could not validate the passport
	 * (freePassport false).
	 */
	public boolean isLegacy() {
		if (getAdvancedProperty(StringDecoder.decode("")).length() > 0) {
			return wfr.util.Functions.stringToBoolean(getAdvancedProperty(StringDecoder.decode("")));
		}
		return !freePassport;
	}

	public static boolean isEnterpriseType() {
		return WEBRUN_TYPE.equals(ENTERPRISE);
	}

	public static boolean isStandardType() {
		return WEBRUN_TYPE.equals(STANDARD);
	}

	public static boolean isProfessionalType() {
		return WEBRUN_TYPE.equals(PROFESSIONAL);
	}

	public boolean isClosed() {
		return closed;
	}

	/**
	 * Passing accessDB false lets the two-argument factory first look for a compiled handler class
	 * before falling back to a generic system type.
	 */
	public static WFRSystem getInstance(wfr.com.WFREFile file) throws Exception {
		return getInstance(file, false);
	}

	/**
	 * Uses the data connection of the HTMLInterface stored on the current thread's request,
	 * creating that connection's access entry on demand. With no request, no interface or no data,
	 * or if anything throws (the error is only logged), it falls back to the default entry that
	 * create() registers.
	 */
	public WFRAccess getAccess() {
		String connection = StringDecoder.decode("");
		try {
			HttpServletRequest request = HTMLInterface.CURRENT_REQUEST.get();
			HTMLInterface htmlInterface = null;
			if ((request != null) && ((htmlInterface = (HTMLInterface) request.getAttribute(StringDecoder.decode("")))) != null) {
				if (htmlInterface.getData() != null) {
					wfr.sys.WFRData data = htmlInterface.getData();
					connection = data.getDataConnection();
					return getAccess(connection, data);
				}
			}
		} catch (Exception ex) {
			logger.error(ex);
		}
		return access.get(StringDecoder.decode(""));
	}

	public String getSQLInfoData() {
		return SQLInfoData;
	}

	/**
	 * When the passport is valid, an optional configured action names a rule whose boolean result
	 * decides serialVerify. The rule runs in its own transaction: committed on success, rolled
	 * back and rethrown as WFRRuleException on failure. Without a valid passport it falls back to
	 * the date-based checkSerial(db).
	 */
	private void checkSerial(wfr.sys.WFRData data, PrintWriter out, HttpServletRequest request, boolean development, HTMLInterface htmlInterface) throws Exception {
		if (freePassport) {
			List<WFRAction> actions = getActions(StringDecoder.decode(""));
			// Reset to true first, so with no configured action the check passes. serialVerify is
			// a public instance field, so each logon overwrites it.
			serialVerify = true;
			if ((actions != null) && !actions.isEmpty()) {
				WFRAction action = actions.get(0);

				String ruleCode = action.getParam(StringDecoder.decode(""));
				try {
					WFRRuleClient client = new WFRRuleClient(this, data, out, request);
					wfr.sys.WFRFormData formData = new wfr.sys.WFRFormData();

					WFRRule rule = ruleManager.getRuleClass(ruleCode, client, data.connection(), formData, development);
					data.connection().startTransactionIfNecessary();
					Variant var = rule.execute();
					serialVerify = var.getBoolean();
					data.connection().commitTransaction();
				} catch (Exception e) {
					logger.error("", code, StringDecoder.decode("") + ruleCode + StringDecoder.decode(""), e);
					// A failing rollback is only logged, so the exception the caller sees is the
					// one about the rule itself.
					try {
						if (data != null) {
							data.connection().rollbackTransaction();
						}
					} catch (Exception ignore) {
						logger.error("", code, StringDecoder.decode("") + ruleCode + StringDecoder.decode(""), ignore);
					}
					throw new wfr.exceptions.WFRRuleException(wfr.exceptions.ExceptionMessage.ERROR_RULE_EXECUTION_ON_SERIAL_CHECK, ruleCode);
				}
			}

			// A failed verification stops the logon only when a serial form exists. The form-open
			// command is written to out before the exception, so the page can show the serial
			// form. With no serial form the logon continues.
			if (!serialVerify) {
				if (serialForm != null) {
					HTMLForm form = new HTMLForm(htmlInterface, this, serialForm.getCodeStr(), data, out, true, true, request);
					out.println("");
					out.println(form.getFormOpenCommand());
					out.println("");
					throw new wfr.exceptions.WFRException(wfr.exceptions.ExceptionMessage.INFO_SYSTEM_SERIAL_DEFINITION_TRY, getCode());
				}
			}
		} else {
			checkSerial(data.connection());
		}
	}

	/**
	 * Both the code and the guid are removed before being added again, so a form marked twice
	 * keeps one entry per key. The method is synchronized on the system because external lists are
	 * changed after load.
	 */
	public synchronized void setFormAsExternal(WFRForm form) {
		externalForms.remove(form.getCodeStr());
		externalForms.remove(form.getGuid());
		externalForms.add(form.getCodeStr());
		externalForms.add(form.getGuid());
	}

	public String getCode() {
		return code;
	}

	protected void create(wfr.com.WFREFile file) throws Exception {
		create(file, true);
	}

	/**
	 * Lookup order is numeric code, then guid, then the subclass's loadForm on the given
	 * connection; the loaded form is returned as is.
	 */
	public WFRForm getForm(String key, wfr.database.DBConnection connection) throws Exception {
		WFRForm form = null;

		if ((form = forms.get(key)) == null && (form = formsByGuid.get(key)) == null) {
			form = loadForm(connection, key);
		}
		return form;
	}

	/**
	 * Writes the serial for realCode and the entity name through two statements on a fresh
	 * connection. Only then does it cache them in entityName and check, which checkSerial(db)
	 * later reads. On failure the connection is closed before the exception is rethrown.
	 */
	public void setSerial(String key, String serial) throws Exception {
		wfr.database.DBConnection connection = db.getNewDBConnection();
		try {
			WFRSerial register = new WFRSerial();
			register.setNomeEntidade(key);
			register.setCodigoSistema(realCode);
			register.setChaveSerial(serial);

			connection.executeQuery(StringDecoder.decode("") + serial + StringDecoder.decode("") + realCode + StringDecoder.decode(""));
			connection.executeQuery(StringDecoder.decode("") + entityTable + StringDecoder.decode("") + entityField + StringDecoder.decode("") + key + StringDecoder.decode(""));
			this.entityName = key;
			this.check = serial;
		} catch (Exception e) {
			connection.closeConnection();
			throw e;
		}
	}

	public abstract void reloadForm(String code, wfr.database.DBConnection connection) throws Exception;

	/**
	 * Keys the form by String.valueOf(getCode()). Unlike addForm(WFRForm), it overwrites an
	 * existing entry and does not touch formsByGuid.
	 */
	public void addForm(WFRForm form, WFRMenuItem formItem) {
		forms.put(String.valueOf(form.getCode()), form);
	}

	public wfr.util.ApplicationResources getApplicationResources() {
		return applicationResources;
	}

	public wfr.rules.WFRRuleJSSystemManager getJSManager() {
		return jsManager;
	}

	public Map<String, WFRDataType> getAllDataTypes() {
		return dataTypes;
	}

	/**
	 * The returned map is the live defaults map, keyed by the upper-cased table, a separator and
	 * the field, as built by loadDefaults.
	 */
	public Map<String, WFRField> getAllFields() {
		return defaults;
	}

	/**
	 * Trims the three inputs and turns a null code into empty; codes shorter than three characters
	 * throw ERROR_INVALID_VERSION. Each matching type branch builds the passport from MD5 hex
	 * pieces: three 5-character pieces plus a 5-character check piece over them, 20 characters in
	 * all. The result is that string reduced to a character sum by extractPassword. If the type
	 * matches no branch, the passport stays empty and the sum is 0.
	 */
	public static int passportCalculate(String type, String code, String description, String resume) throws wfr.exceptions.WFRException {

		if (code != null) {
			code = code.trim();
		}
		if (description != null) {
			description = description.trim();
		}
		if (resume != null) {
			resume = resume.trim();
		}
		if (code == null) {
			code = "";
		}

		String passport = "";

		if (code.length() >= 3) {
			int j = 0;
			String item = "";
			String expression = "";
			if (type.equals(ENTERPRISE)) {
				item = "";
				expression = "";
				// Only the first three characters of the code feed this branch; each contributes
				// the first five hex characters of its own MD5.
				for (int i = 0; i < 3; i++) {
					item = wfr.util.Functions.MD5AsString(String.valueOf(code.charAt(i)));
					expression += item.substring(0, 5);
				}
				expression += wfr.util.Functions.MD5AsString(expression).substring(0, 5);
				passport = expression;
			}

			if (type.equals(STANDARD)) {
				item = "";
				String key = wfr.util.Functions.MD5AsString(wfr.util.Functions.MD5AsString(code + description + type) + wfr.util.Functions.invert(resume));
				expression = "";
				// Hashes ever longer tails of the key: i = 1, 2, 3 takes the last 2, 4 and 6
				// characters.
				for (int i = 1; i < 4; i++) {
					item = wfr.util.Functions.MD5AsString(key.substring(key.length() - 2 * i));
					expression += item.substring(0, 5);
				}
				// The check piece mixes in the reversed code and the resume length times 1024. For
				// example, a 10-character resume adds the text "10240".
				expression += wfr.util.Functions.MD5AsString(expression + wfr.util.Functions.invert(code) + String.valueOf(resume.length() * 1024)).substring(0, 5);
				passport = expression;
			}

			if (type.equals(PROFESSIONAL)) {
				expression = "";
				item = "";
				for (int i = 0; i < 3; i++) {
					item = wfr.util.Functions.MD5AsString(String.valueOf(code.charAt(i)) + wfr.util.Functions.invert(description) + resume + String.valueOf(description.length() * 3142));
					// Each new piece is prepended, so the three pieces end up in reverse order of
					// i.
					expression = item.substring(0, 5) + expression;
				}
				item = wfr.util.Functions.MD5AsString(expression + wfr.util.Functions.MD5AsString(expression + wfr.util.Functions.invert(resume) + type)).substring(0, 5);
				expression = expression + item;
				passport = expression;
			}

			if (type.equals(LEGACY)) {
				expression = "";
				// The key is built from the reversed code, resume and description, hashed again
				// with the code and upper-cased before the loop reads from it.
				String finalKey = wfr.util.Functions.MD5AsString(wfr.util.Functions.invert(code));
				finalKey = finalKey + wfr.util.Functions.MD5AsString(wfr.util.Functions.invert(resume) + wfr.util.Functions.invert(description));
				finalKey = wfr.util.Functions.MD5AsString(finalKey + code).toUpperCase();
				for (int i = 0; i < 3; i++) {
					// j grows each round, so the three hashes use the key from offset 0, 1 and 2,
					// each followed by the code.
					item = wfr.util.Functions.MD5AsString(finalKey.substring(j) + code);
					expression += item.substring(0, 5);
					j++;
				}
				item = wfr.util.Functions.MD5AsString(expression).substring(0, 5);
				expression = expression + item;
				passport = expression;
			}

			return extractPassword(passport);
		} else {
			throw new wfr.exceptions.WFRException(wfr.exceptions.ExceptionMessage.ERROR_INVALID_VERSION, "");
		}
	}

	public boolean isReloadable() {
		return true;
	}

	/**
	 * Resolves the canonical path and delegates to the String overload, which does the parsing.
	 */
	protected void createXMLForms(java.io.File xmlFile, boolean external) throws Exception {
		createXMLForms(xmlFile.getCanonicalPath(), external);
	}

	public abstract void updateSubconection(Integer dbCod, String dbConection, wfr.com.WFREFile file, Boolean main) throws Exception;

	/**
	 * Reads a configuration entry scoped to this system's database type, which createConnection
	 * sets.
	 */
	public String getConfig(String key) {
		return config.get(database, key);
	}

	public void endReload() {
		this.reloading = false;
	}

	public abstract void reloadReport(String file) throws Exception;

	/**
	 * A missing key yields an empty string, which is why callers test length() > 0 before parsing
	 * a value.
	 */
	public String getAdvancedProperty(String property) {
		if (advancedProperties.containsKey(property)) {
			return advancedProperties.get(property);
		}
		return "";
	}

	/**
	 * True only when the first three characters equal a fixed marker; strings shorter than three
	 * characters never count. loadSystem strips exactly these three characters before decoding.
	 */
	private boolean isSignatured(String sql) {
		return (sql.length() < 3) ? false : sql.substring(0, 3).equals(StringDecoder.decode(""));
	}

	public abstract java.util.Map<String, java.util.List<WFRAction>> getAllActions();

	/**
	 * Turns the guid's hash into a non-negative code. One edge case: a hash of Integer.MIN_VALUE
	 * stays negative, because Math.abs overflows on it.
	 */
	public int getGuidCode(String guid) {
		return Math.abs(guid.hashCode());
	}

	public wfr.rules.FlowMethodsManager getFlowMethodsManager() {
		return flowMethodsManager;
	}

	/**
	 * Replaces the access entry of the current request's data connection, or of the default key
	 * when there is no request, with a new WFRAccess on the given connection. Unlike the private
	 * getAccess, it overwrites an existing entry and takes no lock.
	 */
	private void newAccess(wfr.database.DBConnection db) throws Exception {
		String connection = StringDecoder.decode("");
		wfr.sys.WFRData data = null;
		try {
			HttpServletRequest request = HTMLInterface.CURRENT_REQUEST.get();
			HTMLInterface htmlInterface = null;
			if ((request != null) && ((htmlInterface = (HTMLInterface) request.getAttribute(StringDecoder.decode("")))) != null) {
				if (htmlInterface.getData() != null) {
					data = htmlInterface.getData();
					connection = data.getDataConnection();
				}
			}
		} catch (Exception ex) {
			logger.error(ex);
		}
		access.put(connection, new WFRAccess(this, db));
	}

	/**
	 * Reports are keyed by the string of their database code; reportIsLoaded looks numeric codes
	 * up here.
	 */
	public void addReport(WFRMenuReport menuReport) throws Exception {
		reports.put(String.valueOf(menuReport.getDBCode()), menuReport);
	}

	/**
	 * The access is rebuilt before the skin, because the skin is built from getAccess() and would
	 * otherwise keep the old access.
	 */
	public void redoAccess(wfr.database.DBConnection db) throws Exception {
		logger.info("", code, StringDecoder.decode(""));
		newAccess(db);
		skin = new WFRSkin(this, getAccess());
	}

	/**
	 * Builds the session data, runs the serial check and then resolves the user in one of three
	 * ways: the default user, an authentication rule, or the password table. The user is then
	 * checked against group and network rules. On any exception the data is closed and the
	 * exception rethrown, so on success the caller owns the returned data. The statements and
	 * result sets are closed in the finally block either way.
	 */
	public wfr.sys.WFRData logon(String user, String password, String dataConnection, boolean md5, String sessionID, String remoteAddress, boolean development, PrintWriter out, HttpServletRequest request, HTMLInterface htmlInterface) throws Exception {
		wfr.sys.WFRData data = null;
		PreparedStatement getPassword = null;
		ResultSet rsPassword = null;
		PreparedStatement getGroup = null;
		ResultSet rsGroup = null;

		try {
			// With database authentication, a copy of the definition file carries the user's
			// credentials as connection parameters. The copy is saved in the temporary folder
			// under its in-memory MD5, so identical credentials reuse one file. md5 is turned off
			// here because the database checks the password itself.
			if (dbAuthentication) {
				data = new wfr.sys.WFRData(this, htmlInterface, user, password, dataConnection);
				md5 = false;
				WFREFile dbFile = new WFREFile(file.getLocalFile());
				dbFile.setParameter(config.get(database, StringDecoder.decode("")), user);
				dbFile.setParameter(config.get(database, StringDecoder.decode("")), password);
				File tempFile = new File(wfr.util.Functions.temporaryFolder() + java.io.File.separatorChar + StringDecoder.decode("") + java.io.File.separatorChar + dbFile.caculateMemoryMD5() + StringDecoder.decode(""));
				if (!tempFile.exists()) {
					dbFile.saveAs(tempFile);
				} else {
					dbFile = new WFREFile(tempFile);
				}
				data.setFile(dbFile);
			} else {
				data = new wfr.sys.WFRData(this, htmlInterface, dataConnection);
			}
			// The serial check runs before any credential check, so an expired or unverified
			// system refuses every logon, including the default user.
			this.checkSerial(data, out, request, development, htmlInterface);
			WFRAccessUser wau = null;
			boolean internalGroup = true;

			// The default user is chosen only when the authentication property has the given value
			// and the user and password both equal fixed values. This path skips every later group
			// and network check.
			if (getProperty(ComponentProperty.REQUER_AUTENTICACAO).equalsIgnoreCase(StringDecoder.decode("")) && user.equals(StringDecoder.decode("")) && password.equals(StringDecoder.decode(""))) {
				wau = WFRAccessUser.DEFAULT_USER;
			} else {
				// Logins containing a marked character are refused before any query or rule runs.
				if ((password.indexOf(StringDecoder.decode("")) != -1) || (user.indexOf(StringDecoder.decode("")) != -1)) {
					throw new wfr.exceptions.WFRUserNotLogged(wfr.exceptions.ExceptionMessage.ERROR_LOGON_INVALID_CHARACTERS);
				}

				if (user.length() == 0 || password.length() == 0) {
					throw new wfr.exceptions.WFRUserNotLogged(wfr.exceptions.ExceptionMessage.ERROR_EMPTY_USER_OR_PASSWORD, user, password);
				}
				java.util.List<WFRAction> actions;
				String ruleCode = null;
				// The rule result starts at -1, which the code below treats as access denied.
				// defaultAuthentication stays true until a rule class has actually been obtained.
				Variant newUser = new Variant(Integer.valueOf(-1));
				defaultAuthentication = true;
				WFRRule auth = null;
				if (((actions = getActions(StringDecoder.decode(""))) != null) && (actions.size() > 0)) {
					WFRAction action = actions.get(0);
					ruleCode = action.getParam(StringDecoder.decode(""));
				}
				// authenticationRuleChecked latches to true when a rule fails before its class
				// could be obtained, so later logons skip the rule and use the password table. A
				// compile error resets the latch and propagates.
				if (!authenticationRuleChecked && ruleCode != null) {
					try {
						WFRRuleClient client = new WFRRuleClient(this, data, out, request);
						wfr.sys.WFRFormData formData = new wfr.sys.WFRFormData();

						auth = ruleManager.getRuleClass(ruleCode, client, data.connection(), formData, development);
						defaultAuthentication = false;
						data.connection().startTransactionIfNecessary();
						newUser = auth.execute(VariantPool.get(user), VariantPool.get(password));
						data.connection().commitTransaction();
					} catch (WFRCompileException e) {
						logger.error("", code, StringDecoder.decode("") + ruleCode + StringDecoder.decode(""), e);
						try {
							if (data != null) {
								data.connection().rollbackTransaction();
							}
						} catch (Exception ignore) {
							logger.error("", code, StringDecoder.decode("") + ruleCode + StringDecoder.decode(""), ignore);
						}
						this.authenticationRuleChecked = false;
						throw e;
					} catch (Exception e) {
						logger.error("", code, StringDecoder.decode("") + ruleCode + StringDecoder.decode(""), e);
						try {
							if (data != null) {
								data.connection().rollbackTransaction();
							}
						} catch (Exception ignore) {
							logger.error("", code, StringDecoder.decode("") + ruleCode + StringDecoder.decode(""), ignore);
						}
						if (auth != null) {
							// A failure after the rule class exists is reported as a failed logon
							// rather than a fallback to the password table.
							throw new wfr.exceptions.WFRUserNotLogged(e);
						}
						this.authenticationRuleChecked = true;
					}
				}
				// a non-numeric result of the authentication rule is the login to use
				if (!wfr.util.Functions.isNumeric(newUser.getString())) {
					user = newUser.getString();
					md5 = false;
					this.defaultAuthentication = true;
				} else if (newUser.getLong() == 0) {
					this.defaultAuthentication = true;
				}
				if (!this.defaultAuthentication) {
					// Rule results: -1 denies, -9 marks a root user, and any other number becomes
					// the user code passed to getUser. For example, 42 gives user code 42 without
					// root.
					if (newUser.getLong() == -1) {
						throw new wfr.exceptions.WFRUserNotLogged(wfr.exceptions.ExceptionMessage.ERROR_SYSTEM_ACCESS_DENIED, user, password, this.getDescription());
					}
					boolean root = false;
					if (newUser.getLong() == -9) {
						root = true;
					}
					data.connection().setSession(this.getRealCode(), user, user, sessionID, remoteAddress);
					wau = this.getAccess(dataConnection, data).getUser(user, data.connection(), newUser.getLong().intValue(), 'N', -1, new java.sql.Date(new java.util.Date().getTime()), root);
				} else {
					// Looks up the login; no row means an invalid user or password, and the
					// message is the same whichever is wrong.
					getPassword = data.connection().getConnection().prepareStatement(StringDecoder.decode(""));
					getPassword.setString(1, user);
					rsPassword = getPassword.executeQuery();
					if (!rsPassword.next()) {
						throw new wfr.exceptions.WFRUserNotLogged(wfr.exceptions.ExceptionMessage.ERROR_INVALID_USER_OR_PASSWORD, user, password);
					}

					// With md5 on, the stored value of one column followed by the password must
					// hash to the value of another column. With md5 off, the password is not
					// compared here; that happens with database authentication or with a login
					// supplied by the rule.
					if (md5 && !wfr.util.Functions.MD5AsString(rsPassword.getString(StringDecoder.decode("")) + password).equals(rsPassword.getString(StringDecoder.decode("")))) {
						throw new wfr.exceptions.WFRUserNotLogged(wfr.exceptions.ExceptionMessage.ERROR_INVALID_USER_OR_PASSWORD, user, password);
					}

					data.connection().setSession(this.getRealCode(), user, user, sessionID, remoteAddress);

					wau = this.getAccess(dataConnection, data).getUser(user, data.connection());
					// Users who are not managers need a group row for this system, and that row
					// must pass the column test below. Managers skip this query and keep
					// internalGroup true.
					if (!wau.isManagerOf(this.getCode())) {
						getGroup = data.connection().getConnection().prepareStatement(StringDecoder.decode(""));
						getGroup.setInt(1, rsPassword.getInt(StringDecoder.decode("")));
						getGroup.setString(2, this.getRealCode());
						rsGroup = getGroup.executeQuery();
						if (!rsGroup.next()) {
							throw new wfr.exceptions.WFRUserNotLogged(wfr.exceptions.ExceptionMessage.ERROR_SYSTEM_ACCESS_DENIED, user, password, this.getDescription());
						}

						if (!rsGroup.getString(StringDecoder.decode("")).equals("")) {
							throw new wfr.exceptions.WFRUserNotLogged(wfr.exceptions.ExceptionMessage.ERROR_SYSTEM_ACCESS_DENIED, user, password, this.getDescription());
						}
						// Records the group's internal flag, which is combined with the address
						// classification further down.
						internalGroup = rsGroup.getString(StringDecoder.decode("")).equals("");
					}
				}

				boolean internalAccess = true;
				java.util.List<String> externalNetworks = wfr.util.WFRConfig.config().getList(StringDecoder.decode(""), StringDecoder.decode(""));

				for (int i = 0; i < externalNetworks.size(); i++) {
					// Patterns are compiled on each logon, and matches() must cover the whole
					// address, not just a part of it.
					java.util.regex.Pattern p = java.util.regex.Pattern.compile(externalNetworks.get(i));
					java.util.regex.Matcher m = p.matcher(remoteAddress);
					if (m.matches()) {
						internalAccess = false;
						break;
					}

				}
				if (internalAccess) {
					java.util.List<String> internalNetworks = wfr.util.WFRConfig.config().getList(StringDecoder.decode(""), StringDecoder.decode(""));
					if (internalNetworks.size() > 0) {
						internalAccess = false;
					}
					for (int i = 0; i < internalNetworks.size(); i++) {
						java.util.regex.Pattern p = java.util.regex.Pattern.compile(internalNetworks.get(i));
						java.util.regex.Matcher m = p.matcher(remoteAddress);
						if (m.matches()) {
							internalAccess = true;
							break;
						}
					}
				}
				// Users who are not managers need at least one group. They pass if their group or
				// their address is internal and the address matches no blocked pattern; otherwise
				// they get the internal-access-only error.
				if (!wau.isManagerOf(this.getCode())) {
					if (wau.getGroups().isEmpty()) {
						throw new wfr.exceptions.WFRUserNotLogged(wfr.exceptions.ExceptionMessage.ERROR_ACCESS_GROUP_NOT_ASSOCIATED, user, password);
					}
					if (internalGroup || internalAccess) {
						java.util.List<String> blockedNetworks = wfr.util.WFRConfig.config().getList(StringDecoder.decode(""), StringDecoder.decode(""));
						boolean valid = true;
						for (int i = 0; i < blockedNetworks.size(); i++) {
							java.util.regex.Pattern p = java.util.regex.Pattern.compile(blockedNetworks.get(i));
							if (p.matcher(remoteAddress).matches()) {
								valid = false;
								break;
							}
						}

						if (!valid) {
							throw new wfr.exceptions.WFRUserNotLogged(wfr.exceptions.ExceptionMessage.ERROR_BLOCKED_IP, user, password);
						}
					} else {
						throw new wfr.exceptions.WFRUserNotLogged(wfr.exceptions.ExceptionMessage.ERROR_INTERNAL_ACCESS_ONLY, user, password);
					}
				}
				// The access-period check applies to managers too. The internal flag is stored for
				// later permission decisions.
				wau.checkAccessPeriodExpiredAtLogon();
				wau.setInternal(internalAccess);
			}

			data.setUser(wau);
		} catch (Exception e) {
			// Closing the data here releases its connection when a logon fails after the data was
			// built.
			if (data != null) {
				data.close();
			}
			throw e;
		} finally {
			wfr.database.DBConnection.close(getGroup);
			wfr.database.DBConnection.close(getPassword);
			wfr.database.DBConnection.close(rsPassword);
			wfr.database.DBConnection.close(rsGroup);
		}
		return data;
	}

	/**
	 * Parses the XML file, builds a WFRXMLForm for each selected element and registers it with
	 * addForm, so the first form with a given code wins. Errors are logged, not thrown, so forms
	 * added before a failure stay loaded.
	 */
	protected void createXMLForms(String xmlDir, boolean external) throws Exception {
		WFRForm form;
		try {
			org.jdom.Document doc = wfr.util.Functions.parseXML(xmlDir, null, false);
			org.jdom.xpath.XPath xpathForms = org.jdom.xpath.XPath.newInstance(StringDecoder.decode(""));
			java.util.List<?> formsList = xpathForms.selectNodes(doc);
			if (formsList != null) {
				java.util.Iterator<?> iterator = formsList.iterator();
				while (iterator.hasNext()) {
					org.jdom.Element xml = (org.jdom.Element) iterator.next();
					form = new WFRXMLForm(this, db, xml);
					this.addForm(form);
					if (external) {
						this.setFormAsExternal(form);
					}
				}
			}
		} catch (Exception e) {
			logger.error("", code, wfr.util.Functions.handleUserErrorMessage(e, getResources()), e);
		}
	}

	/**
	 * Compares both version lists position by position, only up to the shorter length, and throws
	 * when any current component is greater than the published one. Example: published "2.5" with
	 * current "1.9": position 0 passes (1 ≤ 2), position 1 fails (9 > 5) and throws. Non-numeric
	 * parts throw NumberFormatException.
	 */
	public void checkAPIVersion(String publishAPIVersions, String current) throws Exception {
		if ((publishAPIVersions != null) && (publishAPIVersions.trim().length() > 0) && (current != null) && (current.trim().length() > 0)) {
			String[] versions = publishAPIVersions.split(StringDecoder.decode(""));
			String[] currents = current.trim().split(StringDecoder.decode(""));
			int i = 0;
			for (String version : versions) {
				if (i < currents.length) {
					int publishedVersion = Integer.parseInt(versions[i].trim());
					int currentVersion = Integer.parseInt(currents[i].trim());
					if (currentVersion > publishedVersion) {
						throw new wfr.exceptions.WFRException(wfr.exceptions.ExceptionMessage.ERROR_INCOMPATIBLE_API_VERSION, current, publishAPIVersions);
					}
					i++;
				} else {
					break;
				}
			}
		}
	}

	/**
	 * A rule type counts as web flow when it is listed in webRules or when either of two advanced
	 * properties built from a prefix and the type reads true. A null or blank type is never web
	 * flow.
	 */
	public boolean ruleTypeIsWebFlow(String ruleType) {
		boolean webFlow = false;
		if (ruleType != null && ruleType.trim().length() > 0) {
			webFlow = webRules.contains(ruleType);
			if (!webFlow) {
				webFlow = wfr.util.Functions.stringToBoolean(advancedProperties.get(StringDecoder.decode("") + ruleType));
				if (!webFlow) {
					webFlow = wfr.util.Functions.stringToBoolean(advancedProperties.get(StringDecoder.decode("") + ruleType));
				}
			}
		}
		return webFlow;
	}

	public boolean isEditable() {
		return editable;
	}

	protected abstract java.util.List<WebrunProperties> createSystemDataTypes() throws Exception;

	/**
	 * Every published entry is checked in turn, and the first one the current version exceeds
	 * throws.
	 */
	public void checkAPIVersion(String[] publishAPIVersions, String current) throws Exception {
		if (publishAPIVersions != null && publishAPIVersions.length > 0) {
			for (String version : publishAPIVersions) {
				this.checkAPIVersion(version, current);
			}
		}
	}

	/**
	 * The first form registered for a code wins. A later form with the same code is dropped
	 * entirely, including from the guid map.
	 */
	public void addForm(WFRForm form) {
		if (!forms.containsKey(form.getCodeStr())) {
			forms.put(form.getCodeStr(), form);
			formsByGuid.put(form.getGuid(), form);
		}
	}

	public WFRForm getFormByGuid(String guid) {
		return formsByGuid.get(guid);
	}

	/**
	 * Builds the same upper-cased table-separator-field key that loadDefaults stores, so lookups
	 * ignore case.
	 */
	public WFRField getField(String entity, String field) {
		return defaults.get((entity + StringDecoder.decode("") + field).toUpperCase());
	}

	public SystemSecurityProperties getSecurityProperties() {
		return securityProperties;
	}

	/**
	 * Skips the check entirely when the system declares no current API version.
	 */
	public void checkAPIVersion() throws Exception {
		if (getProperty(ComponentProperty.CURRENT_API_VERSION).trim().length() > 0) {
			this.checkAPIVersion(WFRSystem.API_VERSION, getProperty(ComponentProperty.CURRENT_API_VERSION));
		}
	}

	protected void createXMLRules(java.io.File xmlFile, boolean external) throws Exception {
		createXMLRules(xmlFile.getCanonicalPath(), external);
	}

	public abstract String getProperty(ComponentProperty property);

	protected abstract WFRForm loadForm(wfr.database.DBConnection db, String code) throws Exception;

	public java.util.List<String> getExternalRules() {
		return externalRules;
	}

	public boolean importAllJSScripts() {
		return importAllJSScripts;
	}

	/**
	 * True when the key matches either a form code or a form guid already in memory. No load is
	 * attempted.
	 */
	public boolean formIsLoaded(String code) throws Exception {
		return (forms.containsKey(code) || formsByGuid.containsKey(code));
	}

	public WebrunProperties getProperties() {
		return properties;
	}

	/**
	 * The order matters. The connection must exist before the subclass reads the system properties
	 * and before the subconnections are created and saved. The database type comes from the
	 * definition file. The capture service host and port come from configuration, falling back to
	 * the database server and 9192.
	 */
	private void createConnection() throws Exception {
		db = wfr.database.DBConnection.createConnection(file);
		createSystemProperties();
		db.createSubconnections(this);
		subConnectionsList = db.saveSubConnections(wfr.util.WFRConfig.systemsDir() + StringDecoder.decode("") + this.getCode() + StringDecoder.decode(""));
		config = wfr.util.WFRConfig.database();
		database = wfr.database.DBConnection.convert(file).getDBType();

		String host = wfr.util.WFRConfig.config().get(StringDecoder.decode(""), StringDecoder.decode(""));
		host = host.length() > 0 ? host : db.getServer().trim();
		String port = wfr.util.WFRConfig.config().get(StringDecoder.decode(""), StringDecoder.decode(""));
		// Used when the configured port is empty or not a number, because the parse failure is
		// swallowed.
		Integer portNumber = 9192;
		try {
			portNumber = new Integer(port);
		} catch (Exception ignore) {
		}
		cap = new WFRDigitalCapture(host, portNumber);
		metadata = db.getMetaData();
	}

	/**
	 * The stored description is translated through the application resources on every call.
	 */
	public String getDescription() {
		return wfr.util.Functions.translate(description, (String) null, applicationResources);
	}

	public abstract WFRReport getReport(String code, wfr.database.DBConnection db) throws Exception;

	protected HashMap<String, Object> reportsByName = new HashMap<String, Object>();
	/**
	 * Public and per instance, so it is rewritten by each logon and reflects only the most recent
	 * one.
	 */
	public boolean defaultAuthentication;
	public boolean serialVerify = true;
	/**
	 * Latch used by logon to stop retrying an authentication rule whose class could not be
	 * obtained.
	 */
	private boolean authenticationRuleChecked = false;
	/**
	 * Keyed by data connection name; create() registers the default key, and getAccess adds
	 * further keys on demand.
	 */
	protected Map<String, WFRAccess> access = new java.util.HashMap<String, WFRAccess>();
	protected WFRSkin skin;
	protected FlowJobController flowJob;
	protected boolean isJobActivated;
	/**
	 * Set by loadSystem when the stored check matches a computed passport; it decides between
	 * rule-based and date-based serial checks.
	 */
	protected boolean freePassport;
	protected boolean editable = false;
	protected String code;
	protected String description;
	protected String resume;
	protected String entityName;
	/**
	 * Holds the passport or serial text from the system properties; setSerial replaces it.
	 */
	protected String check;
	/**
	 * Together with entityField, filled by loadSystem from the entity query when the passport is
	 * not free.
	 */
	protected String entityTable;
	protected String entityField;
	protected java.util.List<WFRMenu> menus;
	protected HashMap<String, WFRMenu> menuByCode = new HashMap<String, WFRMenu>();
	protected HashMap<String, Integer> formGuid = new HashMap<String, Integer>();
	protected HashMap<String, Object> reports = new HashMap<String, Object>();
	protected boolean hasEmbeddedReports;
	/**
	 * Both form maps are created in create only when its forms flag is true; otherwise they keep
	 * whatever they held before.
	 */
	protected HashMap<String, WFRForm> forms;
	protected HashMap<String, WFRForm> formsByGuid;
	protected java.util.List<String> externalForms;
	protected WFRImage image;
	protected WFRForm serialForm;
	protected WFRImage iconImage;
	protected java.util.List<String> externalReports;
	protected java.util.List<String> externalRules;
	protected java.util.List<String> webServicesRules;
	protected java.util.List<String> webRules;
	/**
	 * Field definitions keyed by upper-cased table, separator and field; replaced wholesale by
	 * loadDefaults.
	 */
	protected HashMap<String, WFRField> defaults;
	protected boolean reloading = false;
	/**
	 * Replaced in create by the merge of configuration defaults and the system's own advanced
	 * text.
	 */
	protected java.util.Map<String, String> advancedProperties = new java.util.HashMap<String, String>();
	protected String encoding;
	protected wfr.rules.WFRRuleManager ruleManager;
	private static wfr.util.Logger logger = wfr.util.Logger.getLogger(WFRSystem.class);

	protected WFRDigitalCapture cap;

	public boolean getExternalAccess() {
		return this.externalAccess;
	}

	public java.util.List<String> getWebRules() {
		return webRules;
	}

	public boolean getFreePassport() {
		return this.freePassport;
	}

	public WFRDigitalCapture getDigitalCapture() {
		return cap;
	}

	protected wfr.rules.FlowMethodsManager flowMethodsManager;

	protected String SQLEntityData;
	protected String SQLInfoData;
	protected String SQLLimitDate;
	protected wfr.database.DBConnection db;
	protected String database;
	protected wfr.util.Config config;
	protected wfr.com.WFREFile file;
	protected WebrunProperties properties = new WebrunProperties();
	protected HashMap<String, WFRDataType> dataTypes;
	private DBMetadata metadata;
	protected boolean externalAccess;
	/**
	 * Default version value until loadSystem converts the version stored in the system properties.
	 */
	protected long dbVersion = 1000000000000L;
	protected boolean closed = false;
	protected String subConnectionsList = "";

	protected SystemSecurityProperties securityProperties;

	protected SystemAdvancedProperties systemAdvancedProperties = new SystemAdvancedProperties();

	protected boolean dbAuthentication;
	protected String realCode;

	protected HashMap<String, WFRDataType> dataTypesByName;

	protected boolean importAllJSScripts = true;

	protected wfr.rules.WFRRuleJSSystemManager jsManager;

	protected wfr.util.ApplicationResources applicationResources;

	/**
	 * Runs the whole load from the constructor. Java initializes subclass field initializers only
	 * after this returns, so the abstract hooks called during create see those subclass fields
	 * still unset.
	 */
	public WFRSystem(wfr.com.WFREFile file) throws Exception {
		create(file);
	}

	/**
	 * Leaves the system unloaded; the caller must call create before using it.
	 */
	public WFRSystem() {
	}

	/**
	 * With accessDB, always builds a WFRDBSystem. Otherwise, if a handler directory named after
	 * the code and real code exists, it instantiates the matching class reflectively through its
	 * WFREFile constructor; failing that, a file parameter chooses CommandLineSystem or
	 * WFRDBSystem.
	 */
	public static WFRSystem getInstance(wfr.com.WFREFile file, boolean accessDB) throws Exception {
		try {
			WFRSystem system = null;
			if (accessDB) {
				system = new WFRDBSystem(file);
			} else {
				java.io.File handlerClassDir = new java.io.File(wfr.util.Functions.classFolder() + java.io.File.separatorChar + StringDecoder.decode("") + file.getCode().toLowerCase()
						+ java.io.File.separatorChar + file.getRealCode().toUpperCase() + StringDecoder.decode(""));
				if (handlerClassDir.exists()) {
					Class<?> clazz = Class.forName(StringDecoder.decode("") + file.getCode().toLowerCase() + StringDecoder.decode("") + file.getRealCode().toUpperCase());
					java.lang.reflect.Constructor<?> constructor = clazz.getConstructor(wfr.com.WFREFile.class);
					system = (WFRSystem) constructor.newInstance(file);
				} else {
					if (wfr.util.Functions.stringToBoolean(file.getParameter(StringDecoder.decode("")))) {
						system = new CommandLineSystem(file);
					} else {
						system = new WFRDBSystem(file);
					}
				}
			}
			return system;
		} catch (Exception e) {
			// Unwraps InvocationTargetException so callers see the exception the handler's
			// constructor threw, not the reflection wrapper.
			if ((e instanceof java.lang.reflect.InvocationTargetException) && (((java.lang.reflect.InvocationTargetException) e).getCause() != null) && (((java.lang.reflect.InvocationTargetException) e).getCause() instanceof Exception)) {
				throw (Exception) ((java.lang.reflect.InvocationTargetException) e).getCause();
			} else {
				throw e;
			}
		}
	}

	public abstract java.util.List<WFRAction> getActions(String formGuid);

	public Object getSystemConstant(wfr.database.DBConnection db, HTMLInterface htmlInterface, String constant, HttpServletRequest request) throws Exception {
		return getSystemConstant(db, htmlInterface.getData(), htmlInterface.isDevelopmentMode(), constant, request);
	}

	/**
	 * Hook called at the end of create, just before the load connection is closed; empty here.
	 */
	protected void afterCreate() throws Exception {

	}

	/**
	 * Opens a connection with the credentials of the load connection's properties.
	 */
	public wfr.database.DBConnection getNewDBConnection() throws Exception {
		return getNewDBConnection(db.getProperties().user, db.getProperties().password);
	}

	public SystemAdvancedProperties getAdvancedProperties() {
		return systemAdvancedProperties;
	}

	public wfr.util.Resources getResources() {
		return wfr.util.Resources.getThreadResources();
	}

	public WFRSkin getSkin() {
		return skin;
	}

	protected abstract void createSystemProperties() throws Exception;

	/**
	 * The default applies only when the key is absent; a key stored with an empty value returns
	 * that empty value.
	 */
	public String getAdvancedProperty(String property, String defaultValue) {
		if (advancedProperties.containsKey(property)) {
			return advancedProperties.get(property);
		}
		return defaultValue;
	}

	/**
	 * Rebuilds the three maps from scratch. Data types are stored both by a trimmed key and by
	 * name, with a null name stored under "". Each field resolves its data type by trimmed key and
	 * gets a null type when the key is unknown. Fields with the same upper-cased table and field
	 * replace earlier ones.
	 */
	public void loadDefaults(java.util.List<WebrunProperties> dataTypeProperties, java.util.List<WebrunProperties> fieldProperties) throws Exception {
		logger.info("", code, StringDecoder.decode(""));
		defaults = new HashMap<String, WFRField>();
		dataTypes = new HashMap<String, WFRDataType>();
		dataTypesByName = new HashMap<String, WFRDataType>();
		for (WebrunProperties props : dataTypeProperties) {
			WFRDataType dataType = new WFRDataType(props.getInt(StringDecoder.decode("")), props.getString(StringDecoder.decode("")), props.getString(StringDecoder.decode("")), props.getString(StringDecoder.decode("")), this);
			dataTypes.put(props.getString(StringDecoder.decode("")).trim(), dataType);
			dataTypesByName.put(props.getString(StringDecoder.decode("")) != null ? props.getString(StringDecoder.decode("")).trim() : "", dataType);
		}
		for (WebrunProperties props : fieldProperties) {
			WFRDataType dataType = null;
			if (props.getString(StringDecoder.decode("")) != null) {
				dataType = dataTypes.get(props.getString(StringDecoder.decode("")).trim());
			}
			WFRField field = new WFRField(this, props.getString(StringDecoder.decode(""))
					, props.getString(StringDecoder.decode(""))
					, props.getString(StringDecoder.decode(""))
					, props.getString(StringDecoder.decode(""))
					, dataType);
			defaults.put((field.getTable().trim() + StringDecoder.decode("") + field.getField().trim()).toUpperCase(), field);
		}
	}

	/**
	 * Numeric codes are looked up in reports and other codes in reportsByName. A menu report
	 * answers with its own loaded state, and any other stored object counts as loaded. A code
	 * present only in the map not chosen reads as null, so the answer is false.
	 */
	public boolean reportIsLoaded(String code) throws Exception {
		boolean loaded = (reports.containsKey(code)) || (reportsByName.containsKey(code));

		if (loaded) {
			Object loadedReport = null;
			if (wfr.util.Functions.isNumeric(code)) {
				loadedReport = reports.get(code);
			} else {
				loadedReport = reportsByName.get(code);
			}
			if (loadedReport instanceof WFRMenuReport) {
				return ((WFRMenuReport) loadedReport).isLoaded();
			} else {
				return (loadedReport != null);
			}
		}
		return loaded;
	}

	public Object getSystemConstant(wfr.database.DBConnection db, HTMLInterface htmlInterface, String constant) throws Exception {
		return getSystemConstant(db, htmlInterface.getData(), htmlInterface.isDevelopmentMode(), constant, null);
	}

	protected wfr.database.DBPool.DBPoolProperties poolProperties;

	/**
	 * Built lazily once per system with a fresh GUID as pool id, so every pooled connection of
	 * this system shares one pool. Each size setting is parsed only when non-empty, and a
	 * non-numeric value throws NumberFormatException.
	 */
	private wfr.database.DBPool.DBPoolProperties getPoolProperties() {
		if (poolProperties == null) {
			poolProperties = new wfr.database.DBPool.DBPoolProperties();
			poolProperties.id = wfr.util.RandomGUID.newGUID();
			if (getAdvancedProperty(StringDecoder.decode("")).length() > 0) {
				poolProperties.initialSize = Integer.parseInt(getAdvancedProperty(StringDecoder.decode("")));
			}
			if (getAdvancedProperty(StringDecoder.decode("")).length() > 0) {
				poolProperties.maxActive = Integer.parseInt(getAdvancedProperty(StringDecoder.decode("")));
			}
			if (getAdvancedProperty(StringDecoder.decode("")).length() > 0) {
				poolProperties.maxWait = Integer.parseInt(getAdvancedProperty(StringDecoder.decode("")));
			}
			if (getAdvancedProperty(StringDecoder.decode("")).length() > 0) {
				poolProperties.minIdle = Integer.parseInt(getAdvancedProperty(StringDecoder.decode("")));
			}
			if (getAdvancedProperty(StringDecoder.decode("")).length() > 0) {
				poolProperties.maxIdle = Integer.parseInt(getAdvancedProperty(StringDecoder.decode("")));
			}
		}
		return poolProperties;
	}

	public wfr.com.WFREFile getFile() {
		return file;
	}

	/**
	 * Tries numbered connection properties 1 to 10. For each one that is set, it closes the pool
	 * keyed by the pool id plus the connection name, logging any error so the rest still close. It
	 * then closes the main pool, kills the flow jobs and marks the system closed.
	 */
	public void close() {
		for (int i = 1; i <= 10; i++) {
			ComponentProperty property = ComponentProperty.getByDescription(StringDecoder.decode("") + i + StringDecoder.decode(""));
			if (property != null) {
				if (this.getProperty(property).length() > 0) {
					try {
						String connectionName = this.getProperty(ComponentProperty.getByDescription(StringDecoder.decode("") + i + StringDecoder.decode("")));
						StringBuilder path = new StringBuilder(this.getProperty(ComponentProperty.getByDescription(StringDecoder.decode("") + i + StringDecoder.decode(""))));
						wfr.com.WFREFile connectionFile = new wfr.com.WFREFile(path);
						connectionFile.setName(connectionName);
						// Subconnection pools exist only if getPoolProperties ran, since their key
						// starts with the pool id.
						if (this.poolProperties != null) {
							wfr.database.DBPool.close(poolProperties.id + connectionFile.getName());
						}
					} catch (Exception e) {
						logger.error("", this.getCode(), e);
					}
				}
			}
		}
		try {
			wfr.database.DBPool.close(poolProperties);
		} catch (Exception ex) {
		}
		if (flowJob != null) {
			flowJob.killAll();
		}
		closed = true;
	}

	public String getRealCode() {
		return realCode;
	}

	public WFRForm getSerialForm() {
		return serialForm;
	}

	/**
	 * Prefers an XML file specific to the database driver and falls back to a generic one. Each
	 * form becomes manager-only with a fixed base language and goes through addForm, so existing
	 * codes win. Errors are logged and the load continues.
	 */
	protected void createAccessForms() {
		try {
			org.jdom.Document doc = null;
			org.jdom.xpath.XPath xpathForms = org.jdom.xpath.XPath.newInstance(StringDecoder.decode(""));
			String path = wfr.util.WFRConfig.dir() + StringDecoder.decode("") + db.getDriverName() + StringDecoder.decode("");

			if (!(new java.io.File(path)).exists()) {
				path = wfr.util.WFRConfig.dir() + StringDecoder.decode("");
			}
			doc = wfr.util.Functions.parseXML(path, null, false);
			java.util.List<?> userFormsList = xpathForms.selectNodes(doc);
			for (int i = 0; i < userFormsList.size(); i++) {
				WFRForm userForm = new WFRXMLForm(this, db, (org.jdom.Element) userFormsList.get(i));
				userForm.setOnlyManager(true);
				userForm.setProperty(ComponentProperty.IDIOMA_BASE, StringDecoder.decode(""));
				addForm(userForm);
			}
		} catch (Exception e1) {
			logger.error("", code, e1);
		}
	}

	public java.util.List<WFRMenu> getMenus() {
		return menus;
	}

	public abstract WFRForm getForm();

	/**
	 * HashMap.clone is shallow: callers get an independent key set, but the form objects are
	 * shared.
	 */
	public Map<String, WFRForm> getFormsClone() {
		return (Map<String, WFRForm>) forms.clone();
	}

	public wfr.database.DBConnection getNewDBConnection(String dbName, wfr.sys.WFRData data) throws Exception {
		return getNewDBConnection(db.getProperties().user, db.getProperties().password, dbName, data);
	}

	public DBMetadata getMetadata() {
		return metadata;
	}

	protected abstract java.util.List<WFRForm> createFormList() throws Exception;

	public java.util.List<String> getExternalReports() {
		return externalReports;
	}

	/**
	 * Runs the info query, wraps the first column of its first row in fixed text and returns it.
	 * An empty query, no row or any error returns an empty string, and errors are logged.
	 */
	public String getInfoData(wfr.database.DBConnection db) throws Exception {
		if (this.SQLInfoData.length() > 0) {
			String info = "";
			try {
				ResultSet rsSQLInfoData = null;
				try {
					rsSQLInfoData = db.getResultSet(SQLInfoData, 1);
					if (rsSQLInfoData.next()) {
						info = StringDecoder.decode("") + rsSQLInfoData.getString(1) + StringDecoder.decode("");
					}
				} finally {
					wfr.database.DBConnection.close(rsSQLInfoData);
				}
			} catch (Exception e) {
				logger.error("", this.code, StringDecoder.decode(""), e);
			}
			return info;
		}
		return "";
	}

	public java.util.List<String> getExternalForms() {
		return externalForms;
	}

	/**
	 * The key is trimmed and upper-cased to match the keys loadDefaults stores.
	 */
	public WFRField getField(String key) {
		return defaults.get(key.trim().toUpperCase());
	}

	/**
	 * Matches the constant case-insensitively against a chain of names and prefixes; the first
	 * match wins, and an unmatched constant returns null. request falls back to the thread's
	 * current request. The results include dates, user data, formatted time, GUIDs, connection
	 * ids, random numbers, system data, configuration and property values, form fields, session
	 * attributes, rule results and request fields.
	 */
	public Object getSystemConstant(wfr.database.DBConnection db, wfr.sys.WFRData data, boolean development, String constant, HttpServletRequest request) throws Exception {
		if (request == null) {
			request = HTMLInterface.CURRENT_REQUEST.get();
		}
		Object result = null;
		if (constant.equalsIgnoreCase(StringDecoder.decode(""))) {
			result = new java.sql.Date(new java.util.Date().getTime());
		} else if (constant.equalsIgnoreCase(StringDecoder.decode(""))) {
			result = new java.sql.Timestamp(new java.util.Date().getTime());
		} else if (constant.equalsIgnoreCase(StringDecoder.decode("")) || constant.equalsIgnoreCase(StringDecoder.decode("")) || constant.equalsIgnoreCase(StringDecoder.decode(""))) {
			result = db.getAccessUser().getCode();
		} else if (constant.equalsIgnoreCase(StringDecoder.decode("")) || constant.equalsIgnoreCase(StringDecoder.decode(""))) {
			result = db.getAccessUser().getLogin();
		} else if (constant.equalsIgnoreCase(StringDecoder.decode("")) || constant.equalsIgnoreCase(StringDecoder.decode(""))) {
			result = db.getAccessUser().isRootManager() ? "" : "";
		} else if (constant.equalsIgnoreCase(StringDecoder.decode(""))) {
			SimpleDateFormat format = new SimpleDateFormat("");
			result = format.format(new java.util.Date());
		} else if (constant.equalsIgnoreCase(StringDecoder.decode(""))) {
			SimpleDateFormat format = new SimpleDateFormat("");
			result = format.format(new java.util.Date());
		} else if (constant.equalsIgnoreCase(StringDecoder.decode(""))) {
			SimpleDateFormat format = new SimpleDateFormat(StringDecoder.decode(""));
			result = format.format(new java.util.Date());
		} else if (constant.equalsIgnoreCase(StringDecoder.decode(""))) {
			SimpleDateFormat format = new SimpleDateFormat(StringDecoder.decode(""));
			result = format.format(new java.util.Date());
		} else if (constant.equalsIgnoreCase(StringDecoder.decode(""))) {
			SimpleDateFormat format = new SimpleDateFormat(StringDecoder.decode(""));
			result = format.format(new java.util.Date());
		} else if (constant.equalsIgnoreCase(StringDecoder.decode(""))) {
			result = new wfr.util.RandomGUID().toString();
		} else if (constant.equalsIgnoreCase(StringDecoder.decode(""))) {
			result = data.connection().getConnectionID();
		} else if (constant.equalsIgnoreCase(StringDecoder.decode(""))) {
			result = data.connection().getConnectionGUID();
		} else if (constant.equalsIgnoreCase(StringDecoder.decode(""))) {
			result = data.getHtmlInterface().getRemoteAddress();
		} else if (constant.equalsIgnoreCase(StringDecoder.decode(""))) {
			result = data.getHtmlInterface().getRemoteHost();
		} else if (constant.equalsIgnoreCase(StringDecoder.decode(""))) {
			// Math.round of random()*9 yields a Long from 0 to 9. The end values are half as
			// likely: 0 only for random()*9 < 0.5, so 1/18 each for 0 and 9, and 1/9 for 1 to 8.
			// The same pattern holds for the wider ranges below.
			result = Math.round(Math.random() * 9);
		} else if (constant.equalsIgnoreCase(StringDecoder.decode(""))) {
			result = Math.round(Math.random() * 99);
		} else if (constant.equalsIgnoreCase(StringDecoder.decode(""))) {
			result = Math.round(Math.random() * 999);
		} else if (constant.equalsIgnoreCase(StringDecoder.decode(""))) {
			result = Math.round(Math.random() * 99999);
		} else if (constant.equalsIgnoreCase(StringDecoder.decode(""))) {
			result = Math.round(Math.random() * 999999);
		} else if (constant.equalsIgnoreCase(StringDecoder.decode(""))) {
			result = Math.round(Math.random() * 9999999);
		} else if (constant.equalsIgnoreCase(StringDecoder.decode("")) || constant.equalsIgnoreCase(StringDecoder.decode(""))) {
			result = this.getRealCode();
		} else if (constant.equalsIgnoreCase(StringDecoder.decode(""))) {
			result = getDescription();
		} else if (constant.toLowerCase().startsWith(StringDecoder.decode(""))) {

			// Parameterized constants are split, and the part at index 1 is the argument. A
			// constant without that part throws ArrayIndexOutOfBoundsException.
			String parameter = constant.split("")[1].trim();
			result = getConfig(parameter);
		} else if (constant.toLowerCase().startsWith(StringDecoder.decode(""))) {
			String parameter = constant.split("")[1].trim();
			String section = constant.split("")[2].trim();
			result = wfr.util.WFRConfig.config().get(parameter, section);
		} else if (constant.toLowerCase().startsWith(StringDecoder.decode(""))) {
			String advancedParameter = constant.split("")[1].trim();
			result = getProperty(ComponentProperty.getByDescription(advancedParameter));
		} else if (constant.toLowerCase().startsWith(StringDecoder.decode(""))) {

			String advancedParameter = constant.split("")[1].trim();
			result = getAdvancedProperty(advancedParameter);
		} else if (constant.toLowerCase().startsWith(StringDecoder.decode(""))) {
			// Part 1 names the form; all remaining parts are trimmed and rejoined with a separator
			// to form the field name.
			String[] params = constant.split("");
			String formCode = params[1].trim();
			String fieldCode = "";

			for (int i = 2; i < params.length; i++) {
				if (fieldCode.length() != 0) {
					fieldCode += StringDecoder.decode("");
				}
				fieldCode += params[i].trim();
			}
			WFRForm form = null;
			// A 32-character non-numeric code is regrouped as 8, 4, 4, 4 and 12 characters with
			// separators, so a bare guid matches the guid keys in the form maps.
			if (!wfr.util.Functions.isNumeric(formCode) && !formCode.startsWith(StringDecoder.decode("")) && formCode.length() == 32) {
				formCode = StringDecoder.decode("") + formCode.subSequence(0, 8) + StringDecoder.decode("") + formCode.subSequence(8, 12) + StringDecoder.decode("") + formCode.subSequence(12, 16)
						+ StringDecoder.decode("") + formCode.subSequence(16, 20) + StringDecoder.decode("") + formCode.substring(20) + StringDecoder.decode("");
			}
			form = this.getForm(formCode, db);
			// Reads the field from the form's current row held in data; with no current row the
			// result stays null.
			ResultSet rsForm = data.getFormResultSet(form.getCodeStr());
			if (data.hasData(rsForm)) {
				result = rsForm.getObject(fieldCode);
			}
		} else if (constant.toLowerCase().startsWith(StringDecoder.decode(""))) {
			String advancedParameter = constant.split("")[1].trim();
			Object attribute = null;
			attribute = request.getSession().getAttribute(advancedParameter);
			// Variant attributes are unwrapped to their plain value; anything else is returned
			// unchanged.
			if (attribute instanceof Variant) {
				result = ((Variant) attribute).getObject();
			} else {
				result = attribute;
			}

		} else if (constant.toLowerCase().startsWith(StringDecoder.decode(""))) {
			// Runs the named rule in its own transaction, with its output discarded into a
			// StringWriter. On failure it rolls back, logs and returns null instead of throwing.
			WFRRule fluxoRegra = null;
			String ruleCode = constant.split("")[1].trim();
			try {
				WFRRuleClient client = new WFRRuleClient(this, data, new PrintWriter(new StringWriter()), request);
				wfr.sys.WFRFormData formData = new wfr.sys.WFRFormData();
				fluxoRegra = ruleManager.getRuleClass(ruleCode, client, data.connection(), formData, development);
				data.connection().startTransactionIfNecessary();
				Variant v = fluxoRegra.execute();
				data.connection().commitTransaction();
				result = v.getObject();
			} catch (Exception e) {
				data.connection().rollbackTransaction();
				logger.error("", code, StringDecoder.decode("") + ruleCode + StringDecoder.decode(""), e);
			}
		} else if (constant.toLowerCase().startsWith(StringDecoder.decode("")) && request != null) {
			String fieldName = constant.split("")[1].trim();
			WFRForm form = data.getSystem().getForm(request.getParameter(StringDecoder.decode("")), data.connection());
			if (form != null) {
				WFRComponent field = form.getComponentByName(fieldName);
				if (field != null) {
					String value = request.getParameter(StringDecoder.decode("") + field.getCode());
					if ((value != null) && (value.length() == 0)) {
						value = null;
					}
					result = value;
				}
			}
		}
		return result;
	}

	protected abstract java.util.List<WebrunProperties> createSystemDataDictionary() throws Exception;

	public java.util.List<String> getWebServicesRules() {
		return webServicesRules;
	}

	public String getSQLEntityData() {
		return SQLEntityData;
	}

	public String getEntityName() {
		return entityName;
	}

	public WFRImage getImage() {
		return image;
	}

	public boolean isDbAuthentication() {
		return dbAuthentication;
	}

	public void setDbAuthentication(boolean dbAuthentication) {
		this.dbAuthentication = dbAuthentication;
	}

	/**
	 * The load order matters. It runs beforeCreate, then the connection, the merged advanced
	 * properties and the settings read from them, then the data dictionary and the rule and JS
	 * managers. loadSystem (which validates the passport and can throw) comes next, followed by
	 * access forms, access and skin, the flow job, the external lists, the serial form,
	 * web-service export and the external fixes. It ends with afterCreate and closing the load
	 * connection.
	 */
	protected void create(wfr.com.WFREFile file, boolean forms) throws Exception {
		beforeCreate();

		this.file = file;

		code = file.getCode();
		// The real code is the first three characters of the code; a shorter code throws
		// StringIndexOutOfBoundsException.
		realCode = code.substring(0, 3);
		dbAuthentication = wfr.util.Functions.stringToBoolean(file.getParameter(StringDecoder.decode("")));
		if (forms) {
			this.forms = new HashMap<String, WFRForm>();
			formsByGuid = new HashMap<String, WFRForm>();
		}

		java.util.List<String> cods = wfr.util.WFRConfig.config().getList(StringDecoder.decode(""), StringDecoder.decode(""));
		editable = cods.contains(realCode);

		deleteImages();

		// database connection
		createConnection();

		// Configuration defaults come first and the system's own advanced text is appended after a
		// newline. Both are then parsed together into one map.
		String def = wfr.util.Functions.mapToString(wfr.util.WFRConfig.config().getMapStringItems(StringDecoder.decode("")), "", "\n").trim();
		String fromDatabase = getProperty(ComponentProperty.AVANCADO).trim();

		if (def.length() > 0) {
			if (fromDatabase.length() > 0) {
				fromDatabase = "\n" + fromDatabase;
			}
			fromDatabase = def + fromDatabase;
		}

		this.advancedProperties = wfr.util.Functions.stringToMap(fromDatabase, "\n", "");

		// Must follow the merge, because SystemSecurityProperties reads advancedProperties only
		// once, in its constructor.
		securityProperties = new SystemSecurityProperties(this);

		systemAdvancedProperties.disableShortcuts = wfr.util.Functions.stringToBoolean(this.getAdvancedProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		systemAdvancedProperties.callOnClickOnFormEnter = wfr.util.Functions.stringToBoolean(this.getAdvancedProperty(StringDecoder.decode(""), StringDecoder.decode("")));

		importAllJSScripts = wfr.util.Functions.stringToBoolean(this.getAdvancedProperty(StringDecoder.decode(""), ""));

		loadDefaults(createSystemDataTypes(), createSystemDataDictionary());

		applicationResources = new wfr.util.ApplicationResources(this, db);
		applicationResources.generateTranslationsFile();
		flowMethodsManager = new wfr.rules.FlowMethodsManager(this);
		flowMethodsManager.setWebrunFunctions(db);
		flowMethodsManager.compileJavaFunctions();
		flowMethodsManager.compileJavascriptFunctions();
		flowMethodsManager.removeFromSession();
		jsManager = new wfr.rules.WFRRuleJSSystemManager(this);
		// Stored JS rules are processed only for database-backed systems.
		if (this instanceof WFRDBSystem) {
			jsManager.processRules(db);
		}
		ruleManager = new wfr.rules.WFRRuleManager(this);
		this.loadSystem(properties);
		createAccessForms();

		// The default access entry that getAccess falls back to; the skin is built right after so
		// it can use it.
		access.put(StringDecoder.decode(""), new WFRAccess(this, db));
		skin = new WFRSkin(this, getAccess());
		// auto start job
		String jobActive = wfr.util.WFRConfig.config().get(StringDecoder.decode(""), StringDecoder.decode(""));
		// The flow job starts only when the configuration flag is true and both required tables
		// exist in the database.
		isJobActivated = ((jobActive.trim().length() > 0) && wfr.util.Functions.stringToBoolean(jobActive) && wfr.util.Functions.tableExists(StringDecoder.decode(""), db)
				&& wfr.util.Functions.tableExists(StringDecoder.decode(""), db));
		if (isJobActivated) {
			flowJob = new FlowJobController(this);
			flowJob.setPriority(10);
			flowJob.start();
		}

		// Each property is newline-separated; the lists are later extended with resolved codes.
		externalForms = wfr.util.Functions.stringToList(this.getProperty(ComponentProperty.FORMULARIOS_EXTERNOS), "\n");
		externalReports = wfr.util.Functions.stringToList(this.getProperty(ComponentProperty.RELATORIOS_EXTERNOS), "\n");
		externalRules = wfr.util.Functions.stringToList(this.getProperty(ComponentProperty.FLUXOS_EXTERNOS), "\n");
		webServicesRules = wfr.util.Functions.stringToList(this.getProperty(ComponentProperty.WEB_SERVICES), "\n");
		webRules = wfr.util.Functions.stringToList(this.getProperty(ComponentProperty.FLUXOS_WEB), "\n");

		String formSerial = this.getProperty(ComponentProperty.FORMULARIO_DO_SERIAL);
		// The serial form is loaded eagerly and marked external, so checkSerial can open it before
		// any user is logged on.
		if ((formSerial.length() > 0) && (!formSerial.equals(""))) {
			this.serialForm = this.getForm(formSerial, db);
			this.setFormAsExternal(serialForm);
		}
		logger.debug(StringDecoder.decode(""));
		(new WebServiceExporter(this, db)).export();
		// fix external forms
		int total = externalForms.size();
		// The loop stops at the original size, so codes appended during the loop are not visited
		// again. Entries that fail to resolve are skipped silently. For example, ["guidA"] becomes
		// ["guidA", "12"] when guidA resolves to the form with code 12.
		int i = 0;
		while (i < total) {
			try {
				WFRForm externalForm = this.getForm(externalForms.get(i), db);
				externalForms.add(externalForm.getCodeStr());
			} catch (Exception ignore) {
			}
			i++;
		}

		// fix external report
		total = externalReports.size();
		// Each report entry is looked up and, when found, its stored column value is appended.
		// Unlike the form loop, a query error here propagates and aborts create.
		i = 0;
		while (i < total) {
			String reportCode = externalReports.get(i);
			ResultSet rs = null;
			try {
				rs = db.getResultSetParameterized(StringDecoder.decode(""), realCode, reportCode);
				if (rs.next()) {
					externalReports.add(rs.getString(StringDecoder.decode("")));
				}

			} finally {
				wfr.database.DBConnection.close(rs);
			}
			i++;
		}
		if (this.isReloadable()) {
			// Runs automatic deployment only when isReloadable() is true, which it always is in
			// this class.
			new AutoDeploy(this).process();
		}
		String basePath = wfr.util.WFRConfig.dir() + java.io.File.separator + StringDecoder.decode("") + java.io.File.separator + StringDecoder.decode("") + this.getRealCode().toLowerCase();
		// Embedded reports are assumed exactly when a directory named after the lower-cased real
		// code exists.
		this.hasEmbeddedReports = (new File(basePath)).exists();
		afterCreate();
		// The load connection is closed once loading is done; callers obtain their own connections
		// through getNewDBConnection.
		db.closeConnection();
	}

	/**
	 * Unlike addForm, it overwrites existing entries, so the subclass's form list replaces any
	 * form with the same code or guid.
	 */
	private void createForms(java.util.List<WFRForm> createdForms) throws Exception {
		for (WFRForm form : createdForms) {
			this.forms.put(form.getCodeStr(), form);
			formsByGuid.put(form.getGuid(), form);
		}
	}

	protected void beforeCreate() throws Exception {
	}

	public wfr.rules.WFRRuleManager getRuleManager() {
		return ruleManager;
	}

	public Map<String, WFRDataType> getAllDataTypesByName() {
		return dataTypesByName;
	}

	/**
	 * No named subconnection and no session data, so the main connection's pool settings apply.
	 */
	public wfr.database.DBConnection getNewDBConnection(String user, String password) throws Exception {
		return getNewDBConnection(user, password, null, null);
	}

	public boolean hasEmbeddedReports() {
		return hasEmbeddedReports;
	}

	public String getFolderSettingsCode() {
		return code + StringDecoder.decode("");
	}

	public long getDBVersion() {
		return dbVersion;
	}

	public WFRImage getIconImage() {
		return iconImage;
	}

	/**
	 * Builds a serial from entityName, realCode and check, and throws when today is past its
	 * expiry date. It then also throws when any non-null date returned by the limit query is after
	 * the expiry. For example, with expiry on day D, a stored date of D+2 throws even while today
	 * is before D.
	 */
	public void checkSerial(wfr.database.DBConnection db) throws Exception {
		WFRSerial serial = new WFRSerial();
		serial.setNomeEntidade(entityName);
		serial.setCodigoSistema(realCode);
		serial.setChaveSerial(check);
		java.util.Date date = Calendar.getInstance().getTime();
		java.util.Date serialDate = serial.getDataValidade().getTime();
		if (date.compareTo(serialDate) > 0) {
			throw new wfr.exceptions.WFRSystemExpired(wfr.exceptions.ExceptionMessage.ERROR_REGISTER_SYSTEM_EXPIRED);
		}
		ResultSet rsCustomDateLimit = null;
		try {
			rsCustomDateLimit = db.getResultSet(SQLLimitDate);
			while (rsCustomDateLimit.next()) {
				java.util.Date dateFromDatabase = rsCustomDateLimit.getDate(1);
				if (dateFromDatabase != null) {
					if (dateFromDatabase.compareTo(serialDate) > 0) {
						throw new wfr.exceptions.WFRSystemExpired(wfr.exceptions.ExceptionMessage.ERROR_REGISTER_SYSTEM_EXPIRED);
					}
				}
			}
		} finally {
			wfr.database.DBConnection.close(rsCustomDateLimit);
		}
	}

	public String toString() {
		return code;
	}

	/**
	 * Reads three flags from the advanced properties once, at construction. Later changes to
	 * advancedProperties are not reflected until a new instance is built.
	 */
	public class SystemSecurityProperties {
		protected boolean permissionRemoveInvisibleFields;
		protected boolean formValidateNavigatorAction;
		protected boolean formRemoveDBName;

		public boolean formRemoveDBName() {
			return formRemoveDBName;
		}

		public boolean permissionRemoveInvisibleFields() {
			return permissionRemoveInvisibleFields;
		}

		SystemSecurityProperties(WFRSystem system) {
			permissionRemoveInvisibleFields = wfr.util.Functions.stringToBoolean(system.getAdvancedProperty(StringDecoder.decode("")));
			formRemoveDBName = wfr.util.Functions.stringToBoolean(system.getAdvancedProperty(StringDecoder.decode("")));
			formValidateNavigatorAction = wfr.util.Functions.stringToBoolean(system.getAdvancedProperty(StringDecoder.decode("")));
		}

		public boolean formValidateNavigatorAction() {
			return formValidateNavigatorAction;
		}

	}

	/**
	 * Both flags default to false and are filled from advanced properties in create.
	 */
	public class SystemAdvancedProperties {
		public boolean callOnClickOnFormEnter = false;
		public boolean disableShortcuts = false;
	}

	/**
	 * Deletes files in a configuration folder whose names start with a prefix plus the code. When
	 * the code lacks a marker, files whose names contain another marker are kept. File.delete
	 * reports failure through its return value, which is ignored.
	 */
	protected void deleteImages() throws Exception {
		File dir = new File(wfr.util.WFRConfig.dir() + StringDecoder.decode(""));
		File[] content = dir.listFiles();

		boolean isOnLive = (code.indexOf(StringDecoder.decode("")) == -1);

		if (content != null) {
			for (File archive : content) {
				if (archive.getName().startsWith(StringDecoder.decode("") + code)) {
					if (isOnLive && archive.getName().indexOf(StringDecoder.decode("")) != -1) {
						continue;
					}

					try {
						archive.delete();
					} catch (Exception ignore) {
					}
				}
			}
		}
	}

	public String getSQLLimitDate() {
		return SQLLimitDate;
	}

	/**
	 * Upper-cases the text and sums its character codes. For 24-character input, positions 5, 11,
	 * 17 and 23 are skipped, leaving four groups of five, so it sums the same 20 characters a
	 * computed passport has. Example: "ab" becomes "AB" and gives 65 + 66 = 131.
	 */
	public static int extractPassword(String passport) {
		passport = passport.toUpperCase();
		int total = 0;
		for (int i = 0; i < passport.length(); i++) {
			if (passport.length() == 24) {
				if ((i != 5) && (i != 11) && (i != 17) && (i != 23)) {
					total += passport.charAt(i);
				}
			} else {
				total += passport.charAt(i);
			}
		}
		return total;
	}

	public Object getSystemConstant(wfr.database.DBConnection db, wfr.sys.WFRData data, boolean development, String constant) throws Exception {
		return getSystemConstant(db, data, development, constant, null);
	}

	/**
	 * Reads version, description, resume, images, the three SQL texts and the check. It then
	 * validates the passport for the running type, and without a free passport it requires and
	 * runs the entity query. Forms and menus are built last, because they need the rest of the
	 * load done first.
	 */
	protected void loadSystem(WebrunProperties props) throws Exception {
		try {
			// A version that cannot be converted is ignored, and dbVersion keeps its default.
			if (props.getString(StringDecoder.decode("")) != null) {
				this.dbVersion = wfr.util.Functions.convertVersion(props.getString(StringDecoder.decode("")));
			}
		} catch (Exception e1) {
		}
		logger.info("", code, StringDecoder.decode("") + props.getString(StringDecoder.decode("")) + StringDecoder.decode(""));
		this.description = props.getString(StringDecoder.decode(""));
		this.resume = props.getString(StringDecoder.decode(""));
		this.image = new WFRImage(this, db, props.getInt(StringDecoder.decode("")));
		this.iconImage = new WFRImage(this, db, props.getInt(StringDecoder.decode("")));
		this.SQLLimitDate = props.getString(StringDecoder.decode(""));
		this.SQLEntityData = props.getString(StringDecoder.decode(""));
		this.SQLInfoData = "";
		this.SQLInfoData = props.getString(StringDecoder.decode(""), true);
		this.check = props.getString(StringDecoder.decode(""));
		boolean strict = true;
		if (WEBRUN_TYPE.equals(ENTERPRISE)) {
			// A 24-character check is tried against four passport types in turn and accepted when
			// any character sum matches.
			if (this.check.length() == 24) {
				this.freePassport = (passportCalculate(ENTERPRISE, this.realCode, this.description, this.resume) == extractPassword(this.check));
				if (!this.freePassport)
					this.freePassport = (passportCalculate(PROFESSIONAL, this.realCode, this.description, this.resume) == extractPassword(this.check));
				if (!this.freePassport)
					this.freePassport = (passportCalculate(STANDARD, this.realCode, this.description, this.resume) == extractPassword(this.check));
				if (!this.freePassport)
					this.freePassport = (passportCalculate(LEGACY, this.realCode, this.description, this.resume) == extractPassword(this.check));
			} else if (this.check.length() == 25) {
				this.freePassport = false;
				strict = false;
			}
		} else if (WEBRUN_TYPE.equals(STANDARD)) {
			this.freePassport = (passportCalculate(STANDARD, this.realCode, this.description, this.resume) == extractPassword(this.check));
			if (!this.freePassport) {
				this.freePassport = (passportCalculate(LEGACY, this.realCode, this.description, this.resume) == extractPassword(this.check));
			}
		} else if (WEBRUN_TYPE.equals(PROFESSIONAL)) {
			this.freePassport = (passportCalculate(PROFESSIONAL, this.realCode, this.description, this.resume) == extractPassword(this.check));
		}
		// When no branch validated the check and strict mode is on, loading fails here.
		if (!this.freePassport && strict) {
			throw new wfr.exceptions.WFRException(wfr.exceptions.ExceptionMessage.ERROR_INVALID_VERSION, "");
		}
		if (!this.freePassport) {
			// Queries whose trimmed text is three characters or shorter count as missing.
			if ((this.SQLEntityData == null) || (this.SQLEntityData.trim().length() <= 3)) {
				throw new wfr.exceptions.WFRException(wfr.exceptions.ExceptionMessage.ERROR_EMPTY_SQL_FOR_CUSTOMER_DATA);
			}

			if ((this.SQLLimitDate == null) || (this.SQLLimitDate.trim().length() <= 3)) {
				throw new wfr.exceptions.WFRException(wfr.exceptions.ExceptionMessage.ERROR_EMPTY_SQL_FOR_EXPIRATION);
			}

			// Decoding happens only when both queries carry the marker: the marker is stripped,
			// then the text is Base64-decoded and XOR-decrypted.
			if (isSignatured(this.SQLEntityData) && isSignatured(this.SQLLimitDate)) {
				this.SQLEntityData = wfr.util.Functions.xorDecrypt(Base64Decoder.decode(this.SQLEntityData.substring(3)));
				this.SQLLimitDate = wfr.util.Functions.xorDecrypt(Base64Decoder.decode(this.SQLLimitDate.substring(3)));
			}

			ResultSet rsEntityData = null;
			try {
				rsEntityData = db.getResultSet(this.SQLEntityData);
				// Only the first row is used; with no rows, entityName and entityField keep their
				// previous values.
				if (rsEntityData.next()) {
					this.entityName = rsEntityData.getString(1);
					this.entityField = rsEntityData.getMetaData().getColumnName(1);
				}
				this.entityTable = wfr.sys.WFRData.getMainTable(this.SQLEntityData);
			} finally {
				wfr.database.DBConnection.close(rsEntityData);
			}
		}
		//Create Forms
		this.createForms(this.createFormList());
		this.menus = this.createSystemMenus(db);
		logger.info("", code, StringDecoder.decode("") + props.getString(StringDecoder.decode("")) + StringDecoder.decode(""));
	}

	/**
	 * Rebuilds the data dictionary maps from the subclass hooks, replacing the maps callers may
	 * already hold.
	 */
	public void loadDataDictonary() throws Exception {
		loadDefaults(createSystemDataTypes(), createSystemDataDictionary());
	}

	/**
	 * Short form with development off, output discarded and no request or interface, so the serial
	 * form cannot be shown.
	 */
	public wfr.sys.WFRData logon(String login, String password, String dataConnection, boolean encrypt, String sessionID, String remoteAddress) throws Exception {
		return logon(login, password, dataConnection, encrypt, sessionID, remoteAddress, false, new PrintWriter(new StringWriter()), null, null);
	}

	/**
	 * Registers each rule element with ruleManager, which must already exist, and records its name
	 * as external when asked. Errors are logged, and rules registered before a failure stay
	 * registered.
	 */
	protected void createXMLRules(String xmlDir, boolean external) throws Exception {
		if (externalRules == null) {
			externalRules = new ArrayList<String>();
		}
		try {
			org.jdom.Document doc = wfr.util.Functions.parseXML(xmlDir, null, false);
			org.jdom.xpath.XPath xpathRules = org.jdom.xpath.XPath.newInstance(StringDecoder.decode(""));
			java.util.List<?> rulesList = xpathRules.selectNodes(doc);
			if (rulesList != null) {
				java.util.Iterator<?> iterator = rulesList.iterator();
				while (iterator.hasNext()) {
					org.jdom.Element xml = (org.jdom.Element) iterator.next();
					ruleManager.createFromXML(db, xml);
					if (external) {
						org.jdom.xpath.XPath xpathName = org.jdom.xpath.XPath.newInstance(StringDecoder.decode(""));
						String ruleName = ((org.jdom.Element) xpathName.selectSingleNode(xml)).getTextTrim();
						externalRules.add(ruleName);
					}
				}
			}
		} catch (Exception e) {
			logger.error("", code, wfr.util.Functions.handleUserErrorMessage(e, getResources()), e);
		}
	}

	public Map<String, WFRForm> getForms() {
		return forms;
	}

	/**
	 * Synchronized. It also replaces the load connection, so later getNewDBConnection calls use
	 * this connection's properties and factory.
	 */
	public synchronized void reloadMenus(wfr.database.DBConnection db) throws Exception {
		logger.info("", code, StringDecoder.decode(""));
		this.db = db;
		menus = createSystemMenus(db);
	}

	protected abstract java.util.List<WFRMenu> createSystemMenus(wfr.database.DBConnection db) throws Exception;

	private WFRAccess getAccess(String dataConnection, wfr.sys.WFRData data) throws Exception {
		if ((dataConnection == null) || (dataConnection.trim().length() == 0)) {
			// A blank or null connection name maps to the default key that create registers.
			dataConnection = StringDecoder.decode("");
		}
		// locks only when the access for this connection is still missing
		if (!access.containsKey(dataConnection)) {
			synchronized (access) {
				// Rechecked inside the lock, so threads that both saw the entry missing end up
				// with a single WFRAccess.
				if (access.containsKey(dataConnection)) {
					return access.get(dataConnection);
				}
				WFRAccess systemAccess = new WFRAccess(this, data.connection());
				access.put(dataConnection, systemAccess);
				return systemAccess;
			}
		} else {
			return access.get(dataConnection);
		}

	}

	public String getSubConnectionsList() {
		return this.subConnectionsList;
	}

	/**
	 * Pooling and memory monitoring are enabled by advanced properties, and pooling is also forced
	 * by a definition file parameter. A named subconnection known to the file gets its own
	 * connection and switches data to that file. Otherwise the main connection creates one with
	 * the shared pool settings. Cursor and page-limit options are then applied from advanced
	 * properties.
	 */
	public wfr.database.DBConnection getNewDBConnection(String user, String password, String dbName, wfr.sys.WFRData data) throws Exception {
		boolean usePool = false;
		boolean useMonitorMemory = false;
		if (getAdvancedProperty(StringDecoder.decode("")).length() > 0) {
			useMonitorMemory = wfr.util.Functions.stringToBoolean(getAdvancedProperty(StringDecoder.decode("")));
		}
		if (getAdvancedProperty(StringDecoder.decode("")).length() > 0) {
			usePool = wfr.util.Functions.stringToBoolean(getAdvancedProperty(StringDecoder.decode("")));
		}
		if (file.getParameter(StringDecoder.decode("")).length() > 0) {
			usePool = true;
		}
		wfr.database.DBConnection newDbCon = null;

		if (dbName != null && dbName.length() > 0) {
			if (this.file.getConnections().containsKey(dbName)) {
				newDbCon = wfr.database.DBConnection.createConnection(this.file.getConnections().get(dbName));
				if (data != null) {
					data.setFile(this.file.getConnections().get(dbName));
				}
				logger.debug("", this.code, StringDecoder.decode("") + this.file.getConnections().get(dbName).getFile() + StringDecoder.decode(""));
			}
		}
		if (newDbCon == null) {
			newDbCon = db.getNewDBConnection(usePool, getPoolProperties(), useMonitorMemory, user, password);
		}

		if (getAdvancedProperty(StringDecoder.decode("")).length() > 0 && wfr.util.Functions.stringToBoolean(getAdvancedProperty(StringDecoder.decode("")))) {
			newDbCon.setOpenCursorOnNewPage(true);
		}

		// The page limit is applied only when the property is numeric, so a malformed value is
		// ignored rather than throwing.
		if (getAdvancedProperty(StringDecoder.decode("")).length() > 0 && wfr.util.Functions.isNumeric(getAdvancedProperty(StringDecoder.decode("")))) {
			newDbCon.setMaxPages(Integer.parseInt(getAdvancedProperty(StringDecoder.decode(""))));
		}

		return newDbCon;
	}

}
