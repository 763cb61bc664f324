/*
 * Holds a rule's input types in order, plus a return type, each resolved from a class name by
 * WFRRuleType.get; WebServiceExporter pairs entry i with the rule's i-th input name.
 */
package wfr.rules;

import java.util.ArrayList;
import java.util.List;

public class WFRRuleMetaData {

  private List<WFRRuleType> types = new ArrayList<WFRRuleType>();
  private WFRRuleType returnType;

  public WFRRuleType get(int i) {
    return types.get(i);
  }
  
  public void add(String classeName) {
    types.add(WFRRuleType.get(classeName));
  }
 
  public int size() {
    return types.size();
  }

  /**
   * Until this is called, getReturnType returns null, which WebServiceExporter treats as no return
   * value.
   */
  public void setReturnType(String retClasseName) {
    returnType = WFRRuleType.get(retClasseName);
  }
  
  public  WFRRuleType getReturnType() {
    return returnType;
  }

}
