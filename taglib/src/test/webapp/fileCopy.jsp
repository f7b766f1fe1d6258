<%@ taglib uri="/WEB-INF/splus.tld" prefix="splus" %>
<splus:connect>[<splus:file command='<%= request.getParameter("command") %>' remotedir="." remotename="copied.txt" localdir='<%= request.getParameter("dir") %>' localname="copied.txt" deleteRemote="true"/>]</splus:connect>
