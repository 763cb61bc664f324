/*
 * Writes one line to the JSP output that joins fixed fragments from a.a with a script version and
 * a path resolved by JS.getPath. A src that is null or blank raises a JspException whose message
 * comes from the request's Resources.
 */
package wfr.tags;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.util.JS;
import wfr.util.Resources;

public class ImportTag extends SimpleTagSupport {
  private String version;
  private String src;
  /**
   * Used by the constructor and again by doTag whenever version is null or blank.
   */
  private static final String DEFAULT_VERSION = "JavaScript1.2";

  public ImportTag() {
    version = DEFAULT_VERSION;
  }

  public String getSrc() {
    return src;
  }

  public void setSrc(String newSrc) {
    src = newSrc;
  }

  public void setVersion(String newVersion) {
    version = newVersion;
  }

  public void doTag() throws JspException, IOException {
    PageContext pageContext = (PageContext)getJspContext();
    JspWriter out = pageContext.getOut();
    Resources resources = Resources.getInstance((HttpServletRequest)pageContext.getRequest());

    if (src == null || src.trim().length() == 0)
      throw new JspException(resources.getString(ExceptionMessage.ERROR_UNDEFINED_FILE_PATH));

    if (version == null || version.trim().length() == 0)
      version = DEFAULT_VERSION;
    // Both values are trimmed first, so " 1.5 " and "1.5" produce the same output.
    out.println(a.a("")+version.trim()+a.a("")+JS.getPath(src.trim())+a.a(""));
  }

  public String getVersion() {
    return version;
  }
}
