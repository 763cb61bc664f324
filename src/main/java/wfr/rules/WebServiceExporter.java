/*
 * Reads and writes web service descriptor files kept under a folder of the configuration
 * directory. getListOfWebServices scans a folder for files with a given suffix, names each from
 * its WFREFile or else from the file name, and takes regex group 1 of each match as an operation.
 * export obtains every web-service rule of the system through the rule manager. It writes one
 * method per rule, using the rule's metadata types and reduced input names, into a file named from
 * the uppercase system code.
 */
package wfr.rules;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.a;

import wfr.com.WFREFile;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.sys.WFRFormData;
import wfr.sys.WFRLoader;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class WebServiceExporter {

  private static Logger logger = Logger.getLogger(WebServiceExporter.class);

  private static String INDENT = "  ";

  /**
   * One listed service: its file name, display name and the operation names found in the file.
   */
  public static class WebServiceDefinition {
    public String file = "";
    public List<String> operations = new ArrayList<String>();
    public String name = "";
  }

  private WFRSystem system;
  private DBConnection dbc;

  /**
   * Sets the configuration context before listing, because the listing reads WFRConfig.dir(); the
   * result is discarded.
   */
  public static void main(String[] args) throws Exception {
    System.out.println(a.a(""));
    WFRConfig.setContext(a.a(""));
    WebServiceExporter.getListOfWebServices();
  }

  public static List<WebServiceDefinition> getListOfWebServices() {
    List<WebServiceDefinition> webServices = new ArrayList<WebServiceExporter.WebServiceDefinition>();
    File dwrDir = new File(WFRConfig.dir() + File.separatorChar + a.a("") + File.separatorChar);
    File[] webServicesFiles = dwrDir.listFiles();
    // listFiles returns null when the folder is missing or unreadable, and an empty list is then
    // returned.
    if (webServicesFiles != null) {
      for (File file : webServicesFiles) {
        if (!file.isDirectory() && file.getName().endsWith(a.a(""))) {
          WebServiceDefinition webServiceDefinition = new WebServiceDefinition();
          String wsFileid = file.getName().replace(a.a(""), "");
          WFREFile eFile = null;
          // Lookup failures are ignored, so the name falls back to the file name with the suffix
          // removed.
          try {
            eFile = WFRLoader.getWFREFile(wsFileid);
          } catch (Exception e) {}
          if (eFile != null) {
            webServiceDefinition.name = eFile.getName();
          } else {
            webServiceDefinition.name = file.getName().replace(a.a(""), "");
          }
          webServiceDefinition.file = file.getName();
          
          
          StringBuffer sb = Functions.getFileContent(file.getAbsolutePath());
          Matcher m = methodPattern.matcher(sb);
          // Matches are added in file order and duplicates are kept.
          while (m.find()) {
            webServiceDefinition.operations.add(m.group(1));
          }
          
          webServices.add(webServiceDefinition);
        }
      }
    }
    return webServices;
  }
  
  public WebServiceExporter(WFRSystem sys, DBConnection dbc) {
    this.system = sys;
    this.dbc = dbc;
  }
 

  
  /**
   * Builds the whole file text in memory and writes it only at the end. A rule that cannot be
   * obtained is logged and left out, while the other rules are still written.
   */
  public void export() throws Exception {
    List<String> webServicesRules = system.getWebServicesRules();
    String ruleClassName= system.getCode().toUpperCase() + a.a("");
    StringBuilder sb = new StringBuilder();
    
    sb.append(a.a("")).append(ruleClassName).append(a.a(""));
    sb.append(INDENT).append(a.a("")).append(ruleClassName).append(a.a(""));
    sb.append(INDENT+INDENT).append(a.a("")).append(system.getCode()).append(a.a(""));
    sb.append(INDENT).append(a.a(""));
    for (String wsRule : webServicesRules) {
      WFRRule rule = null;
      try {
        // Called with a null client, empty form data and development mode off, so on a reloadable
        // system a rule already cached is not recompiled here.
        rule = system.getRuleManager().getRuleClass(wsRule, null, dbc, new WFRFormData(), false);
      } catch (Exception e) {
        logger.error(e);
      }
      if (rule != null) {
        StringBuilder parameters = new StringBuilder();
        StringBuilder variables = new StringBuilder();
        // The type and reduced name of each input go into parameters, with a separator added only
        // between entries; variables gets a fixed piece before every name. For two inputs,
        // parameters is type, piece, name, separator, type, piece, name.
        for (int i = 0; i < rule.getMetaData().size(); i++) {
          variables.append(a.a(""));
          if (parameters.length() > 0) {
            parameters.append(a.a(""));
          }
          parameters.append(rule.getMetaData().get(i).getClazz().getName());
          parameters.append(a.a(""));
          parameters.append(Functions.reduceVariable(rule.getInputNames()[i]));
          variables.append(Functions.reduceVariable(rule.getInputNames()[i]));
        }
        // Used when the metadata has no return type; the return-specific pieces further down are
        // appended only when one is set.
        String ruleReturnType = a.a("");
        if (rule.getMetaData().getReturnType() != null) {
          ruleReturnType = rule.getMetaData().getReturnType().getClazz().getName();
        }
        sb.append(INDENT).append(a.a("")+ruleReturnType+a.a("")).append(rule.getClass().getSimpleName()).append(a.a("")+parameters.toString()+a.a(""));            
        sb.append(INDENT+INDENT); 
        if (rule.getMetaData().getReturnType() != null) {
          sb.append(a.a(""));
        }
        sb.append(a.a("")).append(Functions.stringToJava(rule.getRuleName())).append(a.a(""));
        if (variables.length() > 0) {
          sb.append(variables);
        }
        sb.append(a.a(""));
        if (rule.getMetaData().getReturnType() != null) {
          sb.append(a.a("") + rule.getMetaData().getReturnType().getClazz().getSimpleName()).append(a.a(""));
        }
        sb.append(a.a(""));
        sb.append(INDENT).append(a.a(""));
      }
    }
    sb.append(a.a(""));
    String dwrPath = WFRConfig.dir() + File.separatorChar + a.a("") + File.separatorChar;
    // Creates the folder on first export so the save that follows has a place to write.
    new File(dwrPath).mkdirs();
    String dwrFile = dwrPath + ruleClassName + a.a("");
    Functions.saveBytesToFile(sb.toString().getBytes(Settings.CHARSET), dwrFile);
  }
  
  /**
   * Compiled once and matched case-insensitively; group 1 must capture the operation name read by
   * getListOfWebServices.
   */
  private final static Pattern methodPattern = Pattern.compile(a.a(""), Pattern.CASE_INSENSITIVE);
}
