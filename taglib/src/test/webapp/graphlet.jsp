<%@ taglib uri="/WEB-INF/splus.tld" prefix="splus" %>
<splus:connect>[<splus:graphlet width="400" height="300" name="sales"><splus:param name="title" value="Sales"/><splus:param name="color" value="blue"/>plot(1:5)</splus:graphlet>]</splus:connect>
