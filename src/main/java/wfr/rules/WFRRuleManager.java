/*
 * Builds, compiles, caches and instantiates the rules of one system. create reads a rule's XML
 * from a database query, and createFromXML reads it from an XML element. Each parses the XML and
 * passes it to a compiler chosen by JDBC driver name, which produces Java source. That source is
 * written under fileDir, compiled through rulesClassLoader, and the stripped Rule is stored in the
 * rules map under the requested name. getCompiledRuleClass needs that entry and asks the loader by
 * class name and hash; non-reloadable systems skip the map and use WebrunClassLoader with a
 * four-argument constructor. Separately, the manager tracks executing rules by RID and compiles ad
 * hoc Java snippets into cached function classes.
 */
package wfr.rules;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;
import org.xml.sax.InputSource;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRRuleException;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WebrunClassLoader;

public class WFRRuleManager {

  /**
   * Compiles rule sources and loads their classes by class name plus hash; classFileExists lets a
   * rule whose hash already has a class skip writing and compiling again.
   */
  private RulesClassLoader rulesClassLoader;
  
  private static Logger logger = Logger.getLogger(WFRRuleManager.class); 

  /**
   * Package prefix derived from the lowercase system code; the reduced rule name is appended to it
   * for every class lookup.
   */
  private String filePackage;
  
  /**
   * Cached rule metadata keyed by the rule name as requested, not the reduced name; cleanRule
   * removes the source and XML before an entry is stored. getRuleClass and getCompiledRuleClass
   * read it without the manager's lock, while create writes it under that lock.
   */
  private Map<String, Rule> rules = new ConcurrentHashMap<String, Rule>();

  private WFRSystem sys;

  private WebServiceImporter wsImporter;
  
  /**
   * Passed unchanged as the last argument of every compileJavaFunction and getFunction call.
   */
  private static final String wfrRuleName = "";

  /**
   * Executing rules keyed by RID; a plain HashMap, which is why its accessors here are
   * synchronized.
   */
  private Map<Integer, WFRRule> runningRules = new HashMap<Integer, WFRRule>();
  
  /**
   * Maps a snippet's exact source text to the qualified name of the class compiled from it, so
   * each distinct snippet is compiled once per manager.
   */
  private HashMap<String,String> javaFunctions;
  
  /**
   * Folder for generated sources: the rules source folder plus a segment built from the lowercase
   * system code.
   */
  private String fileDir;
  
  /**
   * Goes through WebrunClassLoader, not rulesClassLoader, so no rule hash is involved, and the
   * rule need not be in the rules map.
   */
  public Class<?> getRuleClass(String ruleName) {
    try {
      return WebrunClassLoader.forName(filePackage + a.a("") + RulesFunctions.reduceVariable(ruleName));
    } catch (Exception e) {
      return null;//se não encontrou uma classe retorna null
    }
  }

  /**
   * The package and folder strings are built from the parameter's code before sys is assigned, so
   * the field order here does not matter.
   */
  public WFRRuleManager(WFRSystem sys) throws Exception {
    wsImporter = new WebServiceImporter();
    rulesClassLoader = new RulesClassLoader();
    javaFunctions = new HashMap<String,String>();
    String sysCode = a.a("") + sys.getCode().toLowerCase() + a.a("");
    fileDir = Functions.rulesSourceFolder() + sysCode;
    filePackage = a.a("") + sys.getCode().toLowerCase() + a.a("");
    this.sys = sys;
  }

  public synchronized void removeRunningRule(WFRRule rule) {
    runningRules.remove(rule.getRID());
  }
  
  /**
   * Once compiled, only name, hash and path are read back from a cached rule, so the generated
   * source and parsed root are dropped.
   */
  private void cleanRule(Rule rule) {
    rule.setFunction(null);
    rule.setRoot(null);
  }

  /**
   * On reloadable systems, an unknown rule is compiled and registered. A known rule is re-examined
   * only in development mode, where create returns early when the stored hash equals the database
   * hash, so only a changed rule is rebuilt. Outside development mode the cached class is used as
   * is. Non-reloadable systems always load through getRuleInstance.
   */
  public WFRRule getRuleClass(String ruleName, WFRRuleClient client,
      DBConnection dbc, WFRFormData formData, boolean developmentMode) throws Exception {
    if (sys.isReloadable()) {
      if (rules.containsKey(ruleName)) {
        if (developmentMode) {
          create(dbc, ruleName, true, developmentMode, true);
        }
      } else {
        create(dbc, ruleName, false, developmentMode, true);
      }
      WFRRule wfrRule = getCompiledRuleClass(ruleName, client, dbc, formData);
      wfrRule.setDevelopmentMode(developmentMode);
      return wfrRule;
    } else {
      return getRuleInstance(ruleName, dbc, client, formData);
    }    
  }

  public synchronized void addRunningRule(WFRRule rule) {
    runningRules.put(rule.getRID(), rule);
  }

  public WebServiceImporter getWebServiceImporter() {
    return wsImporter;
  }

  /**
   * Synchronized so two first calls with the same snippet cannot both compile it or race on the
   * javaFunctions HashMap.
   */
  public synchronized WFRRule getJavaFunction(String javaCode, DBConnection dbc, WFRRuleClient client, WFRFormData formData) throws Exception {
    if( !javaFunctions.containsKey(javaCode) ) {      
      // The class name comes from the absolute value of String.hashCode, which is fixed by the
      // language for a given text, so the same snippet yields the same name.
      String funName =  a.a("") + Math.abs(javaCode.hashCode());      
      StringBuilder funSource = getRuleCompilerInstance(dbc, false).compileJavaFunction(javaCode, filePackage, funName, wfrRuleName);
      Functions.saveBytesToFile(funSource.toString().getBytes(Settings.CHARSET), fileDir + funName + a.a("")); //salva codigo fonte
      Functions.compileFile(fileDir + funName + a.a(""), a.a("")); //compila arquivo fonte
      // Recorded only after saving and compiling returned, so a failure in either leaves no entry
      // and the next call tries again.
      javaFunctions.put(javaCode,filePackage + a.a("") + funName);      
    }
    // A fresh instance on every call, bound by create to this manager and the caller's connection,
    // client and form data.
    WFRRule func = WFRRule.class.cast(WebrunClassLoader.forName(javaFunctions.get(javaCode)).newInstance());
    func.create(this, dbc, client, formData);    
    return func;
  }

  /**
   * Uses the development-mode compiler with examineForUpdate false and compile false, so the
   * source is written but not compiled or cached; returns that file's path.
   */
  public String createSourceFile(DBConnection dbc, String ruleName) throws Exception {
    return create(dbc, ruleName, false, true, false);
  }

  //tenho que refltir pois nao sei os types devido a overload
  @SuppressWarnings("unchecked")
  private WFRRule getRuleInstance(String ruleName, DBConnection dbc, WFRRuleClient client,
      WFRFormData formData) throws Exception {
    Class<?> ruleClass = WebrunClassLoader.forName(filePackage + a.a("") + RulesFunctions.reduceVariable(ruleName));
    // Rule classes on this path must declare a public constructor taking exactly these four types,
    // in this order.
    Constructor<?> rc = ruleClass.getConstructor(WFRRuleManager.class,DBConnection.class,WFRRuleClient.class,WFRFormData.class);    
    WFRRule rule = WFRRule.class.cast(rc.newInstance(this, dbc, client, formData));
    // create is called again with the same arguments after construction, so both the constructor
    // and create receive the context.
    rule.create(this, dbc, client, formData);
    rule.setRuleName(ruleName);
    return rule;
  }

  public synchronized Map<Integer, WFRRule> getRunningRules() {
    return runningRules;
  }

  public WFRSystem getSys() {
    return sys;
  }

  /**
   * Only files on disk are removed; the rules map and any loaded classes are left unchanged.
   */
  public void removeRules() {

    File f = new File(fileDir);
    if (f.exists()) {
      File[] files = f.listFiles(new WFRSystemRulesFilenameFilter(sys));
      for (File f1 : files) {
        f1.delete();
      }
    }

  }

  /**
   * Mirrors create for a rule supplied as XML: four XPath queries read name, hash, description and
   * encoded source. Compilation always uses the development-mode compiler and is skipped when a
   * class for the same name and hash exists. Returns the source path.
   */
  public String createFromXML(DBConnection dbc, Element ruleElement) throws Exception {

    XPath xp = XPath.newInstance(a.a(""));
    String ruleName = ((Element) xp.selectSingleNode(ruleElement)).getTextTrim();
    xp = XPath.newInstance(a.a(""));
    String ruleHash = ((Element) xp.selectSingleNode(ruleElement)).getTextTrim();
    xp = XPath.newInstance(a.a(""));
    String ruleDescr = ((Element) xp.selectSingleNode(ruleElement)).getTextTrim();
    xp = XPath.newInstance(a.a(""));
    // Unlike the three fields above, this text is read untrimmed and decoded from Base64 into the
    // rule's XML.
    String xmlStr = Functions.getStringFromBase64(((Element) xp.selectSingleNode(ruleElement)).getText());

    Rule rule = new Rule();
    rule.setNomeOriginal(ruleName); 
    rule.setHash(ruleHash);
    rule.setDescricao(ruleDescr);

    String reducedRuleName = RulesFunctions.reduceVariable(rule.getNomeOriginal());
    rule.setNome(reducedRuleName);

    Document doc = Functions.parseXMLString(xmlStr, null, false);
    rule.setRoot(doc.getRootElement());

    getRuleCompilerInstance(dbc, true).getFunction(rule, filePackage, wfrRuleName);

    String filename = fileDir + rule.getNome() + a.a("");

    rule.setPath(filename);
    
    // An unchanged hash means the existing class file is reused, and the source is not rewritten.
    if( !rulesClassLoader.classFileExists(filePackage + a.a("") + rule.getNome(), rule.getHash())) {
      Functions.saveBytesToFile((rule.getFunction()).getBytes(Settings.CHARSET), filename);
      rulesClassLoader.compile(filename, rule.getNomeOriginal(), rule.getHash());
    }

    this.cleanRule(rule);
    // Keyed by the element's name text, matching how create keys by the requested name, so
    // getCompiledRuleClass finds it.
    rules.put(ruleName, rule);

    return filename;
  }


  /**
   * Loads one rule row and, depending on the flags, returns null for an unchanged hash, writes
   * source only, or compiles and caches. When no row exists, it returns the cached path or throws
   * ERROR_RULE_NOT_FOUND. Synchronized so file writes, compilation and map updates for rules do
   * not interleave.
   */
  private synchronized String create(DBConnection dbc, String ruleName, boolean examineForUpdate, boolean developmentMode, boolean compile) throws Exception {

    ResultSet rs = null;
    PreparedStatement stmt = null;
    String filename = null;

    try {

      StringBuilder sql = new StringBuilder();
      sql.append(a.a(""));
      sql.append(a.a(""));
      sql.append(a.a(""));

      stmt = dbc.getPreparedStatement(sql.toString());
      stmt.setString(1, ruleName);
      rs = stmt.executeQuery();

      if (rs.next()) {

        String ruleNome = rs.getString(a.a(""));
        String ruleHash = rs.getString(a.a(""));
        String ruleDescr = rs.getString(a.a(""));

        // colunas binarias podem vir compactadas com GZip; as demais sao lidas como String
        String clobContent = "";
        boolean isBinary = false;
        int columnNumber = rs.findColumn(a.a(""));
        int columnType = rs.getMetaData().getColumnType(columnNumber);
        // Only these four JDBC types go the binary route; a CLOB or VARCHAR column, for example,
        // is read with getString.
        switch (columnType) {
        case Types.LONGVARBINARY:
        case Types.VARBINARY:
        case Types.BINARY:
        case Types.BLOB:
          isBinary = true;
          break;
        }

        byte[] byteContent;
        if (isBinary) {
          byteContent = rs.getBytes(columnNumber);
          // Compressed bytes are inflated; other bytes are decoded with Settings.CHARSET,
          // re-reading the same column.
          if (Functions.isGZipCompressed(byteContent)) {
            clobContent = Functions.uncompressing(byteContent);
          } else {
            clobContent = new String(rs.getBytes(columnNumber), Settings.CHARSET);
          }
        } else {
          clobContent = rs.getString(columnNumber);
        }

        Rule rule = new Rule();
        rule.setNomeOriginal(ruleNome);
        rule.setHash(ruleHash);
        rule.setDescricao(ruleDescr);

        // The hash is compared before parsing and compiling, so an unchanged rule costs only the
        // query; a null return tells getRuleClass to keep the cached class.
        if (examineForUpdate) {
          Rule existingRule = rules.get(ruleName);
          if ((existingRule != null) && (existingRule.getHash().equals(rule.getHash()))) {
            return null;
          }
        }

        String reducedRuleName = RulesFunctions.reduceVariable(rule.getNomeOriginal());
        rule.setNome(reducedRuleName);

        InputSource source = new InputSource();
        // Trimming removes leading whitespace, which an XML parser rejects when it precedes the
        // XML declaration.
        source.setCharacterStream(new StringReader(clobContent.trim()));

        SAXBuilder builder = new SAXBuilder();
        // With both external entity features off, the parser does not fetch external entities
        // declared in the rule text.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document doc = builder.build(source);
        Element root = doc.getRootElement();
        rule.setRoot(root);
        
        WFRRuleCompilerAb compiler = getRuleCompilerInstance(dbc, developmentMode);
        compiler.getFunction(rule, filePackage, wfrRuleName);
       
        filename = fileDir + rule.getNome() + a.a("");
        rule.setPath(filename);
        
        // When compile is false, the source is only written out and the rules map is not touched.
        if (compile) {
          if( !rulesClassLoader.classFileExists(filePackage + a.a("") + rule.getNome(), rule.getHash())) {
            Functions.saveBytesToFile((rule.getFunction()).getBytes(Settings.CHARSET), filename);
            rulesClassLoader.compile(filename, rule.getNomeOriginal(), rule.getHash());
          }
          cleanRule(rule);
          rules.put(ruleName, rule);
        } else {
          Functions.saveBytesToFile(rule.getFunction().getBytes(), filename);
        }
      } else {

        // With no row, a previously registered rule still yields its stored path; only a
        // never-registered name is an error.
        if (rules.get(ruleName) == null) {
          throw new WFRRuleException(ExceptionMessage.ERROR_RULE_NOT_FOUND, ruleName);
        }

        filename = rules.get(ruleName).getPath();

      }

    } catch (SQLException e) {
      // SQL errors are logged with the system code and not rethrown; the method then returns
      // filename as it stood, null if the failure came before it was set.
      logger.error("", sys.getCode(), e.getMessage(), e);
    } finally {
      // Runs on every exit, including the early return for an unchanged hash.
      DBConnection.close(rs);
      DBConnection.close(stmt);
    }

    return filename;
  }

  /**
   * A new compiler is built on each call. A class named after the JDBC driver is preferred, and
   * the default class is used when none exists. Either class needs a public (WFRSystem, boolean)
   * constructor.
   */
  private WFRRuleCompilerAb getRuleCompilerInstance(DBConnection dbc, boolean developmentMode) throws Exception {

    Class<?> compilerClass = null;
    String compilerClassName = "";

    // Instancia compiladores especificos

    try {

      compilerClassName = "" + dbc.getDriverName();
      compilerClass = Class.forName(compilerClassName);

    } catch (ClassNotFoundException e) {
      // Driver nao possui um comilador customizado utiliza o padrao
      compilerClass = Class.forName("");
    }

    Constructor<?> cc = compilerClass.getConstructor(WFRSystem.class, boolean.class);
    return WFRRuleCompilerAb.class.cast(cc.newInstance(sys, developmentMode));

  }
  
  /**
   * Fails with ERROR_STOPPED_RULE_EXECUTION when the RID is absent, whether the rule was removed
   * via removeRunningRule or never added.
   */
  public synchronized WFRRule getRunningRule(int rid) throws Exception {
    if( !runningRules.containsKey(rid) ) {
      throw new WFRException(ExceptionMessage.ERROR_STOPPED_RULE_EXECUTION);
    }
    return runningRules.get(rid);
  }

  //tenho que usar reflection pq nao tenho como saber o construtor da classe
  @SuppressWarnings("unchecked")
  public WFRRule getCompiledRuleClass(String ruleName, WFRRuleClient client,
      DBConnection dbc, WFRFormData formData) throws Exception {
    // The rule must already be in the map through create or createFromXML; its reduced name and
    // hash select the class.
    Rule rule = rules.get(ruleName);
    
    Class<?> ruleClass;
    // A null from the loader is reported with the system code and reduced rule name.
    if( (ruleClass = rulesClassLoader.loadClass(filePackage + a.a("") + rule.getNome(), rule.getHash())) == null ) {
      throw new WFRException(ExceptionMessage.ERROR_RULE_CLASS_NOT_FOUND, a.a("") + sys.getCode().toLowerCase() + a.a("") + rule.getNome());
    }
    // The no-argument constructor is used here, unlike getRuleInstance, so all context comes
    // through create.
    WFRRule wfrRule = WFRRule.class.cast(ruleClass.newInstance());
    wfrRule.create(this, dbc, client, formData);
    wfrRule.setRuleName(ruleName);
    return wfrRule;
  }

}
