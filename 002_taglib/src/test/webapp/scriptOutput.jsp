<%@ taglib uri="/WEB-INF/splus.tld" prefix="splus" %>
<splus:connect><splus:script>v <- c(2, 4, 6)</splus:script>[<splus:output>v / 2</splus:output>]</splus:connect>
