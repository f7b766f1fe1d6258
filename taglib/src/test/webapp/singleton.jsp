<%@ taglib uri="/WEB-INF/splus.tld" prefix="splus" %>
<%@ page import="com.dorvilix.webapp.spcon.SpConnectionManager" %>
<splus:connect singleton="true">[pool=<%= SpConnectionManager.getManager(application).getConnectionInfo().getActiveConnectionCount() %> value=<splus:result expr="1 + 1"/>]</splus:connect>
