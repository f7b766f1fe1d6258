package com.dorvilix.webapp.spcon;

import com.dorvilix.splus.SplusDataResult;

import java.rmi.RemoteException;

/**
 * This is an interface that allows a CWD object to take part in
 * executing arbitrary S-PLUS expressions.
 * 
 * A Java class that evaluates expressions has an eval method
 * that is also used by a CWD object, so that CWD can fix itself up
 *
 */
public interface Evaluator {
  /**
   * The flags pass straight through. The CWD classes set only bReturnErrors and bReturnXML, and
   * only when attaching.
   */
  public SplusDataResult eval(String strExpr,
    boolean bReturnOutput, boolean bReturnLog,
    boolean bReturnErrors, boolean bReturnXML, boolean bIgnoreError)
    throws RemoteException;
}
