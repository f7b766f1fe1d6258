package com.dorvilix.webapp.spcon;

import java.rmi.RemoteException;

/**
The <CODE>SplusSnippet</CODE> interface is used to implement callback
mechanism for managed S-PLUS evaluations. The strategy works as follows:
a caller creates a class that implements this interface. The S-PLUS
evaluation will be performed by a method within the <CODE>run</CODE> 
method. Then the class is submitted to the 
{@link SpConnectionManager#runSnippet(SplusSnippet) runSnippet} 
method of <CODE>SpConnectionManager</CODE> for execution.
The snippet runs automatically using an S-PLUS connection that is still
valid and operating; it is rerun automatically in case any connections
fail before the operation completes.
*/
public interface SplusSnippet
{
    /**
     * May be called more than once. After a RemoteException, runSnippet checks the connection in
     * and calls run again with another one, so work done here must bear repeating. Any other
     * exception ends the run and reaches the caller.
     */
    public void run(SpConnection spConn)
        throws RemoteException, Exception;
}
