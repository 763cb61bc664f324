/*
 * Keeps one user's web state for one system: login credentials, the WFRData connection wrapper,
 * the skin, grid orders and cached field defaults. getInstance stores it as a session attribute
 * keyed by the system code and returns it on later requests. logonSys fills in the user and data
 * through the system's logon and counts failed attempts; checkAccess, checkLogon and the
 * check*Authorization methods then gate requests on a non-empty user and password. The rendering
 * and streaming methods (designForm, designComSearch, designImageStream, writeStream, executeRule)
 * read from data, so logonSys or connect must have set it first. When serialized, only sysCode
 * survives and readObject reloads the WFRSystem; the session binding callbacks set the session
 * timeout and close data when the session ends.
 */
package wfr.sys.HTMLInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.Writer;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import unnamed.a;

import wfr.com.ActionType;
import wfr.com.ComponentInterface;
import wfr.com.WFRAccessUser;
import wfr.com.WFRAction;
import wfr.com.WFRComponent;
import wfr.com.WFRDefaultValue;
import wfr.com.WFRExport;
import wfr.com.WFRFieldDefaultValue;
import wfr.com.WFRForm;
import wfr.com.WFRImage;
import wfr.com.WFRSkin;
import wfr.com.WFRSystem;
import wfr.com.WFRTabableField;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRAccessDenied;
import wfr.exceptions.WFRCompileException;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRMustChangePassword;
import wfr.exceptions.WFRUserNotLogged;
import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.sys.Criteria;
import wfr.sys.Data;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRLoader;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.JS;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class HTMLInterface
implements HttpSessionBindingListener, Serializable {
	/**
	 * Pairs a map of fields with an ordered list for one grid; getOrder hands out a fresh empty
	 * instance when none is stored, without putting it into orders.
	 */
	public class WFRGridOrder {
		public HashMap fields = new HashMap();
		public ArrayList order = new ArrayList();

		public WFRGridOrder() {
		}
	}

	private static Logger logger = Logger.getLogger(HTMLInterface.class);
	private static final long serialVersionUID = -8933230054373894904L;

	/**
	 * Access levels for checkAccess: ACCESS_TYPE_REPORT skips the credential check while webModule
	 * is true, and ACCESS_TYPE_ALL always runs it.
	 */
	public static final int ACCESS_TYPE_ALL = 1;
	public static final int ACCESS_TYPE_REPORT = 2;
	/**
	 * executeRule tries these three patterns in order (literal, then field without database
	 * lookup, then field) on each parameter definition; group 1 holds the literal value or the
	 * field name.
	 */
	private static final Pattern fieldNoDBAwarePattern = Pattern.compile(a.a(""));
	private static final Pattern literalPattern = Pattern.compile(a.a(""));
	private static final Pattern fieldPattern = Pattern.compile(a.a(""));
	/**
	 * executeRule reads the current request from here to fall back to a raw request parameter;
	 * when it holds null, that fallback is skipped.
	 */
	public static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<HttpServletRequest>();
	public static final ThreadLocal<HttpServletResponse> CURRENT_RESPONSE = new ThreadLocal<HttpServletResponse>();

	private WFRSkin.WFRSkinInfo skin;
	private WFRSkin.WFRUserInfo userInfo;
	private WFRData data;
	private Resources resources;
	private boolean webModule = false;
	/**
	 * Starts true and is replaced at each successful logon by the logged user's isInternal value.
	 */
	private boolean isinternal;
	private String remoteHost;
	private String remoteAddress;
	/**
	 * An empty string means "not logged in"; the checks call length() on these, and both the
	 * constructor and a failed logon set them to "".
	 */
	private String user;
	private String password;
	/**
	 * Failed-logon counter against maxTries (5): tries must exceed 5 before logonSys refuses, so
	 * six failures are attempted normally and the seventh is rejected without calling the system;
	 * only a successful logon resets it.
	 */
	private int tries;
	private final int maxTries;
	/**
	 * Keys are built by getOrder as a fixed prefix, then the system code, then the caller's key.
	 */
	private Map<String, WFRGridOrder> orders;
    private HTMLShortcut shortcut;
    /**
     * Form code to (field name to default value), filled lazily by getFieldDefaultValue.
     */
    private Map<String, Map<String, WFRFieldDefaultValue>> defaultValuesMap;
    private Map<String, List<WFRTabableField>> tabableFieldMap;
    private WFRAccessUser accessuser;
    /**
     * Passed to setMaxInactiveInterval, so the unit is seconds; valueBound overwrites the 120
     * default from configuration.
     */
    private int sessionTime;
	private AccessType access;

	/**
	 * sys is transient, so sysCode is the part that survives serialization and lets readObject
	 * reload the system.
	 */
	private String sysCode;
	private transient WFRSystem sys;

	public void checkAccess(boolean checkDisabledUser)
		throws WFRAccessDenied, WFRUserNotLogged, WFRMustChangePassword {
		checkAccess(checkDisabledUser, ACCESS_TYPE_ALL);
	}

	/**
	 * Any value other than ACCESS_TYPE_REPORT takes the default branch and behaves like
	 * ACCESS_TYPE_ALL.
	 */
	public void checkAccess(boolean checkDisabledUser, int accessType)
		throws WFRAccessDenied, WFRUserNotLogged, WFRMustChangePassword {
		switch (accessType) {
		case ACCESS_TYPE_ALL:
		default:
			doCheckAccess(checkDisabledUser);
			break;
		case ACCESS_TYPE_REPORT:
			if (webModule == false)
				doCheckAccess(checkDisabledUser);
			break;
		}
	}

	/**
	 * Denies access when either credential is empty; the disabled-user check on accessuser runs
	 * only when requested and an access user is present.
	 */
	private void doCheckAccess(boolean checkDisabledUser)
		throws WFRAccessDenied, WFRUserNotLogged, WFRMustChangePassword {

		if (user.length() == 0 || password.length() == 0)
			throw new WFRAccessDenied(ExceptionMessage.ERROR_DENIED_ACCESS);
		if (checkDisabledUser && accessuser != null)
			accessuser.checkAccess(false);
	}

	/**
	 * Same credential test as doCheckAccess, but the access user check always runs when accessuser
	 * is set.
	 */
	public void checkAuthentication()
		throws WFRAccessDenied, WFRUserNotLogged, WFRMustChangePassword {

		if (user.length() == 0 || password.length() == 0)
			throw new WFRAccessDenied(ExceptionMessage.ERROR_DENIED_ACCESS);
		if (accessuser != null)
			accessuser.checkAccess(false);
	}

	public Map<String, WFRGridOrder> getOrders() {
		return orders;
	}

	public WFRGridOrder getOrder(String key) {
		WFRGridOrder o = orders.get(a.a("") + sys.getCode() + key);
		if (o == null) {
			o = new WFRGridOrder();
		}
		return o;
	}

	public String getRemoteHost() {
		return this.remoteHost;
	}

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public void setWebModule(boolean webModule) {
		this.webModule = webModule;
	}

	/**
	 * Reached through getInstance in this class; sets the logged-out defaults (empty credentials,
	 * anonymous access user, NORMAL access, zero tries).
	 */
	private HTMLInterface(WFRSystem sys) {
		orders = new HashMap<String, WFRGridOrder>();
		access = AccessType.NORMAL;
		user = "";
		password = "";
		tries = 0;
		maxTries = 5;
		accessuser = WFRAccessUser.ANONYMOUS_USER;
		isinternal = true;
		defaultValuesMap = new HashMap<String, Map<String,WFRFieldDefaultValue>>();
		tabableFieldMap = new HashMap<String, List<WFRTabableField>>();
		remoteHost = "";
		remoteAddress = "";
		sessionTime = 120;
		this.sys = sys;
		this.sysCode = sys.getCode();
	}

	public static HTMLInterface getInstance(HttpServletRequest request,
			String encCode) throws Exception {
		return getInstance(request, encCode, null);
	}

	/**
	 * Reuses the instance stored in the session under the system code or creates and stores a new
	 * one; storing it fires valueBound. Resources are replaced on every call, so the instance
	 * carries those of the latest request.
	 */
	public static HTMLInterface getInstance(HttpServletRequest request,
			String encCode, String resourcesCode) throws Exception {
		HTMLInterface htmli = (HTMLInterface) (request.getSession()
				.getAttribute(a.a("") + encCode));
		Resources resources;
		// A null or blank resources code falls back to the request's default resources.
		if (resourcesCode == null || resourcesCode.trim().length() == 0) {
			resources = Resources.getInstance(request);
		} else {
			resources = Resources.getInstance(request, resourcesCode);
		}
		if (htmli == null) {
			WFRSystem sys = WFRLoader.getWFR(encCode).getSystem();
			htmli = new HTMLInterface(sys);

			request.getSession().setAttribute(a.a("") + encCode,
					htmli);
		}
		htmli.setResources(resources);
		return htmli;
	}

	public static HTMLInterface getInstance(HttpServletRequest request)
		throws Exception {
		// The system code comes from a request parameter, or from a request attribute when the
		// parameter is absent; if both are missing, null is passed on.
		String encCode = request.getParameter(a.a(""));
        if(encCode == null && request.getAttribute(a.a("")) != null){
        	encCode = String.valueOf(request.getAttribute(a.a("")));
        }
		return getInstance(request, encCode);
	}

	private void setResources(Resources resources) throws Exception {
		this.resources = resources;
	}

	public WFRSystem getSystem() {
		return sys;
	}

	/**
	 * defaultReadObject must run first so that sysCode is restored before it is used to look up
	 * the transient sys again.
	 */
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException, Exception {
		in.defaultReadObject();
		sys = WFRLoader.getWFR(sysCode).getSystem();
	}

	public boolean isInternal() {
		return isinternal;
	}

	/**
	 * Closes the data connection only for a session that never logged in.
	 */
	public void disconnectIfNotLogged() {
		if (user == null || user.length() == 0) {
			disconnect();
		}
	}

	public boolean isRootManager() {
		if (accessuser != null)
			return accessuser.isRootManager();

		return false;
	}

	public boolean isManager() {
		// Managership is checked against the system's real code rather than getCode.
		if (accessuser != null)
			return accessuser.isManagerOf(sys.getRealCode());
		return false;
	}

	public boolean isAuthenticated() {
		return user != null && user.length() > 0;
	}

	public AccessType getAccess() {
		return access;
	}

	public void setAccess(AccessType access) {
		this.access = access;
	}

	public WFRAccessUser getAcessUser() {
		return accessuser;
	}

	public void logonSys(PrintWriter out, String user, String password, String system, HttpServletRequest request, HttpServletResponse response, boolean ignoreUserLevel, boolean printScript) throws Exception {
		logonSys(out, user, password, system, request, response, ignoreUserLevel, printScript, true);
	}

	/**
	 * Logs on through the system, stores credentials and the access user, resets skin and access,
	 * checks whether the password must be changed, and can print a redirect script; every failure
	 * increments tries before rethrowing.
	 */
	public void logonSys(PrintWriter out, String user, String password, String system, HttpServletRequest request, HttpServletResponse response, boolean ignoreUserLevel, boolean printScript, boolean loading) throws Exception {
		try {
			// This rejection is itself caught below, so it also increments tries and clears the
			// credentials.
			if (tries > maxTries) {
				throw new WFRUserNotLogged(
						ExceptionMessage.ERROR_ACCESS_LIMIT_EXCEEDED, user,
						password);
			}
			// The development flag reflects the access type before this logon; access is reset to
			// NORMAL a few lines later.
			data = sys.logon(user, password, system, ignoreUserLevel, request
					.getRemoteHost(), request.getRemoteAddr(), getAccess() == AccessType.DEVELOPMENT,
					out, request, this);
			// Credentials are stored only after the system accepts the logon.
			this.user = user;
			this.password = password;

			//recupera o usuario logado no objeto
			accessuser = data.getUser();

			this.isinternal = accessuser.isInternal();

			// Clearing skin makes getSkin reload it for the new user; access returns to NORMAL, so
			// development mode must be set again after each logon.
			skin = null;
			access = AccessType.NORMAL;
			// When the authentication property matches a fixed value, the password-change check is
			// skipped only when user and password both equal fixed values; otherwise it always
			// runs.
			if (sys.getProperty(ComponentProperty.REQUER_AUTENTICACAO).equalsIgnoreCase(a.a(""))) {
				if (!user.equals(a.a("")) || !password.equals(a.a(""))){
					accessuser.checkMustChangePasswordAtLogon();
				}
			} else {
				accessuser.checkMustChangePasswordAtLogon();
			}

			// The redirect URL reuses the current query string when there is one and otherwise
			// appends the system code; a non-loading logon adds an extra suffix before the closing
			// part.
			if (printScript) {
				out.println("");
				String url = a.a("");
				if (request.getQueryString() != null
						&& request.getQueryString().length() > 0) {
					url += request.getQueryString();
				} else {
					url += a.a("") + sys.getCode();
				}
				if (!loading) {
					url += a.a("");
				}
				url += a.a("");
				out.println(url);
				out.println("");
			}
			tries = 0;
			logger.info(getUser(), getSystem().getCode(), a.a(""), a.a("")
					+ user + a.a("") + new Date()
					+ a.a("") + sys.getCode() + a.a("")
					+ request.getRemoteAddr());
			// A new shortcut helper is built for each successful logon.
			this.shortcut = new HTMLShortcut(this);
		} catch (Exception e) {
			// A must-change-password failure keeps the credentials so the user stays identified
			// for the change step; any other failure clears them, which makes isAuthenticated
			// false. data may already hold the new connection if a later step threw.
			tries++;
			if(!(e instanceof WFRMustChangePassword)){
				this.user = "";
				this.password = "";
			}
			throw e;
		}
	}

	/**
	 * Errors from closing are ignored, and data is nulled either way so that connect creates a
	 * fresh one.
	 */
	public void disconnect() {
		try {
			if (data != null) {
				data.close(null);
			}
		} catch (Exception e) {
		} finally {
			this.data = null;
		}
	}

	/**
	 * Creates the data wrapper only when none exists, bound to the current access user (anonymous
	 * before logon).
	 */
	public void connect() throws Exception {
		if (data == null) {
			data = new WFRData(sys, this);
			data.setUser(accessuser);
		}
	}

	/**
	 * The connection is closed here when the serial check throws.
	 */
	public void checkSerial() throws Exception {
		DBConnection conn = sys.getNewDBConnection();
		try {
			sys.checkSerial(conn);
		} catch (Exception e) {
			conn.closeConnection();
			throw e;
		}
	}

	/**
	 * beginWork and endWork do nothing while no data wrapper exists.
	 */
	public void beginWork(HttpServletRequest request) {

		if (data != null) {
			data.beginWork(request);
		}
	}

	public void endWork(HttpServletRequest request) {
		if (data != null) {
			data.endWork(request);
		}
	}

	public WFRData getData() {
		return data;
	}

	public void checkJSPAccess(Writer out, boolean checkDisabledUser)
			throws Exception {
		checkJSPAccess(out, checkDisabledUser, ACCESS_TYPE_ALL);
	}

	/**
	 * On any access failure it writes a script block containing the exception message to out, then
	 * rethrows so the caller still stops.
	 */
	public void checkJSPAccess(Writer out, boolean checkDisabledUser,
			int accessType) throws Exception {
		PrintWriter outPW = new PrintWriter(out);
		try {
			checkAccess(checkDisabledUser, accessType);
		} catch (Exception e) {
			outPW.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
			outPW.println("");
			outPW.println(a.a(""));
			outPW.println(a.a("") + e.getMessage() + a.a(""));
			outPW.println(a.a(""));
			outPW.println("");
			throw e;
		}
	}

	/**
	 * The rule code is used as the action name looked up on the system component; with null out
	 * and request, the refresh step after execution is skipped.
	 */
	public void executeRule(String ruleCode) throws Exception {
		executeRule(getSystem(), ruleCode, new WFRFormData(), null, null, null);
	}

	public void executeRule(ComponentInterface c, String action,
			WFRFormData formData, PrintWriter out, HttpServletRequest request,HttpServletResponse response)
			throws Exception {
		WFRAction ruleAction = null;
		// Only the first action registered for the name is considered; a missing or empty list
		// returns without doing anything.
		List actions = c.getActions(action);
		if (actions == null || actions.size() <= 0) return; 
		ruleAction = (WFRAction) actions.get(0);
		// only the rule execution action is handled here
		if (ruleAction.getCode() == ActionType.EXECUTE_RULE.getCode()){
			String ruleCode = ruleAction.getParam(a.a(""));
			// An empty rule code parameter ends the call silently.
			if(ruleCode.equals("")) return;
			try {
				WFRRuleClient client = new WFRRuleClient(this.sys, this.data,out, request);
				WFRRule r = sys.getRuleManager().getRuleClass(ruleCode, client,
						data.connection(), formData, isDevelopmentMode());
				List paramsL = Functions.stringToList(ruleAction.getParam(a.a("")), a.a(""));
				// The array is sized to the rule's declared inputs and prefilled with
				// VARIANT_NULL, so definitions matching no pattern, and inputs without a
				// definition, arrive as null. Definition i fills input i.
				Variant[] ps = new Variant[r.getInputNames().length];

				for (int i = 0; i < ps.length; i++) {
					ps[i] = Variant.VARIANT_NULL;
				}

				for (int i = 0; i < paramsL.size(); i++) {
					String paramDef = (String) paramsL.get(i);

					Matcher matcher;
					// A literal definition passes its captured text through VariantPool.
					matcher = literalPattern.matcher(paramDef);
					if (matcher.find()) {
						String value = matcher.group(1);
						ps[i] = VariantPool.get(value);
					} else {
						matcher = fieldNoDBAwarePattern.matcher(paramDef);
						if (matcher.find()) {
							String fieldName = matcher.group(1);
							// The value comes from the form data first; when it is null and the
							// component has a form, the request parameter named by a prefix plus
							// the field component's code is used instead.
							Object value = formData.getValue(fieldName);
							if (value == null && c.getForm() != null) {
								WFRComponent fieldComponent = c.getForm().getComponentByName(fieldName);
								HttpServletRequest httpRequest = HTMLInterface.CURRENT_REQUEST.get();
								if (fieldComponent != null && httpRequest != null) {
									value = httpRequest.getParameter(a.a("") + fieldComponent.getCode());
								}
							}
							if (value == null) {
								ps[i] = Variant.VARIANT_NULL;
							} else {
								// Non-null values are converted to the type given by the rule's
								// metadata for input position i.
								ps[i] = new Variant(r.getMetaData().get(i), value.toString());
							}
						} else {
							matcher = fieldPattern.matcher(paramDef);
							if (matcher.find()) {
								String fieldName = matcher.group(1);
								Object value = formData.getValue(fieldName);
								if (value == null) {
									ps[i] = Variant.VARIANT_NULL;
								} else {
									// Data values are wrapped as they are; anything else is
									// converted through the rule's metadata for position i.
									if(value instanceof Data){
										ps[i] = new Variant(value);
									}
									else ps[i] = new Variant(r.getMetaData().get(i), value.toString());
								}
							}
						}
					}
				} 
				// The rule runs inside a transaction that is committed only when execute returns
				// normally.
				data.connection().startTransactionIfNecessary();
				r.execute(ps);
				data.connection().commitTransaction();
				if(request != null){
					// A non-empty component code parameter asks for a refresh:
					// updateResultSetWithChanged returns the changed components, and each is
					// re-rendered through innerHTML.
					String componentCode = (request.getParameter(a.a("")) == null ? "" : request.getParameter(a.a("")));
					boolean refresh = componentCode.length() > 0;
					if(refresh){
						List ccs = formData.updateResultSetWithChanged(data);
						// The opening and closing wrapper lines are skipped when writing into an
						// InnerPrintWriter.
						if(!(out instanceof InnerPrintWriter)){
							out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
							out.println(a.a(""));
						}
						for(int i=0;i<ccs.size();i++){
							HTMLElement element = HTMLElementFactory.getInstance(this, data, (WFRComponent)ccs.get(i), sys, formData.getResultSet(), out);
							element.setHttpServletRequest(request);
							element.setHttpServletResponse(response);
							element.innerHTML(new WFRPrintWriter(out), "");
						}
						if(!(out instanceof InnerPrintWriter)){
							out.println(a.a(""));
						}
					}
				}
			} finally {
				// Runs whether execution succeeded or not, so a failure before the commit leaves
				// no open transaction; errors from the rollback are swallowed so the original
				// exception propagates.
				try {
					if(data != null){
						data.connection().rollbackTransaction();
					}
				} catch (Exception e) {}
			}
		}
	
	}

	/**
	 * Writes a script that redirects back with the system code, the URL-encoded message and the
	 * user; a null exception gives an empty message and user. The stack trace is stored in the
	 * session as a JavaScript string, and all errors are swallowed.
	 */
	public void designLogon(PrintWriter out, HttpServletRequest request,
			WFRUserNotLogged e, Resources resources) {
		try {

			out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
			String back = a.a("") + sys.getCode() + a.a("")
					+ URLEncoder.encode(e == null ? "" : e.getShowMessage(resources), Settings.CHARSET)
					+ a.a("") + (e == null ? "" : e.getUser());

			request.getSession().setAttribute(
					a.a(""),
					Functions.stringToJs(Functions.getStackTrace(e, resources)));

			out.println("");
			out.println(a.a(""));
			out.println(a.a("") + back + a.a(""));
			out.println(a.a(""));
			out.println("");

		} catch (Exception ex) {
		}
	}

	/**
	 * The String parameter sys shadows the field, so the redirect uses this.sys for the system
	 * code and appends the parameter at the end.
	 */
	public void designLogon(PrintWriter out, HttpServletRequest request,
			WFRCompileException e, Resources resources, String sys) {
		try {
			out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
			out.println("");
			String back = a.a("")
					+ this.sys.getCode()
					+ a.a("")
					+ URLEncoder.encode(e == null ? "" : e.getShowMessage(resources),  Settings.CHARSET)
					+ a.a("") + sys;

			request.getSession().setAttribute(
					a.a(""),
					Functions.stringToJs(Functions.getStackTrace(e, resources)));

			out.println(a.a("") + back + a.a(""));
			out.println("");

		} catch (Exception ex) {
		}
	}

	public void designForm(String formCode, PrintWriter out,
			HttpServletRequest request, HttpServletResponse response,
			String criteriaCode, int absoluteDetailPriority, boolean search,
			int mode) throws Exception {
		HTMLForm form = createForm(formCode, out, request, response,
				criteriaCode, search);
		designForm(form, absoluteDetailPriority, mode);
	}

	/**
	 * Mode 0 opens the form for editing and mode 1 for inclusion; any other value designs it
	 * without either. Access is applied before positioning and design.
	 */
	public void designForm(HTMLForm form, int absoluteDetailPriority,
			int showMode) throws Exception {
		form.setAccess(access);
		form.absolute(absoluteDetailPriority);
		if (showMode == 0) {
			form.edit();
		}
		if (showMode == 1) {
			form.include();
		}
		
		form.design();
	}

	/**
	 * Serves grid search and navigation: countColVal of -1 searches across the whole form, while
	 * any other value names a component whose navigation element is used. countColVal must be
	 * numeric, or parseInt throws.
	 */
	public void designComSearch(int searchType, int showType,
			HttpServletRequest request, HttpServletResponse response,
			PrintWriter out) throws Exception {

		ArrayList values = new ArrayList();
		ArrayList columns = new ArrayList();
		ArrayList types = new ArrayList();
		ArrayList fieldName = new ArrayList();

		String form = Functions.fromISOtoBASE(request
				.getParameter(a.a("")));
		String countColVal = request.getParameter(a.a(""));

		String column = request.getParameter(a.a(""));
		String navigationAction = Functions.fromISOtoBASE(request
				.getParameter(a.a("")));
		// Each flag is false when its parameter is absent and true only when the parameter equals
		// a fixed value.
		boolean ajax = (request.getParameter(a.a("")) == null ? false
				: (request.getParameter(a.a("")).equals("") ? true : false));
		boolean download = (request.getParameter(a.a("")) == null ? false
				: (request.getParameter(a.a("")).equals("") ? true
						: false));

		// Row -1 means no requested position; the reposition step further down needs a row above
		// 0.
		int row = request.getParameter(a.a("")) == null ? -1 : Integer
				.parseInt(request.getParameter(a.a("")));

		HTMLNavigationShow navigation;
		WFRForm wfrForm = sys.getForm(form, data.connection());
		ResultSet rs;

		// For the web module, the form must appear in the configured list or among the system's
		// external forms, or access is refused.
		if (webModule) {
			List permiteForms = WFRConfig.config().getList(a.a(""),
					a.a(""));
			if (permiteForms.indexOf(form) == -1 && sys.getExternalForms().indexOf(wfrForm.getGuid()) == -1) {
				throw new WFRException(
						ExceptionMessage.ERROR_FORM_EXTERNAL_ACCESS_NOT_ALLOWED);
			}
		}

		if (ajax) {
			response.setContentType(a.a("") + Settings.CHARSET);
		}

		if (ajax || download) {
			response.setHeader(a.a(""), a.a(""));
			response.setHeader(a.a(""), a.a(""));
			response.setDateHeader(a.a(""), 0 );
		}

		if (column == null) {
			column = "";
		}

		// The column list and field-name list are split from request values, and index i keeps
		// only entries whose i-th value parameter is non-empty, so columns, values, types and
		// fieldName stay aligned. Example: with 3 columns and only value 1 filled in, each list
		// ends with one entry.
		if (Integer.parseInt(countColVal) == -1) {
			ArrayList colunaSearch = (ArrayList) Functions.stringToList(column,
					a.a(""));
			ArrayList valorSearch = (ArrayList) Functions.stringToList(Functions
					.fromISOtoBASE(request.getParameter(a.a(""))), a.a(""));

			colunaSearch.trimToSize();
			valorSearch.trimToSize();

			int count = colunaSearch.size();

			for (int i = 0; i < count; i++) {

				if (request.getParameter(a.a("") + i).length() > 0) {
					values.add(Functions.fromISOtoBASE(request
							.getParameter(a.a("") + i)));
					columns.add(colunaSearch.get(i));
					types.add(request.getParameter(a.a("") + i));
					fieldName.add(valorSearch.get(i));
				}
			}
		} else {
			// Single-column search leaves fieldName empty, so the encryption loop below does
			// nothing.
			columns
					.add(column);
			values.add(Functions.fromISOtoBASE(request
					.getParameter(a.a(""))));
			types.add(request.getParameter(a.a("")));
		}

		columns.trimToSize();
		values.trimToSize();
		types.trimToSize();
		fieldName.trimToSize();

		// The full HTML page header is written only for a normal page, not for ajax or download
		// responses.
		if (!ajax && !download) {

			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a("") + getSkin().getCss() + a.a(""));
			out.println(a.a(""));
			out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
			out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
			out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
			out.println(a.a("") + Settings.CHARSET + a.a(""));
			out.println(a.a(""));
			out.println("");
			out.println(a.a(""));
			out.println(a.a("") + getSkin().getDir() + a.a(""));
			out.println(a.a(""));
			out.println("");
			out.println(a.a(""));
		}

		if (Integer.parseInt(countColVal) == -1) {

			HTMLForm htmlForm = createForm(form, out, request, response, "",
					false);
			navigation = (HTMLNavigationShow) htmlForm.getSearch();
			((HTMLFormSearch) navigation).setShowType(showType);
			// Search values for encrypted components are encrypted so they match the stored form.
			for (int i = 0; i < fieldName.size(); i++) {

				List list = htmlForm.getWFRForm().getComponentsByField((String) fieldName.get(i));
				if (list.size() > 0 && ((WFRComponent) list.get(0)).isCrypt()) {
					values.set(i, Functions
							.encrypt((String) values.get(i)));
				}
			}

		} else {
			// Otherwise navigation comes from the element built for the named component over the
			// form's result set.
			rs = data.getFormResultSet(form, request);
			WFRComponent tab = wfrForm.getComponent(countColVal);

			navigation = (HTMLNavigationShow) HTMLElementFactory.getInstance(
					this, data, tab, sys, rs, out);
			((HTMLElement) navigation).setHttpServletRequest(request);

		}
		if (navigationAction == null) {
			navigationAction = a.a("");
		}
		// Repositions only when a row above 0 was requested and the cursor is not already there.
		if (row > 0 && navigation.getNavigationResultSet() != null && row != navigation.getNavigationResultSet().getRow()) {
			navigation.getNavigationResultSet().absolute(row);
		}

		// Search type 1 runs a search with the collected columns; any other type navigates with
		// the requested action, or a default one when none was given.
		if (searchType == 1) {
			navigation.searchResults(columns, values, types, ajax, download);
		} else {

			navigation.navigateResults(navigationAction, ajax, download);
		}
		if (!ajax && !download && showType == 1) {
			// outermost form: countColVal is -1 for the enclosing form
			if (Integer.parseInt(countColVal) <= 0) {
				out.println("");
				out.println(a.a("") + (getData().getFormLink(form).size() != 0) + a.a(""));
				out.println(a.a(""));
				out.println("");
			}
			out.println(a.a(""));
			out.println(a.a(""));

		}
	}

	/**
	 * Streams a field of the module's form result set through writeStream.
	 */
	public void designImageStream(String module, String criteria, String fieldName, PrintWriter out,
			HttpServletResponse response,ServletContext context) throws Exception {
		ResultSet rs = data.getFormResultSet(module);
		writeStream(rs, fieldName, response,context);
	}

	/**
	 * Redirects to the image file when it already exists; otherwise it extracts the image from the
	 * database into a cache file once, then redirects to that location.
	 */
	public void designImageStream(String code,
			HttpServletResponse response,ServletContext context) throws Exception {
		File f = new File(WFRConfig.dir() + a.a("") + WFRImage.getImagePath(this.sys.getCode(),code));

		if (f.exists()) {
			response.sendRedirect(WFRImage.getImagePath(this.sys.getCode(),code));
		} else {

			File recursive = new File(WFRConfig.dir() + a.a("") + code
					+ a.a(""));
			// The parent directories are created first so that the FileOutputStream below can open
			// the file.
			recursive.getParentFile().mkdirs();

			if (!recursive.exists()) {
				ResultSet rs = null;

				try {
					rs = data.connection().getResultSet(
							a.a("") + code
									+ a.a(""));

					if (rs.next()) {
						InputStream input = null;
						OutputStream output = null;
						try {
							input = rs
									.getBinaryStream(a.a(""));
							// With no row or a null stream, no file is written, but the redirect
							// below still happens.
							if (input != null) {
								int len = 0;
								// Copies in 1024-byte chunks until read returns -1.
								byte[] buffer = new byte[1024];
								output = new FileOutputStream(recursive);

								while ((len = input.read(buffer)) >= 0) {
									output.write(buffer, 0, len);
								}
							}
						} finally {
							if (input != null)
								input.close();
							if (output != null)
								output.close();
						}
					}
				} finally {
					DBConnection.close(rs);
				}
			}
			response.sendRedirect(a.a("") + code + a.a(""));
		}
	}

	/**
	 * Runs the form's SQL with the given criteria and streams the field of the first row through
	 * writeStream.
	 */
	public void designImageStream(String tabela, String field, String criteria,
			HttpServletResponse response,ServletContext context) throws Exception {
		WFRForm f = sys.getForm(tabela, data.connection());
		ResultSet rs = null;
		try {
			rs = data.doMasterDetail(null, f.getSQL(),
					new Criteria(criteria), false);
			writeStream(rs, field, response,context);
		} finally {
			DBConnection.close(rs);
		}
	}

	/**
	 * Same as the previous overload, but the query runs on the form's own connection obtained from
	 * the data connection.
	 */
	public void designImageStream(String tabela, String field, String criteria,
			HttpServletResponse response,HttpServletRequest request,ServletContext context) throws Exception {
		WFRForm f = sys.getForm(tabela, data.connection());
		ResultSet rs = null;
		try {
			rs = data.doMasterDetail((ResultSet) null, f.getSQL(),
					new Criteria(criteria), false, f.getConnection(data
							.connection()));
			writeStream(rs, field, response,context);
		} finally {
			DBConnection.close(rs);
		}
	}

	/**
	 * A binary column is streamed straight to the response. Otherwise the column holds a path
	 * under the files directory: an existing file is copied once into the public directory and the
	 * client is redirected to it. A missing file leaves input null, so only the content type is
	 * set.
	 */
	public void writeStream(ResultSet rs, String field, HttpServletResponse response,ServletContext context) throws Exception {
		InputStream input = null;
		if (WFRData.isBinary(rs, field)) {
			input = rs.getBinaryStream(field);
		} else {
			File f = new File(WFRConfig.filesDir() + File.separator + rs.getString(field));
			new File(f.getParent()).mkdirs();
			if (f.exists()) {
				File dest = new File(WFRConfig.dir() + a.a("") + rs.getString(field));
				new File(dest.getParent()).mkdirs();
				if(!dest.exists()) Functions.copyFileTo(f, dest);
				response.sendRedirect(a.a("") + rs.getString(field));
				return;
			}
		}
		response.setContentType(a.a(""));
		OutputStream output = null;
		if (input != null) {
			int len = 0;
			int blobLength = 0;
			output = response.getOutputStream();
			try {

				byte[] buffer = new byte[1024];
				while ((len = input.read(buffer)) >= 0) {
					// blobLength accumulates the total bytes written across all chunks.
					blobLength += len;
					output.write(buffer, 0, len);
				}
				response.setContentLength(blobLength);
			} finally {
				input.close();
				output.close();
			}
		}
	}

	/**
	 * Builds a condition from fieldsN and valuesF paired by index, using one separator for the
	 * first pair and another before each later pair; both lists must have the same length. The
	 * first row found is passed to the ResultSet overload.
	 */
	public void writeStream(String criteria, String table, List fieldsN,
			List valuesF, HttpServletResponse response,ServletContext context) throws Exception {
		String sep = "";
		for (int i = 0; i < fieldsN.size(); i++) {
			if (i == 0) {
				sep = a.a("");
			} else {
				sep += a.a("");
			}
			sep += (String) fieldsN.get(i) + a.a("")
					+ (String) valuesF.get(i)
					+ a.a("");
		}
		ResultSet rs = null;
		try {

			String sql = a.a("") + table + a.a("") + criteria
					+ sep;
			rs = data.connection().getResultSet(
					sql);
			if (rs.next()) {
				writeStream(rs, table,response,context);
			}
		} finally {
			DBConnection.close(rs);
		}
	}

	/**
	 * Writes the same digital bytes into every field bound to the component, using the component's
	 * import-code property.
	 */
	public void updateDigital(String form, String fieldDigital,
			byte[] digitalByte, String cdTipoDigital, boolean edicao,
			PrintWriter out, HttpServletRequest request,HttpServletResponse response) throws Exception {
		WFRForm tabela = sys.getForm(form, data.connection());
		WFRComponent c = tabela.getComponent(fieldDigital);
		HTMLForm htmlForm = createForm(form, out, request, response, "", true);
		String[] fieldDig = c.getFields();
		for (int i = 0, size = fieldDig.length; i < size; i++) {
			String fieldTemplate = fieldDig[i];
			htmlForm.writeDigitalToStream(fieldTemplate, c.getProperty(ComponentProperty.CAMPO_COD_IMP_DIGITAL), digitalByte,
					cdTipoDigital, edicao);
		}
	}

	/**
	 * Writes the same file into every field bound to the component.
	 */
	public void updateFile(String form, String fieldDigital, File file,
			PrintWriter out, HttpServletRequest request,HttpServletResponse response) throws Exception {
		WFRForm tabela = sys.getForm(form, data.connection());
		WFRComponent c = tabela.getComponent(fieldDigital);
		HTMLForm htmlForm = createForm(form, out, request, response, "", true);
		String[] fieldDig = c.getFields();
		for (int i = 0, size = fieldDig.length; i < size; i++) {
			String fieldTemplate = fieldDig[i];
			htmlForm.writeFileToStream(fieldTemplate, file);
		}
	}

	/**
	 * An empty criteria string builds the form without a Criteria object; otherwise the string is
	 * parsed into one. criteria must not be null.
	 */
	public HTMLForm createForm(String form, PrintWriter out,
			HttpServletRequest request, HttpServletResponse response,
			String criteria, boolean search) throws Exception {
		HTMLForm htmlform = null;
		if (criteria.length() == 0) {
			htmlform = new HTMLForm(this, sys,
					form, data, out, search, true, request);
		} else {
			htmlform = new HTMLForm(this, sys,
					form, data, out, new Criteria(criteria), search, true,
					false, request);
		}
		htmlform.setHttpServletRequest(request);
		htmlform.setHttpServletResponse(response);
		htmlform.setAccess(getAccess());
		return htmlform;
	}

	public WFRExport getExport(Writer out) {
		PrintWriter pw = new PrintWriter(out);
		return new WFRExport(data.connection(), pw);
	}

	/**
	 * Both branches pass the criteria string through, using "" when it is empty; the request and
	 * response are attached before returning.
	 */
	public HTMLReportBuilder createReport(String form, PrintWriter out,
			HttpServletRequest request, HttpServletResponse response,
			String criteria, boolean search) throws Exception {
		HTMLReportBuilder htmlform = null;
		if (criteria.length() == 0) {
			htmlform = new HTMLReportBuilder(this, sys,
					form, data, out, "", search, true, true);
		} else {

			htmlform = new HTMLReportBuilder(this, sys,
					form, data, out, criteria, search, true, true);
		}
		htmlform.setHttpServletRequest(request);
		htmlform.setHttpServletResponse(response);
		return htmlform;
	}

	/**
	 * Returns null for an empty string and c otherwise; a null argument throws
	 * NullPointerException.
	 */
	public String checkNull(String c) {
		if (!c.equals("")
				&& !c
						.equals("")) {
			return c;
		} else {
			return null;
		}
	}

	public Resources getResources() {
		return this.resources;
	}

	public void setPassword(String password) {
		this.password = password;

	}

	public String getPassword() {
		return this.password;

	}

	public String getUser() {
		return user;
	}

	public int getSessionTime() {
		return sessionTime;
	}

	public void setSessionTime(int sessionTime) {
		this.sessionTime = sessionTime;
	}
	
	public Map<String, List<WFRTabableField>> getTabableFieldMap(){
		return this.tabableFieldMap;
	}
	
	public Map<String, Map<String, WFRFieldDefaultValue>> getDefaultValuesMap(){
		return this.defaultValuesMap;
	}

	public WFRFieldDefaultValue getFieldDefaultValue(String formCode, WFRSystem system, String fieldName) {
		WFRFieldDefaultValue value = null;
		Map<String, WFRFieldDefaultValue> values = defaultValuesMap.get(formCode);
		try {
			// loads the form's default values once and caches them
			if (values == null || values.isEmpty()) {
				values = new HashMap<String, WFRFieldDefaultValue>();
				WFRDefaultValue defaultValue = new WFRDefaultValue(user);
				defaultValue.carregarFieldDefaultValueMap(values, formCode, system);
				defaultValuesMap.put(formCode, values);
			}
			value = values.get(fieldName);
		} catch (IOException e) {
			logger.error(getUser(), getSystem().getCode(), e.getMessage(), e);
		}
		return value;
	}
	
	/**
	 * Always false while a user is logged in; otherwise it reports the flag set by setWebModule.
	 */
	public boolean getWebModule(){
		if(user.length() != 0 && password.length() != 0)
			return false;
		return webModule;
	}
	
	/**
	 * @return the shortcut
	 */
	public HTMLShortcut getShortcut() {
		return shortcut;
	}

	public WFRSkin.WFRUserInfo getUserInfo() {
		// Loaded once for the current user and cached; logonSys does not clear this field.
		if (userInfo == null) {
			userInfo = sys.getSkin().getUserInfo(user);
		}
		return userInfo;
	}

	public WFRSkin.WFRSkinInfo getSkin() {
			// Cached after the first call and cleared by logonSys; a logged-in user gets their own
			// skin and anyone else gets the system default.
			if (skin == null){
				if(user.length()>0)
					skin = sys.getSkin().getSkin(user);
				else
					skin = sys.getSkin().getDefaultSkin();
			}
		return skin;
	}
	
	public boolean isDevelopmentMode() {
		return access == AccessType.DEVELOPMENT;
	}

	/**
	 * Authenticated users pass. Others may open a form only when it is already loaded and its GUID
	 * is listed among the system's external forms.
	 */
	public void checkFormAuthorization(String formCode) throws Exception {
		if (!this.isAuthenticated()) {
			if (!sys.formIsLoaded(formCode)) {
				throw new WFRException(
						ExceptionMessage.ERROR_CANNOT_ACCESS_EXTERNAL_FORM_NOT_LOADED);
			}
			WFRForm form = sys.getForm(formCode, null);
			if (!sys.getExternalForms().contains(form.getGuid())) {
				throw new WFRException(
						ExceptionMessage.ERROR_CANNOT_ACCESS_EXTERNAL_FORM);
			}
		}
	}
	
	/**
	 * Authenticated users pass; others need the report code in the system's external reports.
	 */
	public void checkReportAuthorization(String reportCode) throws Exception {
		if (!this.isAuthenticated()) {
			if (!sys.getExternalReports().contains(reportCode)) {
				throw new WFRException(
						ExceptionMessage.ERROR_CANNOT_VIEW_EXTERNAL_REPORT,
						reportCode);
			}
		}
	}
	
	/**
	 * Authenticated users pass; others need the rule code in the system's external rules.
	 */
	public void checkRuleAuthorization(String ruleCode) throws Exception {
		if (!this.isAuthenticated()) {
			if (!sys.getExternalRules().contains(ruleCode)) {
				throw new WFRException(
						ExceptionMessage.ERROR_CANNOT_EXECUTE_EXTERNAL_RULE,
						ruleCode);
			}
		}
	}
	
	public void checkLogon() throws WFRUserNotLogged {
		if (user.length() == 0 || password.length() == 0) {
			throw new WFRUserNotLogged(ExceptionMessage.LABEL_EMPTY_STRING);
		}
	}

	public void checkLogon(HttpServletRequest request,
			HttpServletResponse response, PrintWriter out) throws Exception {
		// When not logged in, it throws unless the authentication property matches a fixed value;
		// in that case it logs on automatically with fixed credentials and prints the redirect
		// script.
		if (user.length() == 0 || password.length() == 0) {
			String requerAutenticacao = sys.getProperty(ComponentProperty.REQUER_AUTENTICACAO);
			if (!requerAutenticacao.equalsIgnoreCase(a.a(""))) {
				throw new WFRUserNotLogged(ExceptionMessage.LABEL_EMPTY_STRING);
			} else {
				logonSys(out, a.a(""), a.a(""), null, request, response,
						false, true);
			}
		}

	}

	@Override
	public void valueBound(HttpSessionBindingEvent e) {
		// Runs when getInstance stores the instance in the session; the configured timeout
		// (default 120 seconds) replaces sessionTime and is applied to the session.
		sessionTime =  WFRConfig.config().getInt(a.a(""),a.a(""), 120);
		
		e.getSession().setMaxInactiveInterval(this.sessionTime);
		logger.info(getUser(), getSystem().getCode(), a.a("") + e.getSession().getId() + a.a("")
				+ e.getSession().getMaxInactiveInterval() + a.a(""));			
	}
	
	@Override
	public void valueUnbound(HttpSessionBindingEvent event) {
		// Runs when the session drops the attribute, including at session end: it logs the logout
		// for a logged-in user and closes the data wrapper with the session. Every exception is
		// swallowed.
		try {
			if (user.length() > 0) {
				logger
						.info(getUser(), getSystem().getCode(), a.a(""), a.a("") + user + a.a("")
								+ new Date() + a.a("")
								+ sys.getCode());
			}
			if (data != null) {
				data.close(event.getSession());
			}
			logger.info(getUser(), getSystem().getCode(), a.a("") + event.getSession().getId());	
		} catch (Exception e) {

		}
	}
}
