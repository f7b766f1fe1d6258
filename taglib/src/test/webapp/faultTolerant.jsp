<%@ taglib uri="/WEB-INF/splus.tld" prefix="splus" %>
<splus:connect faulttolerant='<%= request.getParameter("ft") %>'>[pass<% if (request.getAttribute("lost") == null) { request.setAttribute("lost", "yes"); %><splus:script>tools::pskill(Sys.getpid())</splus:script><% } %> value=<splus:result expr="6 * 7"/>]</splus:connect>
