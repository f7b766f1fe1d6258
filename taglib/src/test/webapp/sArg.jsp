<%@ taglib uri="/WEB-INF/splus.tld" prefix="splus" %>
<splus:connect>[<splus:result>f <- function(x, y = 0) if (is.character(x)) paste(x, collapse = '+') else sum(x) + y; f(<splus:sArg name="x"/>)</splus:result>]</splus:connect>
