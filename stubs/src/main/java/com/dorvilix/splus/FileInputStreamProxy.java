package com.dorvilix.splus;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Arrays;

import org.rosuda.REngine.Rserve.RFileInputStream;

/** Stand-in for the S-PLUS client library: reads a file on the server, through Rserve. */
public class FileInputStreamProxy {

    protected RFileInputStream m_in;

    FileInputStreamProxy(RFileInputStream in) {
        m_in = in;
    }

    /** Returns at most nMax bytes; an empty array at the end of the file. */
    public byte[] read(int nMax) throws RemoteException {
        byte[] aBytes = new byte[nMax];
        try {
            int nRead = m_in.read(aBytes, 0, nMax);
            return Arrays.copyOf(aBytes, Math.max(nRead, 0));
        } catch (IOException e) {
            throw new RemoteException("Error reading the server's file", e);
        }
    }

    public void close() throws RemoteException {
        try {
            m_in.close();
        } catch (IOException e) {
            throw new RemoteException("Error closing the server's file", e);
        }
    }
}
