package com.dorvilix.webapp.spcon;

import java.rmi.RemoteException;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.swing.event.ChangeEvent;

/**
 * A connection that can be pooled and used by multiple sessions,
 * subject to management by external functions.
 */
public class PooledConnection extends SpConnection {

  // The ID of the connection in the pool
  protected int m_nID;

  // Number of times that this connection has been assigned to use by
  // a session.
  protected int m_nHitCount;
  
  // Max number of times that it can be assigned to use by
  // a session.
  protected int m_nMaxCount;
  
  // The CWD that is checked out
  protected CWD m_cwd = null;
  
  // Whether there is an RMI error that should be fixed by checking the
  // connection's validity (and if it is not valid, reconnecting)
  protected boolean m_bFixRmiError;
  
  // Whether the connection object needs to re-connect to the server
  protected boolean m_bReconnect;
  
  // Whether the connection object needs to be removed
  protected boolean m_bRemove;
  
  // Date the connection was checked out
  protected Date m_dateCheckOut;
  
  // Time in milliseconds after which the connection should be
  // deemed hung.  Set it to zero or less if you do not want a
  // check for hung connections.
  protected long m_nHangTimeOut = 0;
  
  /**
   * When this is null, log() only prints a notice to standard output.
   */
  protected ServletContext m_ctx = null;
  
  
  public PooledConnection() {
    super();
    m_nHitCount = 0;
    m_nMaxCount = 0;
    m_bReconnect = false;
    m_bRemove = false;
  }
  
  public PooledConnection(String strFriendlyName) {
    super(strFriendlyName);
    m_nHitCount = 0;
    m_nMaxCount = 0;
    m_bReconnect = false;
    m_bRemove = false;
  }
  
  /** Reset the hit count after a successful connection. */
  protected void onConnectSuccess() {
    
    // Now call to base class onConnectSuccess()
    super.onConnectSuccess();
    
    // Clear the hit count
    m_nHitCount = 0;
  } //  onConnectSuccess() 

  /** Reconnect to S-PLUS. Override to reset reconnection handling. */
  public boolean reconnect() {
    // The flag is cleared whether or not the reconnect succeeds.
    m_bReconnect = false;
    return super.reconnect();
  } //  reconnect() 
  

  /** Keep track of the last error and record it in the log file.
   */
  protected void setLastError(String strError) {
    super.setLastError(strError);
    log("error:  " + strError);
  } // setLastError()
  
  
  /** If S-PLUS state has changed, this can be for any number of reasons.
   *  If the connection is deemed no longer valid, then it will need to
   *  be closed and possibly reconnected to.
   */
  public void stateChanged(ChangeEvent e) {
    super.stateChanged(e);
    log("shut down by server");
  }

  
  /** The ID of the connection is set by the external object
   *  managing the connection (for identification purposes).
   */
  public void setID(int nID) {
    m_nID = nID;
  }
  
  /** Get the ID of the connection is set by the external object
   *  managing the connection (for identification purposes).
   */
  public int getID() {
    return m_nID;
  }
  
  
  /** Set the max number of times that the connection can be checked out.
   *  If the max is met while the connection is checked out, then the
   *  connection will need to be reconnected and the hit count reset to
   *  zero upon subsequent checking in to a pool.
   */
  public void setMaxHitCount(int nMax) {
    m_nMaxCount = nMax;
  }
  
  
  /**
   * Check out a CWD and fix up the corresponding CWD status for
   * this connection.
   * @param cwd CWD to check out to this connection
   */
  public void handleCWD(CWD cwd) throws RemoteException {
    // m_cwd is set only after the attach succeeds, so a failed attach is never detached at
    // check-in.
    cwd.onCheckOut(this);
    m_cwd = cwd;    
  }
  

  /** Set the reconnect flag so that the connection will be reconnected
   *  upon subsequent checking in to a pool.
   */
  public void setReconnect(boolean bReconnect) {
    m_bReconnect = bReconnect;
  }


  /** Set the remove flag so that the connection will be removed
   *  from the pool upon subsequent checking in.
   */
  public void setRemove(boolean bRemove) {
    m_bRemove = bRemove;
  }


  /** Get the remove flag that the connection will be removed
   *  from the pool upon subsequent checking in.
   */
  public boolean getRemoveFlag() {
    return m_bRemove;
  }


  /** Check in the connection to whatever it had been checked out for, and
   *  clean up state.
   */
  public void onCheckIn() {
    
    // The CWD is detached first. Clearing the field stops a repeated onCheckIn from detaching
    // twice.
    if (m_cwd != null) {
      m_cwd.onCheckIn(this);
      m_cwd = null;
    }

    // A failed last evaluation flags the connection for a validity check in resolveIssues.
    m_bFixRmiError = !m_bLastEvalWorked;
    ++m_nHitCount;
    // A max of zero or less disables the limit. With a max of 100, the 100th check-in forces a
    // reconnect, and onConnectSuccess resets the count to 0.
    if (   m_nMaxCount > 0 
        && m_nHitCount >= m_nMaxCount
       ) 
    {
      log("hit count maxed out at " + m_nHitCount);
      m_bReconnect = true;
    }
  } // onCheckIn()
  
  
  /** Returns whether the connection could not be checked in to the pool
   *  until it had some work done on it.  E.g. fixing an RMI error would
   *  require checking validity and possibly reconnecting.
   */
  public boolean hasIssues() {
    // A connection marked for removal never reports issues, since it will not be reused.
    return (m_bFixRmiError || m_bReconnect) && !m_bRemove;
  }
  
  
  /** Take care of issues that may have been flagged in onCheckIn().
   *  This may change the connection's state from connected to
   *  disconnected.
   */
  public void resolveIssues() {
    if (m_bRemove)
      return;
    // A flagged reconnect or a missing session forces a reconnect. Otherwise, an RMI error
    // reconnects only if isValid() fails.
    if (m_bReconnect  ||  (m_session == null)) {
      if (reconnect())
        log("reconnected");
      else
        log("failed to reconnect:\n\t" + getLastError());
    } else if (m_bFixRmiError) {
      if (isValid() || reconnect()) {
        log("fixed");
      } else {
        log("failed to fix:\n\t" + getLastError());
      }
    } // RMI Error
    // This is cleared even when repair failed. The status then rests on m_bReconnect and
    // m_session.
    m_bFixRmiError = false;
  } // resolveIssues()
  
  
  /** Get the status of the connection.  Should only be called on a
   *  connection that has been checked in and resolveIssues() called on.
   *  @return The status or -1 (INACTIVE), 0 (REMOVED), or 1 (AVAILABLE)
   */
  public int getStatus() {
    // Removal takes precedence over inactivity. The returned values feed ObjPool.checkInObj.
    if (m_bRemove)
      return ObjPool.REMOVED;
    if (m_bReconnect  ||  (m_session == null))
      return ObjPool.INACTIVE;
    return ObjPool.AVAILABLE;
  }

  
  /** Set the expiration period (in milliseconds) for the connection.  After
   *  this much time has elapsed after the connection has been checked out,
   *  it should be considered to be hung.
   */
  public void setHangTimeOut(long nTimeOut) {
    m_nHangTimeOut = nTimeOut;
  }
  
  
  /** Mark the connection as checked out. */
  public void onCheckOut() {
    m_dateCheckOut = new Date();
  } // onCheckOut()
  
  
  /** Check whether the connection is hung. */
  public boolean isHung() {
    // With a positive timeout, onCheckOut must have run first, because m_dateCheckOut is otherwise
    // null. With 60000 ms, a checkout 61 s old counts as hung.
    if (m_nHangTimeOut <= 0)
      return false;
    return (   ((new Date()).getTime() - m_dateCheckOut.getTime())
            > m_nHangTimeOut
           );
  } // isHung()


  /** Set the servlet context, for logging messages. */
  public void setServletContext(ServletContext ctx) {
    m_ctx = ctx;
  } // setServletContext()
  

  /** Write a message to the servlet context describing the connection. */
  protected void log(String strMsg) {
    if (m_ctx != null) {
      // The message goes to both standard output and the servlet log.
      strMsg = "S-PLUS connection \"" + m_strFriendlyName + "\" " + strMsg;
      System.out.println(strMsg);
      m_ctx.log(" " + strMsg);
    } else {
      System.out.println("Connection has no servlet context, cannot write to log file");
    }
  }
  
} // class PooledConnection
