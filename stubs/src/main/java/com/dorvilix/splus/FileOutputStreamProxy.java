/*
 * Forwards writes and closes to an Rserve file stream, rethrowing each IOException as a
 * RemoteException.
 */
package com.dorvilix.splus;

import java.io.IOException;
import java.rmi.RemoteException;

import org.rosuda.REngine.Rserve.RFileOutputStream;

/** Stand-in for the S-PLUS client library: writes a file on the server, through Rserve. */
public class FileOutputStreamProxy {

    protected RFileOutputStream m_out;

    FileOutputStreamProxy(RFileOutputStream out) {
        m_out = out;
    }

    public void write(byte[] aBytes, int nOffset, int nLength) throws RemoteException {
        try {
            m_out.write(aBytes, nOffset, nLength);
        } catch (IOException e) {
            throw new RemoteException("Error writing the server's file", e);
        }
    }

    public void close() throws RemoteException {
        try {
            m_out.close();
        } catch (IOException e) {
            throw new RemoteException("Error closing the server's file", e);
        }
    }
}
