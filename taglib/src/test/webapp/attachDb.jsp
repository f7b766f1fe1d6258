<%@ taglib uri="/WEB-INF/splus.tld" prefix="splus" %>
<splus:connect attach="testdb">[<splus:result expr="paste(z, Sys.getpid())"/>]</splus:connect>
