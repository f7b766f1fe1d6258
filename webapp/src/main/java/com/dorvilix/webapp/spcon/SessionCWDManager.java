package com.dorvilix.webapp.spcon;

import com.dorvilix.splus.SplusDataResult;

import java.rmi.RemoteException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Implementation of a CWD manager that maintains a temporary S-PLUS working 
 * directory for each Java Servlet session.  The directory is attached on
 * each checkout and emptied on the first one.  When the session ends, the
 * S-PLUS folder of the working directory is removed.
 */
public class SessionCWDManager extends CWDManager {

  /**
   * Get the CWD for the given session, creating one if necessary.
   */
  public CWD getCWD(HttpServletRequest request) {
    CWD cwd = null;

    // getSession() creates a session if none exists yet.
    HttpSession session = request.getSession();
    // Locking the session means concurrent requests from one session get one CWD and consume one
    // counter name.
    synchronized (session) {
      CwdInfo info = 
        (CwdInfo) session.getAttribute("CwdInfo");
      if (info == null) {
        cwd = new SessionCWD(getNextCWDName());
        // Binding this object makes the container call valueUnbound when the session ends or the
        // attribute is removed.
        session.setAttribute("CwdInfo", 
                             new CwdInfo(cwd, getEvaluator()));
      } else {
        cwd = info.getCWD();
      }
    }
    return cwd;
  } // getCWD()
  
  
  
  /**
   * Application data that is kept in the session under the key "CwdInfo".
   */
  protected class CwdInfo implements HttpSessionBindingListener {
    protected CWD m_cwd = null;
    protected Evaluator m_evaluator;
    
    public CWD getCWD() {
      return m_cwd;
    }
    
    
    public CwdInfo(CWD cwd, Evaluator evaluator) {
      m_cwd = cwd;
      m_evaluator = evaluator;
    } // constructor

    
    public void valueBound(HttpSessionBindingEvent e) {
      // Nothing necessary
    } 
  
  
    public void valueUnbound(HttpSessionBindingEvent e) {
      String strExpr = "rmdir('" + m_cwd.getPath() + "')";
      try {
        // No connection is available here, so the evaluator captured at creation runs the removal.
        // Errors are ignored, and the folder then remains.
        m_evaluator.eval(strExpr, false, false, false, false, false);
      } catch (RemoteException ex) {
        // ignore
      }
    } // valueUnbound()
  } // class CwdInfo



  /**
   * CWD object that represents a temporary working directory that gets attached
   * on checkout and detached on checkin.
   */
  protected class SessionCWD extends CWD {
    /**
     * There is one SessionCWD per session, so the clearing step runs once per session.
     */
    private boolean m_bFirstTime = true;

    /**
     * The saved-name variable of each connection that has this CWD checked out, since requests of
     * one session can hold it on several connections at once.
     */
    private java.util.Map m_dir1Names = new java.util.Hashtable();

    
    public SessionCWD(String strPath) {
      super(strPath, false);
    }
  
    
    public void onCheckOut(SpConnection connection) throws RemoteException {
      // Attaching at position 1 shifts the old position-1 database to position 2. This variable
      // records it for onCheckIn.
      String strDir1Name = "saveDir" + System.currentTimeMillis();
      m_dir1Names.put(connection, strDir1Name);
      
      // Construct a fairly complex S-PLUS expression.  The objective is to
      // attach the CWD at searchpath position 1, creating it if needed, and
      // to remember what was previously at that position.
      String strExpr = 
        "if (!file.exists('" + m_strPath + "')) " + 
            "new.database('" + m_strPath + "')\n" + 
        "attach('" + m_strPath + "',pos=1)\n" + 
        strDir1Name + " <- search()[2]";
      
      // In the first evaluation in the session's CWD, ensure that the 
      // environment is empty.  (Clear out any objects that might have been
      // saved to an earlier session with the same directory name.)
      if (m_bFirstTime)
        strExpr += "\nremove(objects())";
      
      SplusDataResult sDataResult = connection.eval(strExpr,
                                                    false, false, true, true, 
                                                    false);
      if (sDataResult.hasError())
        throw new RemoteException("S-PLUS error attaching working directory (" +
                                  m_strPath + "): " + sDataResult.getError());
      // The flag is cleared only once a checkout has worked, so a failed first checkout leaves
      // the clearing to the next one.
      m_bFirstTime = false;
        
    } // onCheckOut()
    
    
    public void onCheckIn(SpConnection connection) {
      String strExpr = "detach('" + m_strPath + "')";
      // The name is null until this connection's checkout. When it is set, the saved database is
      // reattached at position 2, its variable removed, and then the CWD detached.
      String strDir1Name = (String) m_dir1Names.remove(connection);
      if (strDir1Name != null) {
        strExpr = "attach(" + strDir1Name + ", pos=2)\n" + 
        	"rm(" + strDir1Name + ")\n" + 
        	strExpr;
      }
      try {
        connection.eval(strExpr, false, false, false, false, false);
      } catch (RemoteException e) {
        // ignore
      }
    } // onCheckIn()
    
  } // class SessionCWD
} // class SessionCWDManager
