package com.dorvilix.splus;

import java.rmi.RemoteException;

/**
 * Stand-in for the S-PLUS client library: the base of a client object factory. A session calls
 * shutdown() on the factory handed to SplusSession.setClientObjectFactory when the server side of
 * the session is gone.
 */
public class ClientObjectFactoryImpl {

    public ClientObjectFactoryImpl() throws RemoteException {
    }

    public void shutdown() throws RemoteException {
    }
}
