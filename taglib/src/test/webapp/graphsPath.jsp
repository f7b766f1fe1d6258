<%= com.dorvilix.webapp.GraphsManager.getManager(application).getGraphsPath() %>
