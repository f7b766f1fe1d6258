<%@ page import="com.dorvilix.webapp.spcon.*" %><%
SpConnectionInfo info = SpConnectionManager.getManager(application).getConnectionInfo();
for (int i = 0; i < info.getActiveConnectionCount(); i++)
  out.print(info.getActiveID(i) + ":" + info.getActiveFriendlyName(i) + ":" + info.getActiveStatus(i) + " ");
out.print("inactive=" + info.getInactiveConnectionCount());
%>
