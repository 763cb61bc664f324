<%@ taglib uri="/WEB-INF/wfr.tld" prefix="wfr" %>
<wfr:adminController requiresAuthentication="true"/>
