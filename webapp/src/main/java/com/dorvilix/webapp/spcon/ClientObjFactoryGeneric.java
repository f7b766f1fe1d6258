package com.dorvilix.webapp.spcon;

import com.dorvilix.splus.ClientObjectFactoryImpl;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * S-PLUS client object factory implementation that maintains its own list of 
 * change listeners and notifies them when it is shut down.
 */
public class ClientObjFactoryGeneric extends ClientObjectFactoryImpl {

  /** Listeners for this client object factory. */
  protected Vector m_vecListeners = new Vector();

  public ClientObjFactoryGeneric() throws RemoteException {
    // nothing in here
  }


  /** Register a listener with the object factory. */
  public void addChangeListener(ChangeListener listener) {
    // Duplicates are kept, so a listener added twice is notified twice. Remove drops only the
    // first occurrence.
    m_vecListeners.add(listener);
  }
  
  
  /** Remove a listener from the object factory's listeners. */
  public void removeChangeListener(ChangeListener listener) {
    m_vecListeners.remove(listener);
  }
  
  
  /**
   * Notify the locally maintained listeners that the factory is shutting 
   * down.
   */
  public void shutdown() throws RemoteException{
    ChangeEvent event = new ChangeEvent(this);
    // Listeners must not add or remove listeners from stateChanged, because this iterator would
    // then throw ConcurrentModificationException.
    Iterator it = m_vecListeners.iterator();
    while (it.hasNext()) {
      ChangeListener listener = (ChangeListener) it.next();
      listener.stateChanged(event);
    }
  }
} // class ClientObjFactoryGeneric
