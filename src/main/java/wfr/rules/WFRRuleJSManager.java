/*
 * Writes one form's client rules into a script file of its own and answers which rules run in the
 * browser and which script the page loads. The process method runs first: it checks whether the
 * system manager keeps client rules apart per form, loads the form's rules, and maps each rule's
 * names to its hash. It rewrites the file only when the combined hash or the path has changed. The
 * fields set by process are read by isJSRule, getJsName and hasJsFile; when rules are not kept per
 * form, these methods ask the system manager instead.
 */
package wfr.rules;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

import unnamed.a;

import wfr.com.ActionType;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * Client (browser) rules of one form. When the system keeps the client rules
 * apart per form, the form's rules are compiled into a file of their own;
 * else the form uses the system's file (WFRRuleJSSystemManager).
 * Tables: see wfr/database/schema.sql.
 */
public class WFRRuleJSManager {

	private static Logger logger = Logger.getLogger(WFRRuleJSManager.class);

	/** The client rules (REG_DESTINO) that the form's components call in their rule actions. */
	private static final String RULES_SQL = "SELECT R.REG_CODIGO, R.REG_NOME_ORIGINAL, R.REG_DESCRICAO, R.REG_HASH, R.REG_SCRIPT FROM FR_REGRA R"
			+ " WHERE R.REG_DESTINO = ? AND R.REG_NOME_ORIGINAL IN (SELECT CAST(P.PAR_VALOR AS VARCHAR(255)) FROM FR_ACAO_COMPONENTE A JOIN FR_PARAMETRO P"
			+ " ON P.FRM_CODIGO = A.FRM_CODIGO AND P.COM_CODIGO = A.COM_CODIGO AND P.ACO_EVENTO = A.ACO_EVENTO AND P.ACO_ORDEM = A.ACO_ORDEM"
			+ " WHERE A.FRM_CODIGO = ? AND A.ACA_CODIGO = ? AND P.PAR_NOME = ?) ORDER BY R.REG_NOME_ORIGINAL";

	private final WFRSystem sys;
	private final WFRForm form;
	private final WFRRuleJSCompiler ruleJSCompiler;
	/**
	 * Both the original and the reduced name of each rule map to the rule's hash, so isJSRule
	 * matches either spelling; the map stays empty until process runs with per-form support.
	 */
	private Map<String, String> rules = Collections.emptyMap();
	private boolean distinctJS = false;
	private String jsName;
	/**
	 * -1 means no file has been written yet; a value from Math.abs is never -1.
	 */
	private int hash = -1;

	public WFRRuleJSManager(WFRSystem sys, WFRForm form) throws Exception {
		this.sys = sys;
		this.form = form;
		this.ruleJSCompiler = new WFRRuleJSCompiler(sys);
	}

	/**
	 * Loads the form's client rules and, when they are kept per form, compiles
	 * them into the form's file.
	 */
	public synchronized void process(DBConnection con) throws Exception {
		WFRRuleJSSystemManager systemManager = sys.getJSManager();
		// This is reset on every call, so if support is turned off, later lookups go to the system
		// manager and the old rules and file name are ignored.
		distinctJS = systemManager != null && systemManager.distinctJSSupport();
		if (!distinctJS) {
			return;
		}
		List<Rule> formRules = getJSRules(con);
		Map<String, String> names = new HashMap<String, String>();
		StringBuilder fullHash = new StringBuilder();
		for (Rule rule : formRules) {
			names.put(rule.getNomeOriginal(), rule.getHash());
			names.put(rule.getNome(), rule.getHash());
			fullHash.append(rule.getHash());
		}
		this.rules = names;

		// The rows come sorted by name, so the same set of hashes always gives the same
		// fingerprint; for example, hashes "ab" and "cd" give Math.abs("abcd".hashCode()).
		int hashValue = Math.abs(fullHash.toString().hashCode());
		String name = WFRRuleJSSystemManager.FILE_DIR + "/" + sys.getCode().toLowerCase() + "/" + WFRRuleJSSystemManager.FILE_NAME
				+ "form" + form.getCode() + ".js";
		// If the fingerprint and path are unchanged, the file already on disk is kept.
		if (hashValue == hash && name.equals(jsName)) {
			return;
		}
		try {
			StringBuilder functions = new StringBuilder();
			for (Rule rule : formRules) {
				// A rule with an empty script has no root, so it is left out of the file but stays
				// in the names map.
				if (rule.getRoot() != null) {
					functions.append(ruleJSCompiler.getJsFunction(rule)).append(RulesConstants.NEW_LINE);
				}
			}
			File file = new File(WFRConfig.dir() + File.separator + name);
			file.getParentFile().mkdirs();
			Functions.saveBytesToFile(functions.toString().getBytes(Settings.CHARSET), file);
			// The name and hash change only after a successful save, so a failed write is tried
			// again on the next call.
			jsName = name;
			hash = hashValue;
		} catch (Exception e) {
			logger.error("", sys.getCode(), e.getMessage(), e);
			throw e;
		}
	}

	private List<Rule> getJSRules(DBConnection con) throws Exception {
		List<Rule> result = new ArrayList<Rule>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Holds the name of the row being read, so the wrapping exception names the rule that
		// failed; it is "" if the failure comes before the first row.
		String current = "";
		try {
			ps = con.getPreparedStatement(RULES_SQL);
			ps.setInt(1, WFRRuleJSSystemManager.CLIENT_RULE);
			ps.setInt(2, form.getCode());
			ps.setInt(3, ActionType.EXECUTE_RULE.getCode());
			ps.setString(4, a.a(""));
			rs = ps.executeQuery();
			while (rs.next()) {
				Rule rule = new Rule();
				rule.setCodigo(rs.getLong(1));
				current = rs.getString(2);
				rule.setNomeOriginal(current);
				rule.setNome(RulesFunctions.reduceVariable(current));
				rule.setDescricao(rs.getString(3));
				rule.setHash(rs.getString(4));
				String content = rs.getString(5);
				if (content != null && content.trim().length() > 0) {
					// External entities and external DTD loading are turned off before the stored
					// XML is parsed.
					SAXBuilder builder = new SAXBuilder();
					builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
					builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					Document document = builder.build(new ByteArrayInputStream(content.trim().getBytes(Settings.CHARSET)));
					rule.setRoot(document.getRootElement());
				} else {
					rule.setCompressedError(true);
				}
				result.add(rule);
			}
		} catch (Exception e) {
			throw new WFRException(e, ExceptionMessage.ERROR_BUILDING_CLIENT_RULE, current);
		} finally {
			// Both are closed in finally, so they are released on failure too.
			DBConnection.close(ps);
			DBConnection.close(rs);
		}
		return result;
	}

	/**
	 * @return true when the rule runs in the browser
	 */
	public boolean isJSRule(String rule) {
		WFRRuleJSSystemManager systemManager = sys.getJSManager();
		if (distinctJS) {
			// distinctJS is only true when process found a system manager, so that manager is
			// asked without a null check.
			return rules.containsKey(rule) || systemManager.isJSRule(rule);
		}
		return systemManager != null && systemManager.isJSRule(rule);
	}

	/**
	 * @return path, under the web folder, of the script with the form's client rules
	 */
	public String getJsName() {
		if (distinctJS && jsName != null) {
			// The hash is added as a query string, so the URL changes whenever the rules change,
			// for example "...form12.js?48213".
			return jsName + "?" + hash;
		}
		return sys.getJSManager().getJsName();
	}

	/**
	 * @return true when there is a script of client rules for the form
	 */
	public boolean hasJsFile() {
		if (distinctJS) {
			// jsName stays null until the first file is written.
			return jsName != null;
		}
		return sys.getJSManager() != null;
	}
}
