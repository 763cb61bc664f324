/*
 * Reads a system's function catalogue and its categories from two queries, then turns the loaded
 * entries into a generated Java class and a JavaScript file. setWebrunFunctions fills the methods
 * list that compileJavaFunctions and compileJavascriptFunctions read, so it has to run before
 * them, and removeFromSession later swaps in an empty list. The JavaScript build also records the
 * file's path and a hash of its text. getRulesFunctionsName uses them so the returned URL changes
 * whenever the script text changes. The methods that touch this state are synchronized on the
 * instance.
 */
package wfr.rules;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * Catalogue of the functions (FlowMethod) that the rules of a system call:
 * loads them from the database, compiles their Java sources into one class
 * and writes their JavaScript sources into one file that the forms import.
 * Tables: see wfr/database/schema.sql.
 */
public class FlowMethodsManager {

	private static Logger logger = Logger.getLogger(FlowMethodsManager.class);

	/** Package of the compiled Java functions' classes. */
	public static final String FUNCTIONS_PACKAGE = "wfr.rules.methods";

	/** The functions are kept in the table that the system import writes (wfr/database/schema.sql). */
	private static final String CATEGORY_SQL = "SELECT DISTINCT CAT_CODIGO, CAT_DESCRICAO, CAST(NULL AS INTEGER) FROM FR_FUNCAO WHERE CAT_CODIGO IS NOT NULL";

	/**
	 * Columns are read by position (1 to 13) in setWebrunFunctions, so reordering this select list
	 * means changing those indexes too.
	 */
	private static final String METHOD_SQL = "SELECT FUN_CODIGO, FUN_NOME, FUN_NOME_CHAMADA, FUN_DESCRICAO, FUN_RESUMO, FUN_COMPATIBILIDADE, FUN_TIPO, FUN_RETORNO, "
			+ "FUN_PARAMETROS, FUN_CODIGO_JAVA, FUN_CODIGO_JAVASCRIPT, FUN_CODIGO_BANCO, CAT_CODIGO FROM FR_FUNCAO ORDER BY FUN_NOME";

	private final WFRSystem sys;
	/**
	 * Never changed in place: setWebrunFunctions and removeFromSession each assign a whole new
	 * list.
	 */
	private List<FlowMethod> methods = new ArrayList<FlowMethod>();
	/**
	 * Set only by compileJavascriptFunctions; while it is null, getRulesFunctionsName builds the
	 * same path itself with no hash.
	 */
	private String jsName;
	private int jsHash;

	public FlowMethodsManager(WFRSystem sys) {
		this.sys = sys;
	}

	/**
	 * Loads the catalogue of functions, with their categories.
	 */
	public synchronized void setWebrunFunctions(DBConnection con) throws Exception {
		// Rows go into a local list that is assigned to this.methods only after both queries
		// succeed, so a failed load leaves the previous catalogue in place.
		List<FlowMethod> loaded = new ArrayList<FlowMethod>();
		Map<Long, FlowMethodCategory> categories = new HashMap<Long, FlowMethodCategory>();
		// Child code to parent code, resolved only after every category has been read, so a parent
		// row may come after its child.
		Map<Long, Long> parents = new HashMap<Long, Long>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = con.getPreparedStatement(CATEGORY_SQL);
			rs = ps.executeQuery();
			while (rs.next()) {
				FlowMethodCategory category = new FlowMethodCategory();
				category.setCode(rs.getLong(1));
				category.setDescription(rs.getString(2));
				long parent = rs.getLong(3);
				// getLong returns 0 for SQL NULL, so wasNull tells a missing parent apart from
				// code 0; a null third column adds no entry.
				if (!rs.wasNull()) {
					parents.put(category.getCode(), parent);
				}
				categories.put(category.getCode(), category);
			}
			for (Map.Entry<Long, Long> entry : parents.entrySet()) {
				// A parent code that is not among the loaded categories sets the parent to null,
				// because Map.get returns null.
				categories.get(entry.getKey()).setParent(categories.get(entry.getValue()));
			}
			// The first statement is closed before ps and rs are reused; the finally block then
			// closes the second pair.
			DBConnection.close(rs);
			DBConnection.close(ps);

			ps = con.getPreparedStatement(METHOD_SQL);
			rs = ps.executeQuery();
			while (rs.next()) {
				FlowMethod method = new FlowMethod();
				method.setCode(rs.getLong(1));
				method.setName(rs.getString(2));
				method.setCallName(rs.getString(3));
				method.setDescription(rs.getString(4));
				method.setSummary(rs.getString(5));
				method.setCompatibility(rs.getString(6));
				int type = rs.getInt(7);
				// wasNull keeps a missing type as null instead of the 0 that getInt returns.
				method.setType(rs.wasNull() ? null : Integer.valueOf(type));
				method.setVariantReturn(rs.getString(8));
				method.setParams(toParams(rs.getString(9)));
				method.setJavaSource(rs.getString(10));
				method.setJavascriptSource(rs.getString(11));
				method.setBdSource(rs.getString(12));
				long category = rs.getLong(13);
				if (!rs.wasNull()) {
					// A category code that is absent from the map leaves the method with a null
					// category.
					method.setCategory(categories.get(category));
				}
				loaded.add(method);
			}
		} catch (SQLException e) {
			// Only SQLException is logged here before it is rethrown; other exceptions pass up
			// without a log entry.
			logger.error("", sys.getCode(), e.getMessage(), e);
			throw e;
		} finally {
			DBConnection.close(rs);
			DBConnection.close(ps);
		}
		this.methods = loaded;
	}

	/**
	 * Splits on LF or CRLF, trims each line and drops blank ones; null gives an empty list. For
	 * example, "a\r\n\r\n b " gives [a, b].
	 */
	private static List<String> toParams(String params) {
		List<String> result = new ArrayList<String>();
		if (params != null) {
			for (String param : params.split("\r?\n")) {
				if (param.trim().length() > 0) {
					result.add(param.trim());
				}
			}
		}
		return result;
	}

	private static boolean hasText(String text) {
		return text != null && text.trim().length() > 0;
	}

	/** Simple name of the class that holds the system's Java functions. */
	private String getJavaFunctionsClassName() {
		// Every character outside A–Z, 0–9 and _ in the upper-cased code becomes _, so the code
		// "my-sys" gives FlowMethodsMY_SYS.
		return "FlowMethods" + sys.getCode().toUpperCase().replaceAll("[^A-Z0-9_]", "_");
	}

	/**
	 * Compiles the Java sources of the functions into one abstract rule class
	 * (package FUNCTIONS_PACKAGE) whose methods the rules inherit.
	 */
	public synchronized void compileJavaFunctions() throws Exception {
		StringBuilder body = new StringBuilder();
		for (FlowMethod method : methods) {
			if (hasText(method.getJavaSource())) {
				// Each source is pasted in as class members between blank lines, so it must be
				// valid member code that compiles with the imports written below.
				body.append(RulesConstants.NEW_LINE).append(method.getJavaSource()).append(RulesConstants.NEW_LINE);
			}
		}
		// When no function has Java text, nothing is written or compiled.
		if (body.length() == 0) {
			return;
		}
		String className = getJavaFunctionsClassName();
		StringBuilder source = new StringBuilder();
		source.append("package ").append(FUNCTIONS_PACKAGE).append(";").append(RulesConstants.NEW_LINE).append(RulesConstants.NEW_LINE);
		source.append("import java.util.*;").append(RulesConstants.NEW_LINE);
		source.append("import wfr.rules.*;").append(RulesConstants.NEW_LINE);
		source.append("import wfr.database.DBConnection;").append(RulesConstants.NEW_LINE);
		source.append("import wfr.util.Functions;").append(RulesConstants.NEW_LINE).append(RulesConstants.NEW_LINE);
		// The class is abstract and extends WFRRule, so rule classes that extend it inherit every
		// function as a method.
		source.append("public abstract class ").append(className).append(" extends WFRRule {").append(RulesConstants.NEW_LINE);
		source.append(body);
		source.append("}").append(RulesConstants.NEW_LINE);

		// The folder mirrors the package, so the file sits at wfr/rules/methods under the rules
		// source folder.
		String dir = Functions.rulesSourceFolder() + File.separator + FUNCTIONS_PACKAGE.replace('.', File.separatorChar);
		new File(dir).mkdirs();
		String fileName = dir + File.separator + className + ".java";
		Functions.saveBytesToFile(source.toString().getBytes(Settings.CHARSET), fileName);
		// Compiled after the save and given the fully qualified class name.
		Functions.compileFile(fileName, FUNCTIONS_PACKAGE + "." + className);
	}

	/**
	 * Writes the JavaScript sources of the functions into the file that
	 * getRulesFunctionsName() names.
	 */
	public synchronized void compileJavascriptFunctions() throws Exception {
		StringBuilder script = new StringBuilder();
		for (FlowMethod method : methods) {
			if (hasText(method.getJavascriptSource())) {
				// Functions without JavaScript text are skipped; the file is still written, empty,
				// when none has any.
				script.append(method.getJavascriptSource()).append(RulesConstants.NEW_LINE);
			}
		}
		// A path relative to the config directory that uses the lower-cased system code;
		// getRulesFunctionsName falls back to this same path.
		String name = WFRRuleJSSystemManager.FILE_DIR + "/" + sys.getCode().toLowerCase() + "/flowmethods.js";
		File file = new File(WFRConfig.dir() + File.separator + name);
		file.getParentFile().mkdirs();
		Functions.saveBytesToFile(script.toString().getBytes(Settings.CHARSET), file);
		// Hash and name are stored only after the file write succeeds, so a failed write leaves
		// the previous values in place.
		this.jsHash = Math.abs(script.toString().hashCode());
		this.jsName = name;
	}

	/**
	 * Frees the loaded sources once they are compiled.
	 */
	public synchronized void removeFromSession() {
		// Only the loaded sources are dropped; jsName and jsHash stay as they are.
		this.methods = new ArrayList<FlowMethod>();
	}

	/**
	 * @return path, under the web folder, of the functions' JavaScript file
	 */
	public String getRulesFunctionsName() {
		if (jsName == null) {
			return WFRRuleJSSystemManager.FILE_DIR + "/" + sys.getCode().toLowerCase() + "/flowmethods.js";
		}
		// Gives, for example, "<FILE_DIR>/abc/flowmethods.js?12345", where the query part changes
		// whenever the script text does.
		return jsName + "?" + jsHash;
	}
}
