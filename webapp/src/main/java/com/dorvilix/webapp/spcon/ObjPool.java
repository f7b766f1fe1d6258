package com.dorvilix.webapp.spcon;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/** Pool of objects that can be checked in or checked out.  Availability
 *  information is also maintained.  
 */
public class ObjPool {
  
  /**
   * INACTIVE sits below REMOVED, so isActiveStatus counts only AVAILABLE and CHECKED_OUT.
   */
  public final static int INACTIVE = -1;
  public final static int REMOVED = 0;
  public final static int AVAILABLE = 1;
  public final static int CHECKED_OUT = 2;
  
  public static boolean isActiveStatus(int status) {
    return (status > REMOVED);
  }
  
  
  // List of objects that are available to be checked out
  protected LinkedList m_lstAvailable;
  
  // List of objects that have been checked out (and are not available)
  protected LinkedList m_lstCheckedOut;
  
  // List of objects that are inactive
  protected LinkedList m_lstInactive;
  
  /**
   * This counts available plus checked-out objects. Inactive objects are never counted.
   */
  protected int m_nNumObjects;
  
  // Indicates whether the pool is closed
  protected boolean m_bClosed;
  

  /** Return the number of active objects in the pool.  This is the sum
   *  of all available and checked out objects.
   */
  public int getNumObjects() {
    return m_nNumObjects;
  }

  
  /** Constructor - defaults to closed */
  public ObjPool() {
    m_lstAvailable = new LinkedList();
    m_lstCheckedOut = new LinkedList();
    m_lstInactive = new LinkedList();
    m_nNumObjects = 0;
    
    // The pool stays closed until the first addObj opens it.
    m_bClosed = true;
  } // ObjPool()
  
  
  /** Set whether the pool is closed to new connections. */
  public synchronized void setClosed(boolean bClosed) {
    m_bClosed = bClosed;
    // Closing wakes all waiters so blocked checkouts return null instead of waiting forever.
    if (m_bClosed)
      notifyAll();
  }
  
  
  /** Add an object to the pool.  The new object should be available for
   *  immediate checkout.
   *  @param obj  The object to add to the pool.
   */
  synchronized public void addObj(Object obj) {
    m_lstAvailable.addLast(obj);
    // Post-increment means the object that takes the count from 0 to 1 reopens the pool.
    if (m_nNumObjects++ <= 0)
      setClosed(false);
    notifyAll();
  } // addObj()
  
  /** Add an object to the pool, but rather than make it available for
   *  checkout immediately, hold off until activated.
   *  @param obj  The object to add to the pool.
   */
  synchronized public void addInactiveObj(Object obj) {
    // Inactive objects neither change the count nor reopen the pool.
    m_lstInactive.addLast(obj);
  } // addInactiveObj()
  
  
  /** Remove the object from the manager.  It will no longer be checked
   *  in or out, and future query functions will have no record of it.
   *  @return  Whether or not the object was removed -- should be false
   *    if the object never existed or was already removed.
   */
  synchronized public boolean removeObj(Object obj) {
    // Checked-out objects are not found here; removeCheckedOutObj handles those.
    if (m_lstAvailable.remove(obj)) {
      removeObjInternal(obj, AVAILABLE);
      return true;
    }
    if (m_lstInactive.remove(obj)) {
      removeObjInternal(obj, INACTIVE);
      return true;
    }
    return false;
  } // removeObj()
  
  
  /** Remove the checked out object from the manager.
   *  @return  Whether or not the object was removed -- should be false
   *    if the object was never checked out, or was already removed.
   */
  synchronized public boolean removeCheckedOutObj(Object obj) {
    if (m_lstCheckedOut.remove(obj)) {
      removeObjInternal(obj, CHECKED_OUT);
      return true;
    }
    return false;
  } // removeCheckedOutObj()
  
  
  /** Internally called to finish removing an object, as it indicates, from
   *  the pool.
   *  @param obj      The object to be removed
   *  @param nStatus  The status it was removed from.
   */
  protected void removeObjInternal(Object obj, int nStatus) {
    // Inactive objects were never counted, so only active removals decrement. Reaching zero closes
    // the pool.
    if (isActiveStatus(nStatus) && --m_nNumObjects <= 0)
      setClosed(true);
  } // removeObjInternal()
  

  /**
   * Check out an object from the manager.
   * @return the object checked out or null if shutting down
   */
  synchronized public Object checkOutObj() {
    if (m_bClosed)
      return null;
    // This loops because notifyAll wakes every waiter and another thread may take the object
    // first. Interrupts are swallowed, so only closing the pool ends the wait early.
    while (m_lstAvailable.size() == 0) {
      try {
        wait();
      } catch (InterruptedException e) {
      }
      if (m_bClosed) 
        return null;
    }
    Object obj = m_lstAvailable.removeFirst();
    m_lstCheckedOut.addLast(obj);
    return obj;
  } // checkOutObj()
  
  
  /**
   * Check out an object from the manager.
   * The difference with checkOutObj above is that if the thread
   * is interrupted, before or while waiting for an object, the
   * checkout is cancelled.
   * @return the object checked out or null if shutting down,
   *   or if checkout was interrupted
   */
  synchronized public Object checkOutObjInterruptible() {
    // Thread.interrupted() also clears the thread's interrupt flag.
    if (m_bClosed  ||  Thread.interrupted())
      return null;
    while (m_lstAvailable.size() == 0) {
      try {
        wait();
      } catch (InterruptedException e) {
	// The interrupted wait cancels the checkout.
	return null;
      }
      if (m_bClosed)
        return null;
    }
    Object obj = m_lstAvailable.removeFirst();
    m_lstCheckedOut.addLast(obj);
    return obj;    	
  } // checkOutObjInterruptible()
  
  
  /** Check out all the available objects. */
  synchronized public List checkOutAllAvailableObjs() {
    // The old list goes to the caller and a fresh one replaces it. Clearing instead would empty
    // the returned list too.
    List lstResult = m_lstAvailable;
    m_lstCheckedOut.addAll(m_lstAvailable);
    // Reset the available list - can't just lstResult.clear();
    m_lstAvailable = new LinkedList();
    return lstResult;
  }
  
  
  /** Check in an object that had been checked out. */
  synchronized public void checkInObj(Object obj) {
    checkInObj(obj, AVAILABLE);
  }
  
  
  /** Check in an object that had been checked out, specifying an inactive
   *  or removed status if need be.
   */
  synchronized public void checkInObj(Object obj, int newStatus) {
    m_lstCheckedOut.remove(obj);
    switch (newStatus) {
    case ObjPool.AVAILABLE:
      m_lstAvailable.addLast(obj);
      notifyAll();
      break;
    case ObjPool.INACTIVE:
      m_lstInactive.addLast(obj);
      // The object leaves the active count, and the last active one closes the pool.
      if (--m_nNumObjects <= 0)
        setClosed(true);
      break;
    case ObjPool.REMOVED:
      // CHECKED_OUT is passed so the active count is decremented.
      removeObjInternal(obj, CHECKED_OUT);
      break;
    default:
      System.out.println("Returning connection has invalid new status!");
      break;
    }
  }
  
  
  /** Activate an object that had been inactive. */
  synchronized public void activateInactiveObj(Object obj) {
    if (!m_lstInactive.remove(obj))
      return;
    // addObj restores the count and reopens the pool if it had closed at zero.
    addObj(obj);
  }
  
  
  /** Remove an object that had been inactive. */
  synchronized public void removeInactiveObj(Object obj) {
    // Inactive objects are uncounted, so no count change is needed.
    m_lstInactive.remove(obj);
  }
  
  
  /** Wait until there are no more connections in the pool or until
   *  the passed interval (in milliseconds) elapses.
   *  @param nTimeout    Number of milliseconds to wait
   *  @return True if there are no connections in the pool
   */
  synchronized public boolean waitUntilEmpty(long nTimeout) {
    long startTime = ( new Date() ).getTime();
    long waitTime = nTimeout;
    // The remaining time is recomputed after every wakeup, since any notifyAll wakes this thread.
    // With 5000 ms, a wakeup at 1200 ms leaves 3800 ms to wait.
    while (   waitTime > 0
           && m_nNumObjects > 0
          )
    {
      try {
        wait(waitTime);
      } catch (InterruptedException e) {
      }
      waitTime = nTimeout - ( (new Date()).getTime() - startTime );
    }
    return (m_nNumObjects <= 0);
  }
  
  
  /**
   * These return the live lists. Callers iterating them should hold this pool's monitor.
   */
  public LinkedList getAvailable() {
    return m_lstAvailable;
  }
  
  public LinkedList getCheckedOut() {
    return m_lstCheckedOut;
  }
  
  public LinkedList getInactive() {
    return m_lstInactive;
  }
  
} // class ObjPool
