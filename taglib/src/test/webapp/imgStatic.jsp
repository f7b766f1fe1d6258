<%@ taglib uri="/WEB-INF/splus.tld" prefix="splus" %>
<splus:connect>[<splus:img staticFile="static">plot(1:3)</splus:img>]</splus:connect>
