/*
 * Selects generated files whose names start with the reduced system code and end with a fixed
 * suffix; removeRules passes it to listFiles to choose what to delete.
 */
package wfr.rules;

import java.io.File;
import java.io.FilenameFilter;

import unnamed.a;

import wfr.com.WFRSystem;

public class WFRSystemRulesFilenameFilter implements FilenameFilter {
  
  private WFRSystem sys;

  public WFRSystemRulesFilenameFilter(WFRSystem sys) {
    this.sys = sys;
  }
  
  public boolean accept(File dir, String name) {
    // A null name is rejected before any string test.
    if( name == null ) {
      return false;
    }
    if( name.startsWith(RulesFunctions.reduceVariable(sys.getCode())) && name.endsWith(a.a("")) ) {
      return true;
    }
    return false;
  }

}
