<%@ taglib uri="/WEB-INF/splus.tld" prefix="splus" %>
<splus:connect><splus:useResult id="vals" className="double[]" expr="c(1.5, 2.5)"/>[<%= vals.length %> <%= vals[0] + vals[1] %>]</splus:connect>
