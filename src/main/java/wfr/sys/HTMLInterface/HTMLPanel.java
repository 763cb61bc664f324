/*
 * Panel element that leaves all construction to HTMLElement and overrides the z-index script hook
 * and the inner markup hook with empty bodies, so it writes neither.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;

public class HTMLPanel extends HTMLElement {

  private static final long serialVersionUID = 3609711386278830056L;

  public HTMLPanel(HTMLInterface htmli,
      WFRData data,
      WFRSystem sys,
      WFRComponent com,ResultSet rs,PrintWriter _out) throws Exception {
    super(htmli,data,sys,com,rs,_out);
  }

  @Override
  protected void setZIndexJS() {}

  @Override
  public void innerHTML(WFRPrintWriter pc,String configurationCode) throws Exception {
  }
}
