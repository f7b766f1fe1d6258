package com.dorvilix.webapp.spcon;

import java.rmi.RemoteException;

/**
 * Abstract class representing a working directory in S-PLUS and specifying 
 * extra handling on a per-request basis.
 **/
public abstract class CWD {

  /** Path to the working directory. */
  protected String m_strPath;
  
  /** Name for a temporary object to hold the contents of the S-PLUS search
   *  list position 1. */
  protected String m_strDir1Name = null;
  
  /** Whether the CWD should be deleted when it is checked in. */
  protected boolean m_bDeleteOnCheckIn;

  
  /**
   * Create a new CWD.
   * @param strPath          Path to the working directory
   * @param bDeleteOnCheckIn whether it should be deleted on checkin
   */
  public CWD(String strPath, boolean bDeleteOnCheckIn) {
    // The path may be null; NullCWD passes null.
    m_strPath = strPath;
    m_bDeleteOnCheckIn = bDeleteOnCheckIn;
  } // CWD()


  /** Return the path to the CWD. */
  public String getPath() {
    return m_strPath;
  } // getPath()
  
  
  //  Convenience function to say whether this CWD should be deleted when done.
  public boolean deleteOnCheckIn() {
    // This only reports the constructor flag. Nothing in this class acts on it.
    return m_bDeleteOnCheckIn;
  } // deleteOnCheckin()  
  
  
  /**
   * Customize the working directory in S-PLUS when this CWD object is 
   * checked out to an S-PLUS connection.
   * @param conn the connection on which to fix up the CWD
   * @throws RemoteException
   */
  public abstract void onCheckOut(SpConnection conn) throws RemoteException;

    
  /**
   * Clean up state after the CWD is checked in to its manager.
   * @param conn connection the CWD was checked out from
   */
  public abstract void onCheckIn(SpConnection conn);
  
} // class CWD
