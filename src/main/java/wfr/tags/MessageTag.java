/*
 * Prints a message, or stores it in the page attribute named by var. The message is built from key
 * and from the parameters that nested MessageParamTag tags add through addList. The body is
 * invoked first, and that is when those nested tags run and fill the parameter list. With
 * useProperties true (the default), key is looked up in Resources; otherwise key itself is the
 * message, formatted by Functions.formatMessage when parameters exist.
 */
package wfr.tags;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import unnamed.a;

import wfr.util.Functions;
import wfr.util.Resources;

public class MessageTag extends SimpleTagSupport {
  private String key;
  private boolean js;
  private List<String> parameters;
  private String var;
  private boolean useSingleQuotes;
  private boolean useProperties = true;

  public boolean getUseSingleQuotes() {
    return useSingleQuotes;
  }

  public boolean getUseProperties() {
    return useProperties;
  }

  public String getKey() {
    return key;
  }

  public void doTag() throws JspException, IOException {
    PageContext pageContext = (PageContext)getJspContext();
    JspWriter out = pageContext.getOut();
    Resources resources = Resources.getInstance((HttpServletRequest)pageContext.getRequest());
    // Any text the body itself produces goes straight to the page output, ahead of the message.
    if (getJspBody() != null)
      getJspBody().invoke(out);
    String message;
    
    if (useProperties) {
      // With no parameters, the plain lookup is used instead of formatting with an empty array.
      if (parameters.size() > 0)
        message = resources.getString(key, parameters.toArray());
      else
        message = resources.getString(key);
    } else {
      if (parameters.size() > 0)
        message = Functions.formatMessage(key, parameters.toArray());
      else
        message = key;
    }
    
    // The replacement runs after formatting and before JavaScript escaping, so it also affects the
    // text of the parameters.
    if (useSingleQuotes)
      message = message.replace(a.a(""), a.a(""));
    
    if (js)
      message = Functions.stringToJs(message);
    
    // When var is set, nothing is printed and the message is kept only as a page-scope attribute.
    if (var == null)
      out.print(message);
    else
      pageContext.setAttribute(var, message);
  }

  public MessageTag() {
    js = false;
    useSingleQuotes = false;
    // Starts empty and grows only through addList.
    parameters = new LinkedList<String>();
  }

  public void setUseProperties(boolean useProperties) {
    this.useProperties = useProperties;
  }

  public void setJs(boolean newJs) {
    js = newJs;
  }

  public void setKey(String newKey) {
    key = newKey;
  }

  public String getVar() {
    return var;
  }

  public void addList(String newParameter) {
    parameters.add(newParameter);
  }

  public void setUseSingleQuotes(boolean newUseSingleQuotes) {
    useSingleQuotes = newUseSingleQuotes;
  }

  public void setVar(String newVar) {
    var = newVar;
  }

  public boolean getJs() {
    return js;
  }
}
