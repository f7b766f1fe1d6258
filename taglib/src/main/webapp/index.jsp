<%@ taglib uri="/WEB-INF/splus.tld" prefix="splus" %>
<html>
<head><title>S-PLUS web application</title></head>
<body>
<h1>S-PLUS web application</h1>
<splus:connect>
  <splus:script>x <- rnorm(100, mean = 10)</splus:script>
  <p>Summary of 100 normal values around 10:<br>
  <tt><splus:output>summary(x)</splus:output></tt></p>
  <p>Their mean: <splus:result expr="mean(x)"/></p>
</splus:connect>
</body>
</html>
