<%@ taglib uri="/WEB-INF/wfr.tld" prefix="wfr" %>
<wfr:controller requiresAuthentication="false">
<html>
<head><wfr:import src="wfr.js"/></head>
<body>
<p><wfr:message key="{0} {1}"><wfr:param value="${wfr:version()}"/><wfr:param value="${wfr:charset()}"/></wfr:message></p>
</body>
</html>
</wfr:controller>
