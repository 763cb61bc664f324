/*
 * Builds a new JspAction for the current request in doStartTag, copies this tag's boolean
 * attributes onto it and runs it, after setting the response content type. If the action succeeds,
 * the tag body is included in the page. If anything throws, Controller.handleException receives
 * the request, the response, the action (which may be null) and the exception, and the body is
 * skipped. A failure inside that handler is wrapped in a JspException.
 */
package wfr.tags;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import unnamed.a;

import wfr.util.Settings;
import wfr.web.Controller;
import wfr.web.actions.JspAction;

public class JSPControllerTag extends BodyTagSupport {
  private static final long serialVersionUID = 6400667157861808478L;
  /**
   * Built once when the class loads, from a fixed prefix returned by a.a followed by
   * Settings.CHARSET.
   */
  private static final String CONTENT_TYPE = a.a("")+Settings.CHARSET;

  public void doInitBody() throws JspException {}

  /**
   * Each flag in this group is passed unchanged to the JspAction setter of the same name in
   * doStartTag; their starting values are set in the constructor.
   */
  protected boolean requiresAuthentication;
  protected boolean checkFormAuthorization;
  protected boolean isInnerPrintWriter;
  protected boolean requiresManagerUser;
  protected boolean showLoadTime;
  protected boolean allowsExternalAccess;
  protected boolean checkRuleAuthorization;
  protected boolean checkReportAuthorization;
  protected boolean isCacheable;

  public void setCheckFormAuthorization(boolean checkAuthorization) {
    this.checkFormAuthorization = checkAuthorization;
  }

  public boolean isRequiresAuthentication() {
    return requiresAuthentication;
  }

  public boolean isCheckFormAuthorization() {
    return checkFormAuthorization;
  }

  public boolean isAllowsExternalAccess() {
    return allowsExternalAccess;
  }

  public boolean isInnerPrintWriter() {
    return isInnerPrintWriter;
  }

  public int doStartTag() throws JspException {
    HttpServletRequest httpRequest = (HttpServletRequest)pageContext.getRequest();
    HttpServletResponse httpResponse = (HttpServletResponse)pageContext.getResponse();
    JspAction jspAction = null;
    // Set before the action is created, so it is already in place on both the success path and the
    // failure path.
    httpResponse.setContentType(CONTENT_TYPE);

    try {
      // If this constructor throws, jspAction is still null when it reaches
      // Controller.handleException.
      jspAction = new JspAction(httpRequest, httpResponse, pageContext.getServletContext());
      jspAction.setCacheable(isCacheable);
      jspAction.setRequiresAuthentication(requiresAuthentication);
      jspAction.setInnerPrintWriter(isInnerPrintWriter);
      jspAction.setRequiresManagerUser(requiresManagerUser);
      jspAction.setShowLoadTime(showLoadTime);
      jspAction.setAllowsExternalAccess(allowsExternalAccess);
      jspAction.setCheckFormAuthorization(checkFormAuthorization);
      jspAction.setCheckRuleAuthorization(checkRuleAuthorization);
      jspAction.setCheckReportAuthorization(checkReportAuthorization);
      // All nine flags are copied before doAction runs, so the action uses this tag's
      // configuration.
      jspAction.doAction();
    }
    catch (Exception e) {
      try {
        Controller.handleException(httpRequest, httpResponse, jspAction, e);
        // After a handled exception, returning SKIP_BODY stops the tag body from being evaluated.
        return SKIP_BODY;
      }
      catch (Exception ex) {
        throw new JspException(ex);
      }
    }
    // EVAL_BODY_INCLUDE writes the body straight to the page output without a body buffer, so the
    // container does not call doInitBody.
    return EVAL_BODY_INCLUDE;
  }

  public boolean isShowLoadTime() {
    return showLoadTime;
  }

  /**
   * Only showLoadTime and isCacheable start true; the other seven flags start false.
   */
  public JSPControllerTag() {
    requiresAuthentication = false;
    isInnerPrintWriter = false;
    requiresManagerUser = false;
    showLoadTime = true;
    allowsExternalAccess = false;
    checkFormAuthorization = false;
    checkRuleAuthorization = false;
    checkReportAuthorization = false;
    isCacheable = true;
  }

  public void setInnerPrintWriter(boolean isInnerPrintWriter) {
    this.isInnerPrintWriter = isInnerPrintWriter;
  }

  public boolean isCheckRuleAuthorization() {
    return checkRuleAuthorization;
  }

  public void setRequiresManagerUser(boolean newRequiresManagerUser) {
    requiresManagerUser = newRequiresManagerUser;
  }

  public void setCheckReportAuthorization(boolean checkReportAuthorization) {
    this.checkReportAuthorization = checkReportAuthorization;
  }

  public void setAllowsExternalAccess(boolean allowsExternalAccess) {
    this.allowsExternalAccess = allowsExternalAccess;
  }

  public boolean isCacheable() {
    return isCacheable;
  }

  public void setCheckRuleAuthorization(boolean checkRuleAuthorization) {
    this.checkRuleAuthorization = checkRuleAuthorization;
  }

  public boolean isCheckReportAuthorization() {
    return checkReportAuthorization;
  }

  public void setCacheable(boolean isCacheable) {
    this.isCacheable = isCacheable;
  }

  public void setShowLoadTime(boolean showLoadTime) {
    this.showLoadTime = showLoadTime;
  }

  public void setRequiresAuthentication(boolean requiresAuthentication) {
    this.requiresAuthentication = requiresAuthentication;
  }

  public boolean isRequiresManagerUser() {
    return requiresManagerUser;
  }
}
