<%@ taglib uri="/WEB-INF/splus.tld" prefix="splus" %>
<splus:connect><splus:script>stop('deliberate failure')</splus:script></splus:connect>
