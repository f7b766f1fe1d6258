/*
 * Starts and stops shared managers kept in the ServletContext. init starts GraphsManager and
 * SpConnectionManager only when the context parameter splus-start-managers is "true" or "yes", in
 * any letter case. destroy looks up the connection, batch and graph managers as context attributes
 * and shuts down each one that is present.
 */
package com.dorvilix.webapp.taglib;

import com.dorvilix.webapp.GraphsManager;
import com.dorvilix.webapp.spcon.SpBatchManager;
import com.dorvilix.webapp.spcon.SpConnectionManager;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class SaspServlet extends HttpServlet {

  public void init() throws ServletException {
    ServletContext context = this.getServletContext();
    String strStartManager = context.
                                 getInitParameter("splus-start-managers");
    // Any other value, or an absent parameter, starts nothing here.
    if (strStartManager != null &&
        (strStartManager.equalsIgnoreCase("true")||
         strStartManager.equalsIgnoreCase("yes"))) {
      // Start the GraphsManager
      GraphsManager.getManager(context);
      // Start the SpConnectionManager
      SpConnectionManager.getManager(context);
    }
  }
  
  public void destroy() {
    ServletContext context = this.getServletContext();
    // Reading attributes creates no manager, so a manager that was never started is skipped rather
    // than started only to be shut down.
    SpConnectionManager connMgr = (SpConnectionManager)context.
                                      getAttribute(SpConnectionManager.SPLUS_MANAGER);
    if (connMgr != null) {
      connMgr.shutDown();
    }
    SpBatchManager batchMgr = (SpBatchManager)context.getAttribute(SpBatchManager.SPLUS_BATCH);
    if (batchMgr != null) {
      batchMgr.shutDown();
    }
    GraphsManager graphMgr = (GraphsManager)context.getAttribute(GraphsManager.GRAPHS_MANAGER);
    if (graphMgr != null) {
      graphMgr.shutDown();
    }
  }

}
