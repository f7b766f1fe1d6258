package com.dorvilix.webapp.spcon;

import java.rmi.RemoteException;

import javax.servlet.http.HttpServletRequest;

/**
 * Implementation of a NullCWD manager that does not take any action to preserve
 * state in the underlying S-PLUS process from one request to another.
 */
public class NullCWDManager extends CWDManager {

  /** Null CWD for this manager. */
  protected CWD m_cwd = new NullCWD();
  
  
  /** Returns the registered null CWD. */
  public CWD getCWD(HttpServletRequest request) {
    // The same stateless instance is returned for every request and shared by all callers.
    return m_cwd;
  }
  
  
  /**
   * CWD with no working directory; checking it out and in does nothing.
   */
  protected class NullCWD extends CWD {
    public NullCWD() {
      // A null path means getPath returns null for this CWD.
      super(null, false);
    }

    public void onCheckOut(SpConnection conn) throws RemoteException {
      // null cwd manager does not modify working directory
    }
    public void onCheckIn(SpConnection conn) {
      // null cwd does nothing to clean up on checkin
    }
    
  } // class NullCWD

} // class NullCWDManager
