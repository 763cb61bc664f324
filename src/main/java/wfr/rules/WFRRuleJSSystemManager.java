/*
 * Builds the browser-side script for a system's client rules and the per-language message scripts.
 * processRules loads the rule names into a map and, unless the database reports distinct script
 * support, calls compileRules. compileRules compares a hash of all client-rule hashes with the
 * last one seen. It rebuilds the script file only when that hash differs, parsing each rule's
 * stored XML and asking WFRRuleJSCompiler for its function. processI18NJs fills a template with
 * the matching properties entries and records each generated file name in a static map read by
 * getI18NJs.
 */
package wfr.rules;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class WFRRuleJSSystemManager {
	
	/**
	 * Static, so it is shared by every instance; it is filled by processI18NJs and read by
	 * getI18NJs.
	 */
	private static Map<String, String> i18nMap = new HashMap<String, String>(); 
	private String jsName;
	
	public static final String FILE_NAME = "";
	private WFRSystem sys;
	private static Logger logger = Logger.getLogger(WFRRuleJSSystemManager.class);
	public static final String FILE_DIR = "";
	private WFRRuleJSCompiler ruleJSCompiler;
	/**
	 * Starts as an empty immutable map, so isJSRule finds nothing on reloadable systems until
	 * processRules has run.
	 */
	private Map<String, String> rules = Collections.emptyMap();
	private boolean distinctJS = false;
	/**
	 * Holds -1 until the first successful compile. Math.abs of an int hash never returns -1, so
	 * the first compileRules call always rebuilds.
	 */
	private int hash = -1;
	
	private void saveFile(String text, String fileName) throws IOException {
		File dirClient = new File(WFRConfig.dir()+File.separator+FILE_DIR + File.separator + a.a("") + sys.getCode().toLowerCase());		
		if(!dirClient.exists())
			dirClient.mkdirs();
		// The file is written under WFRConfig.dir() joined with fileName, which compileRules
		// passes as jsName.
		Functions.saveBytesToFile(text.getBytes(Settings.CHARSET), WFRConfig.dir()+File.separator+fileName);
	}
	
	/**
	 * Synchronized so that the distinct-support flag, the rules map and the compile step of one
	 * call are not interleaved with another call on the same instance.
	 */
	public synchronized void processRules(DBConnection con) throws Exception {
		ResultSet rs = null;
		try{
			rs = con.getResultSet(a.a(""));
			DBConnection.close(rs);
			
			rs = con.getResultSet(a.a(""));
			// Any row at all turns distinct script support on, and any failure of either query
			// turns it off, so errors fall back to compiling here.
			if(rs.next()){
				distinctJS = true;
			} else {
				distinctJS = false;
			}
		} catch (Exception e){
			distinctJS = false;
		} finally{
			DBConnection.close(rs);
		}
		
		Map<String,String> mapAux = new HashMap<String,String>();
		try{
			rs = con.getResultSet(a.a(""));
			
			while(rs.next()){
				// Each rule is stored twice: under the column read as is and under its
				// reduceVariable form, so isJSRule matches either spelling.
				mapAux.put(rs.getString(a.a("")), rs.getString(a.a("")));
				mapAux.put(RulesFunctions.reduceVariable(rs.getString(a.a(""))), rs.getString(a.a("")));
			}
			// The map is replaced only after every row is read; if reading fails, the previous map
			// stays in use and the exception propagates.
			this.rules = mapAux;
		} finally{
			DBConnection.close(rs);
		}
		
		if(!distinctJS)
			compileRules(con);
	}

	public static void processI18NJs() throws Exception {
		File i18nDir = new File(Functions.classFolder() + File.separator + a.a(""));
		File[] i18nFiles = i18nDir.listFiles();
		
		// A missing or non-directory message folder, or a missing template file, ends the method
		// quietly with nothing generated.
		if (i18nDir == null || !i18nDir.exists() || !i18nDir.isDirectory())
			return;

		String dirToSave =  WFRConfig.dir() + File.separator + a.a("");
		
		File jsp = new File(WFRConfig.dir() + File.separator + a.a(""));
		String indicoJsp = null;
		
		if(!jsp.exists()){
			return;
		}
		
		BufferedReader reader = new BufferedReader(new FileReader(jsp));
		StringBuilder sb = new StringBuilder();
		
		// Lines are joined with "\n" and no newline is added after the last one.
		while(reader.ready()){
			sb.append(reader.readLine());
			if(reader.ready())
				sb.append("\n");
		}
		indicoJsp = sb.toString();
		
		i18nFiles = i18nDir.listFiles();
		for (File file : i18nFiles) {
			if (!file.getName().endsWith(a.a("")))
				continue;

			InputStream inputStream = new FileInputStream(file);
			Properties props = new Properties();
			props.load(inputStream);

			// Files with no entries are skipped, so they get no script and no i18nMap entry.
			if (props.size() <= 0)
				continue;

			String name = file.getName().replace(a.a(""), "").replace(a.a(""), "");
			StringBuilder js = new StringBuilder();
			
			js.append(a.a("") + name + a.a(""));
			// Properties keys enumerate in no fixed order, so entry order inside the generated
			// script can vary between runs.
			Enumeration<Object> keys = props.keys();
			
			while (keys.hasMoreElements()) {
				Matcher find;
				String key = (String)keys.nextElement();
				
				// Only keys matching JS_PATTERN are exported, and the pattern's first capture
				// group becomes the field name.
				if ((find = JS_PATTERN.matcher(key)).find()){
					String field = find.group(1);
					String val = props.getProperty(key);
					val = Functions.stringToJs(val);
					val = val.replace(a.a(""), a.a(""));
					js.append(a.a("")).append(field).append(a.a("")).append(val).append(a.a(""));
				}
			}
			
			String script = indicoJsp.replace(a.a(""),js.toString());
			File f = new File(dirToSave + File.separator + name + a.a(""));
			f.getParentFile().mkdirs();
			
			// The stored name carries the absolute hash of the generated script, so it changes
			// whenever the script's content changes.
			i18nMap.put(name, a.a("")+name+a.a("")
					+a.a("")+Math.abs(script.hashCode()));
			Functions.saveBytesToFile(script.getBytes(Settings.CHARSET), f);
		}
		
	}

	private String getJsFunctions(Map<Long, Rule> jsRules) {
	    StringBuilder sb = new StringBuilder();
	    // Functions are joined in HashMap iteration order, which is unspecified.
	    for (Rule r : jsRules.values())
	    	sb.append(r.getFunction());
		return sb.toString();
	}

	public boolean isJSRule(String rule){
		// On reloadable systems the answer comes from the names loaded by processRules. Otherwise,
		// a rule counts as a script rule when the rule manager has no class for it.
		if(sys.isReloadable()){
			return rules.containsKey(rule);
		} else {
			return sys.getRuleManager().getRuleClass(rule) == null;
		}
	}
	
	public boolean distinctJSSupport() {	
		return distinctJS;
	}
	
	public String getJsName() {
		if(jsName!=null)
			return jsName+a.a("")+hash;
		else
			return a.a("")+sys.getCode().toLowerCase()+a.a("")+FILE_NAME+a.a("");
	}

	public WFRRuleJSSystemManager(WFRSystem sys) throws Exception {
		this.sys = sys;
		ruleJSCompiler = new WFRRuleJSCompiler(sys);
	}
	
	public static String getI18NJs(String name){
		return i18nMap.get(name);
	}
	
	private static final Pattern JS_PATTERN = Pattern.compile(a.a(""), Pattern.CASE_INSENSITIVE);
	
	public void compileRules(DBConnection con) throws Exception {
		try {
			
			int hashValue = getJSRulesHash(con);
			// jsName is reassigned on every call, even when the hash matches and nothing is
			// rebuilt.
			jsName = a.a("") + sys.getCode().toLowerCase() 
					+ a.a("") + FILE_NAME
					+ a.a("");
			
			if(hashValue!=hash){
				List<Rule> rulesToJs = getJSRules(con);
				Map<Long, Rule> jsRules = new HashMap<Long, Rule>();
				Map<String, Rule> rulesAux = new HashMap<String, Rule>();
				StringBuilder funcoes = new StringBuilder();
				
				funcoes.append(a.a("")).append("\n");
				
				for(Rule r : rulesToJs)			
					rulesAux.put(r.getNome(), r);
				
				for (Rule rule : rulesToJs) {
					// Because jsRules starts empty on each compile, every rule with a new code
					// gets a function. A later row with the same code is recompiled only if its
					// hash differs.
					if (generateFunction(rule, jsRules)) {
						String function = ruleJSCompiler.getJsFunction(rule);
						rule.setFunction(function);
						jsRules.put(rule.getCodigo(), rule);
						rulesAux.put(rule.getNome(), rule);
					}
				}
				
				funcoes.append(getJsFunctions(jsRules));
				funcoes.append(a.a(""));
				
				logger.info("", sys.getCode(), a.a(""));
				
				saveFile(funcoes.toString(), jsName);
				
				
				// The hash is updated only after saveFile succeeds, so a failed build or write
				// leaves it unchanged and the next call tries again.
				hash = hashValue;
			}
			
		} catch (Exception e) {
			logger.error("", sys.getCode(), e.getMessage(), e);
			throw e;
		}
	}

	public static final int CLIENT_RULE = 1; 
	
	private List<Rule> getJSRules(DBConnection con) throws Exception {
		List<Rule> result = new ArrayList<Rule>();
		
		ResultSet rs = null;
		PreparedStatement ps = null;
		String regraEmProcessamento="";
		
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(a.a(""));
			sb.append(a.a(""));
			sb.append(a.a(""));
			
			ps = con.getPreparedStatement(sb.toString());
			// CLIENT_RULE is bound as the single parameter of both rule queries.
			ps.setInt(1, CLIENT_RULE);
			
			rs = ps.executeQuery();
			while(rs.next()) {
				Rule r = new Rule();
				r.setCodigo(rs.getLong(a.a("")));
				// Kept outside the loop so the wrapping exception can name the rule being read; it
				// stays empty if the failure happens before the first row.
				regraEmProcessamento = rs.getString(a.a(""));
				String nomeRegra = RulesFunctions.reduceVariable(regraEmProcessamento);
				r.setNome(nomeRegra);
				r.setNomeOriginal(regraEmProcessamento);
				r.setDescricao(rs.getString(a.a("")));
				r.setHash(rs.getString(a.a("")));
				
				String planilha = null;
				int idx = rs.findColumn(a.a(""));
				
				switch (rs.getMetaData().getColumnType(idx)) {
				// binary columns may hold GZip-compressed content
				case Types.LONGVARBINARY:
				case Types.VARBINARY:
				case Types.BINARY:
				case Types.BLOB:
					byte[] compressado = rs.getBytes(idx);
					
					if (Functions.isGZipCompressed(compressado)) {
						planilha = Functions.uncompressing(compressado);
						break;
					}
					
					planilha = new String(rs.getBytes(idx), Settings.CHARSET);
					break;
				default:
					planilha = rs.getString(idx);
					break;
				}
				
				// Rules with blank content are still returned, but flagged with setCompressedError
				// instead of getting an XML root.
				if(planilha!=null && !planilha.trim().equals("")){
					SAXBuilder builder = new SAXBuilder();
					// External entities and external DTD loading are switched off, so parsing uses
					// only the stored text.
					builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
					builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					Document xmldoc = builder.build(new ByteArrayInputStream(planilha.trim().getBytes()));		
					Element root = xmldoc.getRootElement();
					r.setRoot(root);
				} else {
					r.setCompressedError(true);
				}
				result.add(r);
			}
		} catch (Exception e) {
			throw new WFRException(e,ExceptionMessage.ERROR_BUILDING_CLIENT_RULE,regraEmProcessamento);
		} finally {
			DBConnection.close(ps);
			DBConnection.close(rs);
		}
		return result;
	}
	
	private boolean generateFunction(Rule rule, Map<Long, Rule> jsRules) {
		boolean result = false;
		Rule ruleAux;
		
		// Returns true for a code not yet seen (recording it), true for a seen code with a
		// different hash, and false for a seen code with an equal hash.
		if ((ruleAux = jsRules.get(rule.getCodigo())) == null) {
			jsRules.put(rule.getCodigo(), rule);
			result = true;
		} else {
			if (!ruleAux.getHash().equals(rule.getHash())) {
				result = true;
			}
		}
			
		return result;
	}
	
	private int getJSRulesHash(DBConnection con) throws Exception {
		ResultSet rs = null;
		PreparedStatement ps = null;
		
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(a.a(""));
			sb.append(a.a(""));
			sb.append(a.a(""));
			ps = con.getPreparedStatement(sb.toString());
			ps.setInt(1, CLIENT_RULE);
			
			rs = ps.executeQuery();
			
			StringBuilder fullHash = new StringBuilder();
			
			while(rs.next()) {
				// Hashes are concatenated in the order the rows are returned. For example, rows
				// "ab" and "c" give "abc", so a change in any rule's hash, in the row count or in
				// row order changes the result.
				fullHash.append(rs.getString(a.a("")));
			}
			
			return Math.abs(fullHash.toString().hashCode());
		} catch (Exception e) {
			throw new WFRException(e,ExceptionMessage.ERROR_CATCH_HASH_CLIENT_RULES);
		} finally {
			DBConnection.close(ps);
			DBConnection.close(rs);
		}
	}
	
}
