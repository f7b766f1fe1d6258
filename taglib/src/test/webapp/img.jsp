<%@ taglib uri="/WEB-INF/splus.tld" prefix="splus" %>
<splus:connect>[<splus:img width="300" height="200" alt="line">plot(1:10)</splus:img>
<splus:img format="PNG" width="300" height="200">hist(c(1, 2, 2, 3, 3, 3))</splus:img>]</splus:connect>
