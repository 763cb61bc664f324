/*
 * Reads an HTMLAdminInterface controller from the HTTP session, creating it and storing it there
 * on first use. It then publishes the controller as a page attribute and, while
 * requiresAuthentication is true, asks it to check JSP access. Any exception is logged and written
 * into a script block on the response writer. After that, a WFRUserNotLogged makes the controller
 * draw a logon, and every other exception forwards the request to a dispatcher path.
 */
package wfr.tags;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import unnamed.a;

import wfr.exceptions.WFRUserNotLogged;
import wfr.sys.HTMLInterface.HTMLAdminInterface;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.WFRConfig;

public class JSPAdminControllerTag extends SimpleTagSupport {
  private static final Logger logger = Logger.getLogger(JSPAdminControllerTag.class);
  /**
   * Defaults to true; when set to false, doTag only looks up and publishes the controller.
   */
  private Boolean requiresAuthentication = true;

  public Boolean getRequiresAuthentication() {
    return requiresAuthentication;
  }

  public void doTag() throws JspException, IOException {
    PageContext pageContext = (PageContext) getJspContext();
    HttpServletRequest httpRequest = (HttpServletRequest) pageContext.getRequest();
    HttpServletResponse httpResponse = (HttpServletResponse) pageContext.getResponse();
    PrintWriter out = httpResponse.getWriter();
    Resources resources = Resources.getInstance(httpRequest);
    WFRConfig.setContext(pageContext.getServletContext(), httpRequest);
    HTMLAdminInterface controller = null;

    try {
      controller = (HTMLAdminInterface) httpRequest.getSession().getAttribute(a.a(""));

      if (controller == null) {
        controller = new HTMLAdminInterface(resources);
        httpRequest.getSession().setAttribute(a.a(""), controller);
      }

      pageContext.setAttribute(a.a(""), controller);

      if (requiresAuthentication)
        controller.checkJSPAccess(pageContext.getOut());
    }
    catch (Exception e) {
      // The user name comes from a request parameter and is used only for logging and the logon
      // call; it becomes an empty string when the parameter is absent.
      String user = httpRequest.getParameter(a.a(""));
      if (user == null)
        user = "";
      logger.error("SYSTEM", user, e);
      out.println("<script type=\"text/javascript\" language=\"JavaScript1.2\">");
      out.println(a.a(""));
      out.println(Functions.getStackTrace(e, resources));
      out.println(a.a(""));
      out.println("</script>");
      try {
        try {
          // Rethrowing the caught exception lets the catch clauses below choose the handling by
          // its type.
          throw e;
        }
        catch (WFRUserNotLogged notLogged) {
          logger.error("SYSTEM", user, notLogged);
          try {
            // controller stays null if the failure happened while reading the session or building
            // the controller; in that case no logon is drawn.
            if (controller != null)
              controller.designLogon(out, user, notLogged);
          }
          catch (Exception ex) {
            logger.error("SYSTEM", user, ex);
          }
        }
        catch (Exception ex) {
          // If forward throws a ServletException, the outer handler logs it and the log call on
          // the next line is skipped.
          httpRequest.getRequestDispatcher(a.a("")).forward(httpRequest, httpResponse);
          logger.error("SYSTEM", user, ex);
        }
      }
      catch (ServletException ex) {
        logger.error("SYSTEM", user, ex);
      }
    }
  }

  public void setRequiresAuthentication(Boolean newRequiresAuthentication) {
    requiresAuthentication = newRequiresAuthentication;
  }
}
