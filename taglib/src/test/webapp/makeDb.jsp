<%@ taglib uri="/WEB-INF/splus.tld" prefix="splus" %>
<splus:connect>[<splus:script>unlink('testdb', recursive = TRUE); new.database('testdb'); attach('testdb', pos = 1)</splus:script><splus:script>z <- 99</splus:script><splus:script>detach('testdb')</splus:script><splus:result expr="exists('z')"/>]</splus:connect>
