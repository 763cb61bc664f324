/*
 * Base class for rule code: a subclass implements run(Variant...) and inherits a library of
 * operators and built-in functions over Variant values, covering arithmetic, dates, SQL result
 * sets, session attributes, TCP sockets, a progress bar and client calls. create binds each
 * instance to its manager, connection, client and form data, either from the constructor or after
 * getNewInstance clones a prototype. execute passes the rule as a Callable to a one-thread
 * executor under a time limit, and call then runs start, which pairs with end to register the rule
 * with the manager and its ancestors and to track result sets opened during the run. callRule
 * builds callee rules once per name, caches them and links them as children. breakPoint blocks the
 * running thread until another thread calls resumeNext, resumeAll or stop.
 */
package wfr.rules;

import com.oreilly.servlet.Base64Decoder;
import com.oreilly.servlet.Base64Encoder;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.sql.TIMESTAMP;

import unnamed.a;

import wfr.com.CommandLineSystem;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.com.WebrunSocket;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRRuleException;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.WFRConfig;

public abstract class WFRRule implements Cloneable, Callable<Variant> {

	/**
	 * Shared empty array that getCurrentVariables and getCurrentInputs return instead of null, so
	 * callers can loop over the result without a null check.
	 */
	public static final Variant[] BLANK_VARIANTS = new Variant[0];
	/**
	 * Values held in status: start and both resume methods set RUNNING, breakPoint sets PAUSED,
	 * and end sets STOPPED, which is also the initial value.
	 */
	public static final int RUNNING = 0;
	public static final int STOPPED = 1;
	public static final int PAUSED = 2;

	/**
	 * Counter shared by all rules on all threads. start increments it and end decrements it, and
	 * its value marks the nesting depth in the start and end log entries.
	 */
	private static int stackLevel = 0;
	private static Logger logger = Logger.getLogger(WFRRule.class);
	/**
	 * Milliseconds breakPoint sleeps between checks of paused and interrupted, so a resume or stop
	 * takes effect within about one second.
	 */
	private static final int PAUSE_SLEEP = 1000;

	protected Resources resources;

	/**
	 * Static map, so global attributes are visible to every rule instance. The synchronized
	 * wrapper makes each single get, put or remove atomic, but not a read followed by a write.
	 */
	protected static Map<String, Variant> globalVars = Collections.synchronizedMap(new HashMap<String, Variant>());
	
	/**
	 * Names parallel to currentVariables and inputNames parallel to currentInputs.
	 * getVariableValueByName uses the index of a matching name to read the value array.
	 */
	protected String[] variableNames;
	protected String[] inputNames;
	protected boolean developmentMode;
	
	protected Variant[] currentVariables;
	protected Variant[] currentInputs;
	/**
	 * Arguments stored by setInputs for call(), which takes no parameters, to pass on to start.
	 */
	private Variant[] inputs;
	protected boolean paused = false;
	/**
	 * Set only by resumeAll. Once true, breakPoint returns at once, so every later breakpoint in
	 * this rule is skipped.
	 */
	protected boolean resumed = false;
	protected boolean running = false;
	protected boolean interrupted = false;
	protected int status = STOPPED;
	protected String breakPointName = "";
	protected HashMap<String, Object> attributes;
	protected String ruleName;

	protected WFRRuleClient client;
	protected DBConnection connection;
	protected HttpServletResponse response;
	protected HttpServletRequest request;
	protected WFRRuleMetaData metaData = new WFRRuleMetaData();
	protected WFRRuleManager manager;
	protected Date startTime;
	protected Date endTime;
	protected WFRRule parent;
	protected List<WFRRule> children = new ArrayList<WFRRule>();
	protected WFRFormData fields;
	protected boolean audit;
	protected FlowAuditTime flowAuditTime;
	/**
	 * Result sets opened during the current run. start replaces this list, so end and
	 * closeDBObject must only run after start has created it.
	 */
	protected List<Object> openedResultSetList;
	/**
	 * Callee rules by name, filled by callRule so that repeated calls to the same name reuse one
	 * instance.
	 */
	protected HashMap<String, WFRRule> called = new HashMap<String, WFRRule>();

	/**
	 * Limit in seconds, read once when the class loads, that execute applies to the first wait.
	 */
	protected static long defaultTimeout = WFRConfig.config().getInt(a.a(""), a.a(""));

	static {
		// A missing, zero or negative configured value falls back to 60 seconds.
		if (defaultTimeout <= 0L) {
			defaultTimeout = 60L;
		}
	}

	/**
	 * Total limit in seconds for this instance, changed by setTimeout. execute only uses it when
	 * it is larger than defaultTimeout.
	 */
	protected long maxExecutionTime = defaultTimeout;

	/**
	 * Leaves manager, client and connection null, so create must run before any method that uses
	 * them, as getNewInstance does after cloning.
	 */
	@Deprecated
	public WFRRule() {
	}

	public WFRRule(WFRRuleManager manager, DBConnection connection, WFRRuleClient client, WFRFormData fields) {
		super();
		this.create(manager, connection, client, fields);
	}
	
	public void setRuleName(String value){
		this.ruleName = value;
	}
	
	public String getRuleName(){
		return this.ruleName;
	}

	/**
	 * Binds the run context and reads the audit setting. manager must be non-null because its
	 * system supplies resources.
	 */
	public void create(WFRRuleManager manager, DBConnection connection, WFRRuleClient client, WFRFormData fields) {
		this.connection = connection;
		this.client = client;
		this.fields = fields;
		this.manager = manager;
		this.resources = manager.getSys().getResources();
		this.audit = Functions.stringToBoolean(WFRConfig.config().get(a.a(""),a.a("")));
		// flowAuditTime exists only when audit is on, and end calls process on it only under the
		// same flag.
		if (this.audit) {
			this.flowAuditTime = new FlowAuditTime(this);
		}
	}

	/**
	 * Clones this instance as a prototype and rebinds the copy through create, so the copy gets
	 * the new manager, connection, client and form data.
	 */
	public WFRRule getNewInstance(WFRRuleManager manager, DBConnection connection, WFRRuleClient client, WFRFormData fields) throws CloneNotSupportedException {
		WFRRule rule = (WFRRule) this.clone();
		rule.create(manager, connection, client, fields);
		return rule;
	}

	public WFRData getData() {
		return this.client.getData();
	}

	/**
	 * Text of three characters or fewer yields an empty string. Longer text drops its first three
	 * characters, Base64-decodes the rest and passes the bytes through Functions.xorDecrypt.
	 */
	protected final Variant ebfSQLDecrypt(Variant text) throws Exception {
		if (text.toString().length() <= 3) {
			return VariantPool.get("");
		}
		return VariantPool.get(Functions.xorDecrypt(Base64Decoder.decode(text.toString().substring(3))));
	}

	/**
	 * Sums from 0.0, so no arguments gives 0.0.
	 */
	protected final Variant oprAddDouble(Variant... arguments) throws Exception {
		Double response = 0.0D;
		for (Variant argument : arguments) {
			response += argument.getDouble();
		}
		return new Variant(response);
	}

	/**
	 * Subtracts every later argument from the first, e.g. 10, 3, 2 gives 5. It needs at least one
	 * argument, because arguments[0] on an empty array throws ArrayIndexOutOfBoundsException.
	 */
	protected final Variant oprSubtractDouble(Variant... arguments) throws Exception {
		Double response = arguments[0].getDouble();
		for (int i = 1; i < arguments.length; i++) {
			Variant argument = arguments[i];
			response -= argument.getDouble();
		}
		return new Variant(response);
	}

	protected final Variant oprMultiplyDouble(Variant... arguments) throws Exception {
		// An advanced system property chooses between a BigDecimal product and a plain double
		// product. With no arguments both return 1.0.
		boolean useAdvanced = Functions.stringToBoolean(getSystem().getAdvancedProperty(a.a(""), a.a("")));
		if (useAdvanced) {
			// BigDecimal.valueOf uses each double's shortest decimal text, so 0.1 times 3 gives
			// 0.3 here, while the double loop gives 0.30000000000000004.
			BigDecimal response = BigDecimal.valueOf(1.0D);
			for (Variant argument : arguments) {
				response = response.multiply(BigDecimal.valueOf(argument.getDouble()));
			}
			return new Variant(response.doubleValue());
		} else {
			Double response = 1.0D;
			for (Variant argument : arguments) {
				response *= argument.getDouble();
			}
			return new Variant(response);
		}
	}

	/**
	 * long addition wraps silently on overflow, as do the other long operators.
	 */
	protected final Variant oprAddLong(Variant... arguments) throws Exception {
		Long response = 0L;
		for (Variant argument : arguments) {
			response += argument.getLong();
		}
		return new Variant(response);
	}

	/**
	 * Same shape as oprSubtractDouble: the first argument minus the rest, and at least one
	 * argument is required.
	 */
	protected final Variant oprSubtractLong(Variant... arguments) throws Exception {
		Long response = arguments[0].getLong();
		for (int i = 1; i < arguments.length; i++) {
			Variant argument = arguments[i];
			response -= argument.getLong();
		}
		return new Variant(response);
	}

	protected final Variant oprMultiplyLong(Variant... arguments) throws Exception {
		Long response = 1L;
		for (Variant argument : arguments) {
			response *= argument.getLong();
		}
		return new Variant(response);
	}

	/**
	 * Passes the text through Functions.xorDecrypt and Base64-encodes the result, with no
	 * three-character prefix, unlike the input that ebfSQLDecrypt expects.
	 */
	protected final Variant ebfSQLEncrypt(Variant text) throws Exception {
		return VariantPool.get(Base64Encoder.encode(Functions.xorDecrypt(text.toString())));
	}

	// In development mode, blocks here until the rule is resumed or interrupted.
	protected final Variant breakPoint(Variant value, Variant pointName) throws Exception {
		// Runs only when development mode is on and resumeAll has not been called on this rule or
		// on a descendant.
		if (!this.resumed && this.developmentMode) {
			this.status = PAUSED;
			// Cleared first so that a null pointName does not leave the previous breakpoint's name
			// visible to getBreakPointName.
			this.breakPointName = "";
			if (pointName != null) {
				this.breakPointName = pointName.toString();
			}
			this.paused = true;
			// Another thread must clear paused, through resumeNext or resumeAll, to end this loop.
			// Exceptions from sleep, including interruption, are ignored.
			while (this.paused) {
				try {
					Thread.sleep(PAUSE_SLEEP);
				} catch (Exception exception) {
				}
				// Lets stop() end a paused rule: the loop ends by throwing rather than by
				// resuming.
				this.checkInterrupt();
			}
		}
		return value;
	}

	protected final Variant debug(Variant value) throws Exception {
		return value;
	}

	protected final Variant callRule(WFRRule from, String ruleName, boolean developmentMode) throws Exception {
		return this.callRule(from, ruleName, developmentMode, (Variant[]) null);
	}

	protected final Variant callRule(WFRRule from, String ruleName, boolean developmentMode, List<Variant> arguments) throws Exception {
		Variant[] argumentsArray = new Variant[arguments.size()];
		return this.callRule(from, ruleName, developmentMode, arguments.toArray(argumentsArray));
	}

	/**
	 * Sets development mode on this rule, not on the callee, which takes the flag from
	 * manager.getRuleClass instead.
	 */
	protected final Variant callRule(WFRRule from, String ruleName, boolean developmentMode, Variant... arguments) throws Exception {
		this.setDevelopmentMode(developmentMode);
		// A rule calling itself by name runs run() again on the same instance, skipping start and
		// end, so no new child, result-set list or log entry is created for the nested run.
		if (from != null && from.getRuleName().equals(ruleName)) {
			return this.run(arguments);
		}
		WFRRule rule = called.get(ruleName);
		// The first call to a name builds the callee and copies request, response and resources
		// from this rule. Later calls reuse the cached instance with those settings unchanged.
		if (rule == null) {
			rule = manager.getRuleClass(ruleName, client, connection, fields, developmentMode);
			rule.setParent(from);
			rule.setRequest(this.request);
			rule.setResponse(this.response);
			rule.setResources(this.resources);
			called.put(ruleName, rule);
		}

		// Resuming the callee marks it and all its ancestors as resumed, so breakpoints in the
		// callee are skipped too.
		if (this.resumed) {
			rule.resumeAll();
		}

		// start resets the callee's run state, so reusing a cached instance is fine after its
		// previous run has ended.
		return rule.start(arguments);
	}

	protected final void checkInterrupt() throws Exception {
		if (this.interrupted) {
			throw new WFRException(ExceptionMessage.ERROR_ADMINISTRATOR_STOPPED_RULE_EXECUTION, this.ruleName);
		}
	}

	protected final Variant doNothing(Variant value) {
		return value;
	}

	public abstract Variant run(Variant... arguments) throws Exception;

	/**
	 * Executa com tempo limite, caso exceda, para de executar
	 */
	public final Variant execute(Variant... arguments) throws Exception {

		// Returned as is only if the task completes with that value.
		Variant response = Variant.VARIANT_NULL;

		ExecutorService executorService = Executors.newFixedThreadPool(1);
		FutureTask<Variant> task = new FutureTask<Variant>(this);
		// Resources, request and response are read on the calling thread before the task starts,
		// because call runs on the executor's thread, where start installs resources again.
		this.resources = Resources.getThreadResources();
		this.request = HTMLInterface.CURRENT_REQUEST.get();
		this.response = HTMLInterface.CURRENT_RESPONSE.get();
		this.setInputs(arguments);
		executorService.execute(task);
		try {
			try {
				// The first wait always uses defaultTimeout, even when maxExecutionTime is
				// smaller.
				response = task.get(defaultTimeout > 0 ? defaultTimeout : 60, TimeUnit.SECONDS);
			} catch (TimeoutException exception) {
				if (this.maxExecutionTime <= defaultTimeout) {
					throw exception;
				} else {
					// Waits only for the remainder. With defaultTimeout 60 and maxExecutionTime
					// 90, it waits 60 and then 30 seconds more before giving up.
					response = task.get(this.maxExecutionTime - defaultTimeout, TimeUnit.SECONDS);
				}
			}
		} catch (TimeoutException exception) {
			// cancel(true) interrupts the worker thread. The rule stops only if its code reacts to
			// the interrupt, such as a sleep in breakPoint, which ignores it, or a blocking call
			// that throws.
			task.cancel(true);
			throw new WFRException(ExceptionMessage.ERROR_EXCEEDED_TIME_STOPPED_RULE_EXECUTION, this.ruleName, this.maxExecutionTime);
		} catch (ExecutionException exception) {
			Throwable throwable;
			// Rethrows the rule's own exception so callers see the same type as from a direct
			// start. Errors stay wrapped in ExecutionException.
			if ((throwable = exception.getCause()) instanceof Exception) {
				throw (Exception) throwable;
			} else {
				throw exception;
			}
		} finally {
			// Each execute builds its own one-thread pool. shutdown lets a still-running task
			// finish but frees the pool once it does.
			executorService.shutdown();
		}

		return response;
	}

	public Variant run() throws Exception {
		return this.run((Variant[]) null);
	}

	/**
	 * Seconds. It only takes effect when the rule is started through execute.
	 */
	protected final void setTimeout(long timeout) {
		this.maxExecutionTime = timeout;
	}

	/**
	 * method is read as a long and passed with the other texts to Functions.getURL.
	 */
	protected final Variant ebfHttpConnection(Variant urlWithPort, Variant location, Variant method, Variant attribute, Variant content) throws Exception {
		return new Variant(Functions.getURL(urlWithPort.toString(), location.toString(), method.getLong(), attribute.toString(), content.toString()));
	}

	/**
	 * A null, empty or all-blank value throws, naming the first missing field in the order server,
	 * then user.
	 */
	protected final void validateDBConnectionData(String server, String user) throws WFRRuleException {
		if (server == null || server.trim().length() == 0) {
			throw new WFRRuleException(ExceptionMessage.ERROR_RULE_DATA_DATABASE_CONNECTION_REQUIRED, this.ruleName, new ExceptionMessage[]{ExceptionMessage.LABEL_SERVER});
		}
		if (user == null || user.trim().length() == 0) {
			throw new WFRRuleException(ExceptionMessage.ERROR_RULE_DATA_DATABASE_CONNECTION_REQUIRED, this.ruleName, new ExceptionMessage[]{ExceptionMessage.LABEL_USER});
		}
	}

	/**
	 * Same checks with database between server and user.
	 */
	protected final void validateDBConnectionData(String server, String database, String user) throws WFRRuleException {
		if (server == null || server.trim().length() == 0) {
			throw new WFRRuleException(ExceptionMessage.ERROR_RULE_DATA_DATABASE_CONNECTION_REQUIRED, this.ruleName, new ExceptionMessage[]{ExceptionMessage.LABEL_SERVER});
		}
		if (database == null || database.trim().length() == 0) {
			throw new WFRRuleException(ExceptionMessage.ERROR_RULE_DATA_DATABASE_CONNECTION_REQUIRED, this.ruleName, new ExceptionMessage[]{ExceptionMessage.LABEL_DATABASE});
		}
		if (user == null || user.trim().length() == 0) {
			throw new WFRRuleException(ExceptionMessage.ERROR_RULE_DATA_DATABASE_CONNECTION_REQUIRED, this.ruleName, new ExceptionMessage[]{ExceptionMessage.LABEL_USER});
		}
	}

	/**
	 * Returns whether the result set has data, closing it in every case, including on exception,
	 * through closeDBObject, which also removes it from this rule's and its ancestors' tracking
	 * lists.
	 */
	protected final Variant ebfSQLEOFCloseRS(Variant query) throws Exception {
		ResultSet resultSet = null;
		try {
			resultSet = query.getResultSet();
			return VariantPool.get(hasData(resultSet));
		} finally {
			this.closeDBObject(resultSet);
		}
	}

	protected final Variant ebfSQLFieldCloseRS(Variant query, Variant field) throws Exception {
		Variant response = Variant.VARIANT_NULL;
		ResultSet resultSet = null;
		try {
			resultSet = query.getResultSet();
			if (hasData(resultSet)) {
				Object object;
				// Oracle TIMESTAMP values become java.util.Date through dateValue. Other column
				// values pass through unchanged, and an empty result set yields VARIANT_NULL.
				if ((object = resultSet.getObject(field.getString())) instanceof TIMESTAMP) {
					response = VariantPool.get(((TIMESTAMP) object).dateValue());
				} else {
					response = VariantPool.get(object);
				}
			}
		} finally {
			this.closeDBObject(resultSet);
		}
		return response;
	}

	/**
	 * Overridable test used by both CloseRS helpers.
	 */
	protected boolean hasData(ResultSet resultSet) throws Exception {
		return DBConnection.resultSetHasData(resultSet);
	}

	/**
	 * Both branches arrive already evaluated, so this chooses between values and does not skip
	 * work.
	 */
	protected final Variant oprIF(Variant ifValue, Variant trueValue, Variant falseValue) throws Exception {
		if (ifValue.getBoolean()) {
			return trueValue;
		}
		return falseValue;
	}

	protected final Variant ebfGetSessionAttribute(Variant name, Variant global) throws Exception {
		Variant response = null;
		// A command-line system always uses the global map, whatever the caller asked for, as do
		// the set and remove helpers.
		if (this.manager.getSys() instanceof CommandLineSystem) {
			global = Variant.VARIANT_TRUE;
		}
		if (global.getBoolean()) {
			response = globalVars.get(name.toString());
		} else {
			response = VariantPool.get(this.client.getAttribute(name.toString()));
		}
		// A missing global key gives VARIANT_NULL rather than null.
		return response == null ? Variant.VARIANT_NULL : response;
	}

	public final static Variant getGlobalSessionAttribute(Variant key) {
		Variant value;
		if ((value = globalVars.get(key.toString())) == null) {
			value = Variant.VARIANT_NULL;
		}
		return value;
	}

	protected final Variant ebfSetSessionAttribute(Variant name, Variant value, Variant global) throws Exception {
		if (this.manager.getSys() instanceof CommandLineSystem) {
			global = Variant.VARIANT_TRUE;
		}
		String variableName = name.toString();
		// The previous value is read before the write so that it can be returned.
		Variant oldValue = this.ebfGetSessionAttribute(name, global);
		if (global.getBoolean()) {
			globalVars.put(variableName, value);
		} else {
			// The client stores the unwrapped object, while the global map keeps the Variant
			// itself.
			this.client.setAttribute(variableName, value.getObject());
		}
		return oldValue == null ? Variant.VARIANT_NULL : oldValue;
	}

	/**
	 * Static path, usable without a rule instance. It always writes to the global map and returns
	 * the earlier value or VARIANT_NULL.
	 */
	public final static Variant setGlobalSessionAttribute(Variant name, Variant value) {

		String variableName = name.toString();
		Variant oldValue = WFRRule.getGlobalSessionAttribute(name);
		globalVars.put(variableName, value);
		return oldValue == null ? Variant.VARIANT_NULL : oldValue;
	}

	public final static Variant removeGlobalSessionAttribute(Variant name) {
		Variant oldValue = WFRRule.getGlobalSessionAttribute(name);
		globalVars.remove(name.toString());
		return oldValue == null ? Variant.VARIANT_NULL : oldValue;
	}

	protected final Variant ebfRemoveSessionAttribute(Variant name, Variant global) throws Exception {
		if (this.manager.getSys() instanceof CommandLineSystem) {
			global = Variant.VARIANT_TRUE;
		}
		Variant oldValue = this.ebfGetSessionAttribute(name, global);
		if (global.getBoolean()) {
			globalVars.remove(name.toString());
		} else {
			this.client.removeAttribute(name.getString());
		}
		return oldValue == null ? Variant.VARIANT_NULL : oldValue;
	}

	/**
	 * Runs from start's finally block, so it runs after both a normal return and an exception.
	 */
	protected final void end() {
		if (this.parent != null) {
			this.parent.removeChild(this);
		}
		this.status = STOPPED;
		this.running = false;
		this.interrupted = false;
		this.endTime = new Date();
		// Only the outermost rule closes the remaining result sets. A child moves its list into
		// the parent's list, so sets opened by a callee stay open until the root rule ends.
		if (this.parent == null) {
			for (Object resultSet : this.openedResultSetList) {
				DBConnection.closeObject(resultSet);
			}
		} else {
			for (Object o : this.openedResultSetList) {
				this.parent.openedResultSetList.add(o);
			}
		}
		if (this.audit) {
			this.flowAuditTime.process();
		}
		// Cleared after the handover so that a cached callee that runs again does not carry old
		// entries.
		this.openedResultSetList.clear();
		this.manager.removeRunningRule(this);
		logger.info("", this.getSystem().getCode(), a.a("") + stackLevel + a.a("") + this.getRuleName(), a.a("") + this.endTime);
		// Pairs with the increment in start. A self-call through callRule changes neither side.
		stackLevel--;
	}

	public WFRSystem getSystem() {
		return this.client.getSystem();
	}

	/**
	 * Two regex passes: the first replaces each match with the value of the variable or input
	 * named by its group 1, read from the rule passed as from. The second replaces each match of
	 * another pattern with a fixed string.
	 */
	protected final String parseJavaContent(WFRRule from, String content) throws Exception {

		StringBuffer newContent = new StringBuffer();

		Matcher matcher;
		Pattern pattern = Pattern.compile(a.a(""));

		matcher = pattern.matcher(content);

		while (matcher.find()) {
			// quoteReplacement keeps $ and \ in a variable's value literal. An unknown name throws
			// WFRRuleException from getVariableValueByName.
			matcher.appendReplacement(newContent, Matcher.quoteReplacement(from.getVariableValueByName(matcher.group(1)).toString()));
		}

		matcher.appendTail(newContent);
		content = newContent.toString();
		newContent = new StringBuffer();
		pattern = Pattern.compile(a.a(""));
		matcher = pattern.matcher(content);

		while (matcher.find()) {
			matcher.appendReplacement(newContent, a.a(""));
		}

		matcher.appendTail(newContent);
		return newContent.toString();
	}

	protected final Variant ebfTCPIPConnection(Variant server, Variant port) throws Exception {

		Variant response = Variant.VARIANT_NULL;

		String serverIP = server.getTrimString();
		String portNumber = port.getTrimString();

		// A blank server becomes null for WebrunSocket. A blank port returns VARIANT_NULL without
		// connecting, and a non-numeric port throws NumberFormatException.
		if (serverIP.length() == 0) {
			serverIP = null;
		}
		if (portNumber.trim().length() > 0) {
			response = VariantPool.get(new WebrunSocket(serverIP, Integer.parseInt(portNumber)));
		}
		return response;
	}

	protected final Variant ebfTCPIPDataReadLine(Variant connection) throws Exception {

		Object socket;

		// A value that is not a WebrunSocket, including null, yields VARIANT_NULL instead of an
		// error. The same holds for the char reader.
		if ((socket = connection.getObject()) == null || !(socket instanceof WebrunSocket)) {
			return Variant.VARIANT_NULL;
		}

		return VariantPool.get(((WebrunSocket) socket).readLine());
	}

	protected final Variant ebfTCPIPDataReadChar(Variant connection) throws Exception {

		Object socket;

		if ((socket = connection.getObject()) == null || !(socket instanceof WebrunSocket)) {
			return Variant.VARIANT_NULL;
		}

		return VariantPool.get(((WebrunSocket) socket).readChar());
	}

	protected final Variant ebfTCPIPDataSentString(Variant connection, Variant data) throws Exception {

		// Writes only when both the socket and the data are present. It always returns
		// VARIANT_NULL.
		Object socket = connection.getObject();
		Object text = data.getObject();
		if (socket != null && socket instanceof WebrunSocket && text != null) {
			((WebrunSocket) socket).write(text.toString());
		}

		return Variant.VARIANT_NULL;
	}

	protected final Variant ebfTCPIPgetIPConnection() throws Exception {
		return VariantPool.get(InetAddress.getLocalHost().getHostAddress());
	}

	/**
	 * Closes the object and removes it from this rule's list, then repeats both steps up the
	 * parent chain, so an ancestor that inherited it does not close it again at the end.
	 */
	protected void closeDBObject(Object object) {
		DBConnection.closeObject(object);
		this.openedResultSetList.remove(object);
		if (this.parent != null) {
			this.parent.closeDBObject(object);
		}
	}

	protected final Variant ebfWithProgressBar(Variant option, Variant title, Variant line) throws Exception {
		if (option.getBoolean()) {
			if (this.getAttribute(a.a("")) == null) {
				this.client.showProgressBar(title.toString());
				this.setAttribute(a.a(""), 0);
			}
			int count = (Integer) this.getAttribute(a.a(""));
			this.client.setTextProgressBar(title.toString());
			// A line value of zero or less passes 0.0 instead of dividing.
			this.client.incProgressBar((line.getDouble() > 0 ? ((double) count / line.getDouble().doubleValue()) * 100 : 0.0));
			this.setAttribute(a.a(""), count + 1);
		} else if (this.getAttribute(a.a("")) != null) {
			this.removeAttribute(a.a(""));
			this.client.closeProgressBar();
		}

		return option;
	}

	/**
	 * Literal, non-regex replacement of every occurrence. The search resumes after the inserted
	 * text, so a replacement that contains find is not rescanned: "aa" with find "a" and replace
	 * "aa" gives "aaaa".
	 */
	protected String replaceAll(String source, String find, String replace) {
		StringBuilder stringBuilder = new StringBuilder(source);
		int start = 0;
		int index;
		while ((index = stringBuilder.indexOf(find, start)) != -1) {
			int end = index + find.length();
			start = index + replace.length();
			if (index >= 0 && end <= stringBuilder.length()) {
				stringBuilder.replace(index, end, replace);
			}
		}
		return stringBuilder.toString();
	}

	protected String replaceFirst(String source, String find, String replace) {
		StringBuilder stringBuilder = new StringBuilder(source);
		// If find is absent, start is -1, the bounds check fails and the source is returned
		// unchanged.
		int start = stringBuilder.indexOf(find);
		int end = start + find.length();
		if (start >= 0 && end <= stringBuilder.length()) {
			stringBuilder.replace(start, end, replace);
		}
		return stringBuilder.toString();
	}

	protected String translate(String input, Object... params) {
		// Without form data, translation proceeds with a null form.
		if (this.fields == null) {
			return Functions.translate(input, (String) null, this.getSystem().getApplicationResources(), params);
		}
		return Functions.translate(input, this.fields.getForm(), this.getSystem().getApplicationResources(), params);
	}

	/**
	 * Returns VARIANT_NULL when the value has no date. Otherwise it returns the requested Calendar
	 * field as a long, so a March date with MONTH gives 3.
	 */
	protected Variant getFromDate(Variant value, int field) throws Exception {
		Variant response = Variant.VARIANT_NULL;
		Date date;
		if ((date = value.getDate()) != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			long result = calendar.get(field);
			// Calendar months are zero-based
			if (field == Calendar.MONTH) {
				result += 1L;
			}
			response = new Variant(Long.valueOf(result));
		}
		return response;
	}

	/**
	 * Variable names are searched before input names, so a variable hides an input with the same
	 * name. A name in neither list throws WFRRuleException.
	 */
	public Variant getVariableValueByName(String name) throws WFRRuleException {
		boolean isVariable = false;
		boolean isInput = false;
		int position = -1;
		if (this.variableNames != null) {
			for (position = 0; position < this.variableNames.length; position++) {
				if (variableNames[position].equals(name)) {
					isVariable = true;
					break;
				}
			}
		}
		if (!isVariable && this.inputNames != null) {
			for (position = 0; position < this.inputNames.length; position++) {
				if (inputNames[position].equals(name)) {
					isInput = true;
					break;
				}
			}
		}
		Variant response;
		// position is only used after a match, which leaves it at the matching index.
		if (isVariable) {
			response = this.currentVariables[position];
		} else if (isInput) {
			response = this.currentInputs[position];
		} else {
			throw new WFRRuleException(ExceptionMessage.ERROR_RULE_VARIABLE_NOT_FOUND, name, new Object[]{this.ruleName});
		}
		return response;
	}

	public final String getStatus() {
		// Maps status to a label for each of the three codes, with a fallback label for any other
		// value.
		switch (this.status) {
			case RUNNING:
				return a.a("");
			case STOPPED:
				return a.a("");
			case PAUSED:
				return a.a("");
			default:
				return a.a("");
		}
	}

	public String getBreakPointName() {
		return breakPointName;
	}

	public boolean isDevelopmentMode() {
		return developmentMode;
	}

	protected final Variant ebfDataExportToDBF(Variant variant, Variant file) throws Exception {

		Functions.exportResultSetToDBF(variant.getResultSet(), file.getString());

		return Variant.VARIANT_NULL;
	}

	/**
	 * Adds, for each later argument, its day of the month as a number of days. From 10 January, a
	 * second date on 5 February gives 15 January.
	 */
	protected final Variant ebfDateSumDay(Variant... arguments) throws Exception {
		Calendar before = null;
		Calendar now;
		before = Calendar.getInstance();

		before.setTime(arguments[0].getDate());
		now = Calendar.getInstance();
		for (int i = 1; i < arguments.length; i++) {
			now.setTime(arguments[i].getDate());
			before.add(Calendar.DATE, now.get(Calendar.DATE));
		}

		return new Variant(before.getTime());
	}

	/**
	 * Subtracts each later argument's day of the month, e.g. 20 March minus a date on the 5th
	 * gives 15 March.
	 */
	protected final Variant ebfDateSubtractDay(Variant... arguments) throws Exception {
		Calendar before = null;
		Calendar now;
		before = Calendar.getInstance();

		before.setTime(arguments[0].getDate());
		now = Calendar.getInstance();
		for (int i = 1; i < arguments.length; i++) {
			now.setTime(arguments[i].getDate());
			before.add(Calendar.DATE, -now.get(Calendar.DATE));
		}

		return new Variant(before.getTime());
	}

	/**
	 * Calendar.MONTH is zero-based, so a later date in March subtracts 2 months and one in January
	 * subtracts none.
	 */
	protected final Variant ebfDateSubtractMonth(Variant... arguments) throws Exception {
		Calendar before = null;
		Calendar now;
		before = Calendar.getInstance();

		before.setTime(arguments[0].getDate());
		now = Calendar.getInstance();
		for (int i = 1; i < arguments.length; i++) {
			now.setTime(arguments[i].getDate());
			before.add(Calendar.MONTH, -now.get(Calendar.MONTH));
		}
		return new Variant(before.getTime());
	}

	/**
	 * Subtracts the full year number of each later date from the first date.
	 */
	protected final Variant ebfDateSubtractYear(Variant... arguments) throws Exception {
		Calendar before = null;
		Calendar now;
		before = Calendar.getInstance();

		before.setTime(arguments[0].getDate());
		now = Calendar.getInstance();
		for (int i = 1; i < arguments.length; i++) {
			now.setTime(arguments[i].getDate());
			before.add(Calendar.YEAR, -now.get(Calendar.YEAR));
		}
		return new Variant(before.getTime());
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setInputs(Variant... inputs) {
		this.inputs = inputs;
	}

	public final Variant start() throws Exception {
		return this.start((Variant[]) null);
	}

	/**
	 * Resources are installed on the current thread first, so the rule code sees them even when
	 * start runs on the executor thread.
	 */
	public final Variant start(Variant... inputs) throws Exception {
		Resources.setThreadResources(this.resources);
		stackLevel++;
		logger.info("", this.getSystem().getCode(), a.a("") + stackLevel + a.a("") + this.getRuleName(), a.a("") + new Date());
		try {
			// addChild registers this rule with its parent and every further ancestor.
			if (this.parent != null) {
				this.parent.addChild(this);
			}
			this.interrupted = false;
			this.running = true;
			this.status = RUNNING;
			this.openedResultSetList = new ArrayList<Object>();
			this.startTime = new Date();
			this.manager.addRunningRule(this);
			// The result of run is returned only after end has run in the finally block.
			return this.run(inputs);
		} finally {
			this.end();
		}
	}

	public WFRRuleClient getClient() {
		return client;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	public WFRRuleMetaData getMetaData() {
		return this.metaData;
	}

	public final Variant[] getCurrentVariables() {
		return this.currentVariables == null ? WFRRule.BLANK_VARIANTS : this.currentVariables;
	}

	public final Variant[] getCurrentInputs() {
		return this.currentInputs == null ? WFRRule.BLANK_VARIANTS : this.currentInputs;
	}

	public void setParent(WFRRule parent) {
		this.parent = parent;
	}

	public WFRRule getParent() {
		return this.parent;
	}

	public List<WFRRule> getChildren() {
		return children;
	}

	/**
	 * Recurses up first, so each ancestor's children list holds all running descendants, not only
	 * direct ones.
	 */
	public void addChild(WFRRule rule) {
		if (this.parent != null) {
			this.parent.addChild(rule);
		}
		this.children.add(rule);
	}

	/**
	 * Mirrors addChild: removes the rule here and from every ancestor.
	 */
	public void removeChild(WFRRule rule) {
		this.children.remove(rule);
		if (this.parent != null) {
			this.parent.removeChild(rule);
		}
	}

	public final boolean isPaused() {
		return this.paused;
	}

	public final boolean isRunning() {
		return this.running;
	}

	public void setDevelopmentMode(boolean developmentMode) {
		this.developmentMode = developmentMode;
	}

	/**
	 * Only sets a flag. The rule stops at its next checkInterrupt, such as inside a paused
	 * breakPoint loop.
	 */
	public final void stop() {
		this.interrupted = true;
	}

	/**
	 * Releases the current breakpoint only. Later breakpoints still pause, because resumed stays
	 * false.
	 */
	public final void resumeNext() {
		this.paused = false;
		this.status = RUNNING;
	}

	/**
	 * Marks this rule and all its ancestors as resumed, so breakpoints stop pausing in the whole
	 * chain.
	 */
	public final void resumeAll() {
		if (this.parent != null) {
			this.parent.resumeAll();
		}
		this.resumed = true;
		this.paused = false;
		this.status = RUNNING;
	}

	protected final WFRComponent findComponent(String formGuid, String componentName) {
		// Returns null when no form has that GUID.
		WFRForm form = this.client.getSystem().getFormByGuid(formGuid);
		if (form == null) {
			return null;
		}
		return form.getComponentByName(componentName);
	}

	/**
	 * Entry point for execute's FutureTask, using the inputs stored by setInputs.
	 */
	public Variant call() throws Exception {
		return VariantPool.get(this.start(this.inputs));
	}

	/**
	 * The attribute map is created on first write. Reads and removes before that return null.
	 */
	protected void setAttribute(String name, Object object) {
		if (this.attributes == null) {
			this.attributes = new HashMap<String, Object>();
		}
		this.attributes.put(name, object);
	}

	protected Object getAttribute(String name) {
		if (this.attributes == null) {
			return null;
		}
		return this.attributes.get(name);
	}

	protected Object removeAttribute(String name) {
		if (this.attributes == null) {
			return null;
		}
		return this.attributes.remove(name);
	}

	public String[] getInputNames() {
		return inputNames;
	}

	public String[] getVariableNames() {
		return variableNames;
	}

	public Resources getResources() {
		return this.resources;
	}

	public void setResources(Resources resources) {
		this.resources = resources;
	}

	protected final Variant callClientFunction(String functionName, Variant ... arguments) throws Exception {

		StringBuilder code = new StringBuilder();

		// Builds the call text from the function name and the encoded arguments, then hands it to
		// the client. It always returns VARIANT_NULL.
		code.append(a.a("") + functionName + a.a(""));

		if (arguments != null && arguments.length > 0) {
			for (Variant argument : arguments) {
				code.append(argument.toJS()).append(a.a(""));
			}
			// Drops the single character appended after the last argument.
			code.deleteCharAt(code.length() - 1);
		}

		code.append(a.a(""));
		this.client.executeJavascript(code.toString());

		return Variant.VARIANT_NULL;

	}

	/**
	 * Derived from the identity hash, so it is not guaranteed unique across rules.
	 */
	public int getRID() {
		return Math.abs(hashCode());
	}
}
