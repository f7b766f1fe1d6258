<%@ taglib uri="/WEB-INF/splus.tld" prefix="splus" %>
<splus:connect>[<splus:result><%= request.getParameter("expr") %></splus:result>]</splus:connect>
