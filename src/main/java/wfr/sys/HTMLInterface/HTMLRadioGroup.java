/*
 * Renders a radio group whose labels come from the LISTA property and whose stored values come
 * from VALORES, paired by position after a separator is turned into newlines. getShowValue maps
 * the current value back to its label, innerHTML writes the value of data-aware groups, and
 * designJsObject prints the script statement that builds the client object. The com field is read
 * from the inherited component after the super constructor has run.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.StringTokenizer;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;

public class HTMLRadioGroup extends HTMLElement {

  private static final long serialVersionUID = -3448526679425629566L;
  /** the component this element was built for */
  private final WFRComponent com = component;

  @Override
  public String getShowValue() {
    // Walks LISTA and VALORES in step, so VALORES needs at least as many entries as LISTA or
    // nextToken throws; a value that matches no trimmed entry gives an empty string.
    String val = getValue();
    String lista = com.getProperty(ComponentProperty.LISTA);
    String vlrs  = com.getProperty(ComponentProperty.VALORES);
    
    lista = lista.replaceAll(a.a("") ,"\n");
    vlrs  = vlrs.replaceAll(a.a("") ,"\n");
    
    StringTokenizer styLista = new StringTokenizer(lista ,"\n");
    StringTokenizer styVlrs  = new StringTokenizer(vlrs  ,"\n");
    
    String descr = "";
    String codigo = "";
    while (styLista.hasMoreTokens()) {
      codigo = styVlrs.nextToken().trim();
      descr  = styLista.nextToken().trim();
      
      if (codigo.compareTo(val) == 0)
        return descr;
    }
    
    return "";
  }
  
  @Override
  public void innerHTML(WFRPrintWriter pc,String configurationCode) throws Exception {
    // Groups that are not data-aware write nothing here.
    if (com.isDBAware())
      out.println(a.a("")+
          com.getCode()+a.a("")+getJsValue()+a.a(""));
  }

  public HTMLRadioGroup(HTMLInterface htmli,
      WFRData data,
      WFRSystem sys,
      WFRComponent com,ResultSet rs,PrintWriter _out) throws Exception {
    super(htmli,data,sys,com,rs,_out);
  }

  @Override
  public void designJsObject() throws Exception {
    // The statement carries the code, class name, system and form codes, geometry, escaped
    // description and value, followed by a label array and a value array in matching order.
    StringBuilder cmd = new StringBuilder();

    cmd.append(a.a("")).append(com.getCode()).append(a.a(""));
    cmd.append(this.getClass().getSimpleName()).append(a.a(""));
    cmd.append(com.getForm().getSystem().getCode()).append(a.a(""));
    cmd.append(com.getForm().getCode()).append(a.a(""));
    cmd.append(com.getCode()).append(a.a(""));
    cmd.append(getX()).append(a.a(""));
    cmd.append(getY()).append(a.a(""));
    cmd.append(getWidth()).append(a.a(""));
    cmd.append(getHeight()).append(a.a(""));
    cmd.append(Functions.stringToJs(com.getDescription())).append(a.a(""));
    cmd.append(getJsValue()).append(a.a(""));

    
    String    lista = com.getProperty(ComponentProperty.LISTA).trim().replaceAll(a.a("") ,"\n");
    String    valores = com.getProperty(ComponentProperty.VALORES).trim().replaceAll(a.a("") ,"\n");
    StringTokenizer tok = new StringTokenizer(lista,"\n");
    StringTokenizer vlr = new StringTokenizer(valores,"\n");
    StringBuilder opt = new StringBuilder(),
                  val = new StringBuilder();
    opt.append(""); val.append("");
    while (tok.hasMoreTokens()) {
      String o = tok.nextToken().trim();
      String v = vlr.nextToken().trim();
      
      // Only labels are translated; values are sent as stored, so they still match getShowValue.
      o = Functions.translate(o, com.getForm(), sys.getApplicationResources());
      
      opt.append(a.a("")).append(Functions.stringToJs(o)).append(a.a(""));
      val.append(a.a("")).append(Functions.stringToJs(v)).append(a.a(""));
      // The separator goes between entries only, so the last one has none.
      if (tok.hasMoreTokens()) {
        opt.append(a.a(""));
        val.append(a.a(""));
      }
    }
    opt.append(a.a(""));val.append(a.a(""));
    
    cmd.append(opt);
    cmd.append(a.a(""));
    cmd.append(val);
    cmd.append(a.a(""));
    out.println(cmd);

    // The column count defaults to 1 when QTDE_COLUNAS is empty, and zero or negative counts
    // become 1; text that is not a number makes parseInt throw.
    int qtde = 1;
    String chkQde = com.getProperty(ComponentProperty.QTDE_COLUNAS);
    if (chkQde.length() > 0)
      qtde = Integer.parseInt(chkQde);

    if (qtde <= 0) qtde = 1;
    out.println(a.a("")+com.getCode()+
        a.a("")+qtde+a.a(""));
  }
}
