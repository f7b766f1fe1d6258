<%@ taglib uri="/WEB-INF/splus.tld" prefix="splus" %>
<splus:connect><splus:script>v <- c(2, 4, 6)</splus:script>[<splus:output>print(v / 2); 'v < 4'</splus:output>]</splus:connect>
