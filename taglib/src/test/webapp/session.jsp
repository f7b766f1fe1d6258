<%@ taglib uri="/WEB-INF/splus.tld" prefix="splus" %>
<%@ page import="com.dorvilix.webapp.spcon.SpConnectionManager" %><%
if (request.getParameter("end") != null) session.invalidate(); else {
%><splus:connect>[<% if (request.getParameter("v") != null) { %><splus:script>kept <- '<%= request.getParameter("v") %>'</splus:script><% } %><splus:result expr="paste(if (exists('kept')) kept else 'none', Sys.getpid())"/> <%= SpConnectionManager.getManager(application).getCWD(request).getPath() %> <%= application.getAttribute("CWDManager").getClass().getName() %>]</splus:connect><% } %>
