package com.dorvilix.webapp.spcon;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Base abstract class for managing the working directory in the S-PLUS process 
 * associated with a Web application context. Subclasses must override the 
 * CWD factory method.
 */
public abstract class CWDManager {

  /** Convenience key for the CWD Manager in a ServletContext. */
  public static final String CWD_MANAGER = "CWDManager";
  
  /** Evaluator passed on to CWD objects to copy working directory. */
  protected Evaluator m_evaluator = null;
  
  /** The path to the parent directory of all the CWD folders
   *  managed by the CWD Manager. */
  protected String m_strCWDParentDir = "";

  /** CWD counter which is used to fabricate unique CWD folder names. */
  protected int[] m_nCWDCounter = {0};

  
  /**
   * Get the CWD manager for the given context.  If there is none, create one.
   * @param context      the context
   * @param evaluator    connection for evaluating code
   * @return the associated manager
   */
  public static CWDManager getCWDManager(ServletContext context, 
                                                     Evaluator evaluator)
  {
    // Locking on the context makes lookup and registration atomic, so concurrent first requests
    // get the same manager.
    synchronized (context) {
      CWDManager cwdManager = (CWDManager) context.getAttribute(CWD_MANAGER);
      if (cwdManager == null) {
        cwdManager = createCWDManager(context, evaluator);
        context.setAttribute(CWD_MANAGER, cwdManager);
      }
      return cwdManager;
    }
  } // getCWDManager


  /**
   * Create a CWD manager for the context based on the "splus-CWD-policy"
   * context parameter.
   * @param context      context for which CWD manager suits the needs of the
   *                       application
   * @param evaluator    connection for evaluating code
   * @return the newly created manager
   */
  protected static CWDManager createCWDManager(ServletContext context, 
                                               Evaluator evaluator) {
    // Policy values are compared case-insensitively. A missing parameter also selects the null
    // policy.
    final String POLICY_NULL           = "null";
    final String POLICY_SESSION        = "session";
    
    CWDManager cwdManager = null;

    String strCWDPolicy = 
      (context != null)
      ?  context.getInitParameter("splus-CWD-policy")
      :  null;
      
    if (strCWDPolicy == null  ||  strCWDPolicy.equalsIgnoreCase(POLICY_NULL)) {
      // default policy is having no working directory management
      cwdManager = new NullCWDManager();
    } else if (strCWDPolicy.equalsIgnoreCase(POLICY_SESSION)) {
      // set up a CWD for each session
      cwdManager = new SessionCWDManager();
    } else {
      // Assume that the value is actually the name of a Java class
      try {
        // Any other value is taken as a fully qualified class name. The class needs a public
        // no-argument constructor and must extend CWDManager. Any failure, including a
        // ClassCastException, is logged and falls back to NullCWDManager.
        cwdManager = (CWDManager) Class.forName(strCWDPolicy).newInstance();
      } catch (Exception e) {
        context.log(" CWD Manager:  Unrecognized CWD policy or class:\n" + 
                    "\t" + strCWDPolicy + "\n" + 
                    "\t" + e.getMessage());
        cwdManager = new NullCWDManager();
      }
    }

    // Both setters run for every policy, including the fallback.
    cwdManager.setCWDParentDir(context);
    cwdManager.setEvaluator(evaluator);

    context.log(" CWD Manager:  using class " + 
                cwdManager.getClass().getName());
    return cwdManager;
  } // createCWDManager()  
  
  
  /**
   * Set the evaluator used to fix up CWDs.  This will be passed along to
   * each CWD object.
   * @param evaluator    connection for evaluating code
   */    
  protected void setEvaluator(Evaluator evaluator) {
    m_evaluator = evaluator;
  }
  
  
  /** Return the current evaluator for the working directory manager. */
  protected Evaluator getEvaluator() {
    return m_evaluator;
  }
  
  
  /**
   * Set the parent directory for all the working directories
   * managed by the CWD Manager.
   * @param ctx current servlet context
   */
  public void setCWDParentDir(ServletContext ctx) {
    
    // With no parameter the parent is "", so CWD names become relative paths such as "d1".
    m_strCWDParentDir = ctx.getInitParameter("splus-CWD-parent-dir");
    if (m_strCWDParentDir == null) {
      m_strCWDParentDir = "";
      return;
    }

    // make sure that trailing slash is on parent object name
    int nLength = m_strCWDParentDir.length();
    // An empty value stays empty so names never start with "/". For example, "/tmp/cwd" becomes
    // "/tmp/cwd/".
    if (   nLength > 0  &&  
           (m_strCWDParentDir.charAt(nLength - 1) != '/')
       )
    {
      m_strCWDParentDir += '/';
    } // if we need a trailing slash
    
  } // setCWDParentDir()
  
  
  /**
   * Get the path for the next CWD folder.  The folder is on the S-PLUS server
   * 
   * @return the file path to the new CWD folder
   */
  protected String getNextCWDName() {
    String strName;
    // The one-element array is a mutable holder that can be locked and incremented in place. With
    // parent "/tmp/cwd/", the first call yields "/tmp/cwd/d1". After int overflow the counter
    // restarts at 0, so names repeat from "d0".
    synchronized(m_nCWDCounter) {
      m_nCWDCounter[0]++;
      if (m_nCWDCounter[0] < 0) {
        m_nCWDCounter[0] = 0;
      }
      strName = m_strCWDParentDir + "d" + m_nCWDCounter[0];
    }
    return strName;
  } // getNextCWDName()
  
  
  
  /**
   * Get the next CWD, which is not checked out to anyone else.
   * @param request   the client HTTP request  
   * @return the next CWD or null if none is available.
   */
  public abstract CWD getCWD(HttpServletRequest request);

} // class CWDManager
