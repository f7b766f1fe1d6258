package com.dorvilix.webapp.spcon;

import com.dorvilix.splus.SplusDataResult;

import java.rmi.RemoteException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Implementation of a CWD manager that relies on a statically configured base
 * working directory name, rather than generating a temporary working directory
 * name for each batch job.
 */
public class BatchCWDManager extends CWDManager {

  /** Convenience key for the CWD Manager in a ServletContext. */
  public static final String BATCHCWD_MANAGER = "BatchCWDManager";

  /** Working directory base name. */
  protected String m_strWorkingDir = null;
  

  /**
   * Get the CWD manager for the given context.  If there is none, create one.
   * @param context      the context
   * @param evaluator    connection for evaluating code
   * @return the associated manager
   */
  public static BatchCWDManager getBatchCWDManager(ServletContext context, 
                                        Evaluator evaluator)
  {
    // Locking on the context makes the lookup and the registration one step, so concurrent first
    // calls share one manager. It is stored under its own key, apart from CWDManager's key.
    synchronized (context) {
      BatchCWDManager manager = 
        (BatchCWDManager) context.getAttribute(BATCHCWD_MANAGER);
      if (manager == null) {
        manager = createBatchCWDManager(context, evaluator);
        context.setAttribute(BATCHCWD_MANAGER, manager);
      }
      return manager;
    }
  } // getBatchCWDManager()


  /**
   * Create a CWD manager for the context.
   * @param context      where manager is registered
   * @param evaluator    connection for evaluating code
   * @return the newly created manager
   */
  protected static BatchCWDManager createBatchCWDManager(
                                                    ServletContext context, 
                                                    Evaluator evaluator)
  {
    BatchCWDManager manager = new BatchCWDManager();
    
    // The parent directory comes from the "splus-CWD-parent-dir" init parameter. The working
    // directory name stays null until setWorkingDir is called.
    manager.setCWDParentDir(context);
    manager.setEvaluator(evaluator);
    context.log(" CWD Manager:  using class " + manager.getClass().getName());
    return manager;
  } // createBatchCWDManager()  
  

  /**
   * Set the working directory base name.
   * @param strPath   the path
   */
  public void setWorkingDir(String strPath) {
    m_strWorkingDir = strPath;
  }
  
  
  /**
   * Get a new CWD for the configured working directory.
   * @param request   the client HTTP request  
   * @return a new CWD for the working directory
   */
  public CWD getCWD(HttpServletRequest request) {
    // No counter is used, so every CWD from this manager points at the same path. Only the CWD
    // object is new on each call.
    return new BatchCWD(getNextCWDName());    
  } // getCWD()
  
  /** Get the path for the next CWD folder. */
  protected String getNextCWDName() {
    // This is plain concatenation: parent "/work/" and working dir "batch" give "/work/batch".
    return m_strCWDParentDir + m_strWorkingDir;
  }
  
  
  /**
   * CWD object that represents a statically configured working directory that
   * gets attached on checkout and detached on checkin.
   */
  protected class BatchCWD extends CWD {
    public BatchCWD(String strPath) {
      super(strPath, false);
    }
  
    
    public void onCheckOut(SpConnection connection) throws RemoteException {
      // Attaching at position 1 pushes the previous position-1 database to position 2. The
      // timestamped variable records it so onCheckIn can put it back.
      m_strDir1Name = "saveDir" + System.currentTimeMillis();
      
      // Construct a fairly complex S-PLUS expression.  The objective is to
      // attach the CWD at searchpath position 1, creating it if needed, and
      // to remember what was previously at that position.
      String strExpr = 
        "if (!file.exists('" + m_strPath + "')) " + 
            "new.database('" + m_strPath + "')\n" + 
        "attach('" + m_strPath + "',pos=1)\n" + 
        m_strDir1Name + " <- search()[2]";
      
      SplusDataResult sDataResult = connection.eval(strExpr,
                                                    false, false, true, true, 
                                                    false);
      // An S-PLUS error is rethrown as a RemoteException, so a failed attach fails the checkout
      // the same way a transport failure does.
      if (sDataResult.hasError())
        throw new RemoteException("S-PLUS error attaching working directory (" +
                                  m_strPath + "): " + sDataResult.getError());
    } // onCheckOut()
    
    
    public void onCheckIn(SpConnection connection) {
      String strExpr = "detach('" + m_strPath + "')";
      // The name is null until the first onCheckOut. When it is set, the steps run in order:
      // reattach the saved database at position 2, remove the temporary variable, then detach the
      // CWD.
      if (m_strDir1Name != null) {
        strExpr = "attach(" + m_strDir1Name + ", pos=2)\n" + 
        	"rm(" + m_strDir1Name + ")\n" + 
        	strExpr;
      }
      // Check-in errors are swallowed, so the connection's own check-in continues regardless.
      try {
        connection.eval(strExpr, false, false, false, false, false);
      } catch (RemoteException e) {
        // ignore
      }
    } // onCheckIn()
  } // class BatchCWD

} // class BatchCWDManager
