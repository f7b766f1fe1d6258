<%@ taglib uri="/WEB-INF/splus.tld" prefix="splus" %>
[<splus:batch description="page job" user="pat" email="pat@localhost" bodyofemail="From the page.">paste('sum', 1 + 2)</splus:batch>]
