/*
 * Adds one parameter to the nearest enclosing MessageTag through its addList, so parameters arrive
 * in the order these tags run. The value comes from the value attribute or, when it is not blank,
 * from the trimmed body. It is then optionally looked up in Resources and then optionally escaped
 * for JavaScript.
 */
package wfr.tags;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import wfr.exceptions.ExceptionMessage;
import wfr.util.Functions;
import wfr.util.Resources;

public class MessageParamTag extends SimpleTagSupport {
  private String value;
  private boolean js;
  private boolean useProperties;

  public MessageParamTag() {
    super();
    js = false;
    useProperties = false;
  }

  public void setValue(String newValue) {
    value = newValue;
  }

  public void doTag() throws JspException, IOException {
    PageContext pageContext = (PageContext)getJspContext();
    Resources resources = Resources.getInstance((HttpServletRequest)pageContext.getRequest());
    // The tag must sit inside a MessageTag; otherwise it throws a JspException with a localized
    // message before anything is added.
    MessageTag msgTag = (MessageTag)SimpleTagSupport.findAncestorWithClass(this, MessageTag.class);
    if (msgTag == null)
      throw new JspException(resources.getString(ExceptionMessage.ERROR_UNDEFINED_MESSAGE_TAG));
    String parameterValue = value;
    
    if (getJspBody() != null) {
      Writer body = new StringWriter();
      getJspBody().invoke(body);
      // A body containing only whitespace keeps the value attribute, so a blank body with value
      // "a" still adds "a".
      if (body.toString().trim().length() > 0) {
        parameterValue = body.toString().trim();
      }
    }
    
    // The lookup happens before JavaScript escaping, so the escaping is applied to the looked-up
    // text.
    if (useProperties)
      parameterValue = resources.getString(parameterValue);
    
    if (js)
      parameterValue = Functions.stringToJs(parameterValue);
    
    msgTag.addList(parameterValue);
  }

  public boolean getJs() {
    return js;
  }

  public String getValue() {
    return value;
  }

  public void setJs(boolean newJs) {
    js = newJs;
  }

  public void setUseProperties(boolean useProperties) {
    this.useProperties = useProperties;
  }

  public boolean getUseProperties() {
    return useProperties;
  }

}
