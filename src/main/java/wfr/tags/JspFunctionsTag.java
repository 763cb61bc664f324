/*
 * Groups stateless static helpers: most are single calls to Resources, Functions, WFRSystem or
 * Settings, and two return fixed strings. None of them holds or shares state, so they can be
 * called in any order.
 */
package wfr.tags;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.util.ApplicationResources;
import wfr.util.Functions;
import wfr.util.Language;
import wfr.util.Resources;
import wfr.util.Settings;

public class JspFunctionsTag {
  public static Map<String, Language> locales() {
    return Resources.getLanguages();
  }

  public static String version() {
    // Always returns an empty string.
    return "";
  }

  public static String type() {
    // This value is fixed and does not depend on isEnterpriseType, which asks WFRSystem.
    return "Enterprise";
  }

  public static String translate(String theOriginalString, WFRForm form, ApplicationResources resources) {
    return Functions.translate(theOriginalString, form, resources);
  }

  public static Boolean isEnterpriseType() {
    return WFRSystem.isEnterpriseType();
  }

  public static Boolean isStandardType() {
    return WFRSystem.isStandardType();
  }

  public static Locale locale(HttpServletRequest request) {
    return Resources.getLocale(request);
  }

  public static Boolean isProfessionalType() {
    return WFRSystem.isProfessionalType();
  }

  public static String toHTML(String p) {
    return Functions.stringToHTMLString(p);
  }

  public static String charset() {
    return Settings.CHARSET;
  }
}
