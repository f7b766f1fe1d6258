package com.dorvilix.webapp.spcon;

import com.dorvilix.splus.FileInputStreamProxy;
import com.dorvilix.splus.FileOutputStreamProxy;
import com.dorvilix.splus.SplusDataResult;
import com.dorvilix.splus.SplusEngineBusyException;
import com.dorvilix.splus.SplusIncompleteExpressionException;
import com.dorvilix.splus.SplusLogin;
import com.dorvilix.splus.SplusSession;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Wraps a connection to an S-PLUS server; handles authentication, parsing,
 * logging and evaluation.
 */
public class SpConnection implements ChangeListener, Evaluator {

    /**
     * Null means not connected; connect() opens a session, while disconnect() and stateChanged()
     * set it back to null.
     */
    protected SplusSession m_session;
    protected String m_strFriendlyName;
    protected String m_strHost;
    protected String m_strUsername;
    protected String m_strPassword;
    protected String m_strRMIPort;
    protected String m_strWorkingDirectory;
    protected String m_strXDisplay;
    protected String m_strPrompt;
    protected String m_strScript;
    protected boolean m_bLastEvalWorked;
    protected String m_strLastError;
    protected boolean m_bDoParseTest;

    /** Constructor with a friendly name. */
    public SpConnection(String strFriendlyName) {
        // Host, username and password start null, so connect() fails until all three are set; the
        // other settings start empty.
        m_session = null;
        m_strHost = null;
        m_strUsername = null;
        m_strPassword = null;
        m_strRMIPort = "";
        m_strWorkingDirectory = "";
        m_strXDisplay = "";
        m_strPrompt = "";
        m_strScript = "";
        m_strLastError = null;
        m_bDoParseTest = true;
        m_strFriendlyName = (strFriendlyName != null ? strFriendlyName : "");
        m_bLastEvalWorked = false;
    }

    /** Constructor without a friendly name. */
    public SpConnection() {
        m_session = null;
        m_strHost = null;
        m_strUsername = null;
        m_strPassword = null;
        m_strRMIPort = "";
        m_strWorkingDirectory = "";
        m_strXDisplay = "";
        m_strPrompt = "";
        m_strScript = "";
        m_strLastError = null;
        m_bDoParseTest = true;
        m_strFriendlyName = "";
        m_bLastEvalWorked = false;
    }

    /**
     * Closes a session left open when the object is collected, so the server session does not stay
     * alive.
     */
    protected void finalize() {
        if (m_session != null)
            disconnect();
    }

    /** Sets the name for the connection */
    public void setFriendlyName(String strFriendlyName) {
        m_strFriendlyName = strFriendlyName;
    }

    /** Returns the name of this connection */
    public String getFriendlyName() {
        return m_strFriendlyName;
    }

    /**
     * Returns true if the last interaction with the S-PLUS server succeeded;
     * that is, if the last call to connect() or eval() succeeded. If an error
     * is returned by S-PLUS by eval, getLastEvalWorked() will still return true
     * --- this function checks for callability.
     */
    public boolean getLastEvalWorked() {
        return m_bLastEvalWorked;
    }

    /** Sets the last error that occurred */
    protected void setLastError(String strError) {
        m_strLastError = strError;
    }

    /** Returns the last error that occurred */
    public String getLastError() {
        return m_strLastError;
    }

    /** Resets the last error message */
    public void clearLastError() {
        // Also marks the connection as working, not just clearing the message.
        m_bLastEvalWorked = true;
        m_strLastError = null;
    }

    /** Sets the host for this connection */
    public void setHost(String strHost) {
        m_strHost = strHost;
    }

    /** Sets the username for this connection */
    public void setUsername(String strUsername) {
        m_strUsername = strUsername;
    }

    /** Sets the password for this connection */
    public void setPassword(String strPassword) {
        m_strPassword = strPassword;
    }

    /** Sets the RMIPort for this connection */
    public void setRMIPort(String strRMIPort) {
        m_strRMIPort = strRMIPort;
    }

    /** Sets the working directory for this connection */
    public void setWorkingDirectory(String strWorkingDirectory) {
        m_strWorkingDirectory = strWorkingDirectory;
    }

    /** Sets the X display for this connection */
    public void setXDisplay(String strXDisplay) {
        m_strXDisplay = strXDisplay;
    }

    /** Sets the prompt for this connection */
    public void setPrompt(String strPrompt) {
        m_strPrompt = strPrompt;
    }

    /** Sets the setup script file for this connection */
    public void setScript(String strScript) {
        m_strScript = strScript;
    }

    /** Gets the host for this connection */
    public String getHost() {
        return m_strHost;
    }

    /** Gets the username for this connection */
    public String getUsername() {
        return m_strUsername;
    }

    /** Gets the password for this connection */
    public String getPassword() {
        return m_strPassword;
    }

    /** Gets the RMI port for this connection */
    public String getRMIPort() {
        return m_strRMIPort;
    }

    /** Gets the working directory for this connection */
    public String getWorkingDirectory() {
        return m_strWorkingDirectory;
    }

    /** Gets the X display for this connection */
    public String getXDisplay() {
        return m_strXDisplay;
    }

    /** Gets the prompt for this connection */
    public String getPrompt() {
        return m_strPrompt;
    }

    /** Gets the setup script for this connection */
    public String getScript() {
        return m_strScript;
    }

    /** Sets whether parse test should be performed before eval (default = true) */
    public void setDoParseTest(boolean bDoParseTest) {
        m_bDoParseTest = bDoParseTest;
    }

    /**
     * Connects to the S-PLUS server for this connection. Returns true if
     * connection succeeded; if not, error information can be obtained with the
     * getLastError() function.
     */
    public synchronized boolean connect() {
        // An open session counts as success without rechecking the parameters, so changed settings
        // need reconnect().
        if (m_session != null)
            return true;
        boolean bParamsAreComplete = m_strHost != null && m_strUsername != null
                && m_strPassword != null;
        if (!bParamsAreComplete) {
            onConnectFailure("Host, username or password missing");
            return false;
        }
        int nRMIPort;
        // A null or empty port falls back to 1099, and the field keeps that value afterwards.
        if (m_strRMIPort == null || m_strRMIPort.length() == 0) {
            m_strRMIPort = "1099";
        }
        try {
            nRMIPort = Integer.parseInt(m_strRMIPort);
        } catch (NumberFormatException e) {
            onConnectFailure("Invalid RMI port");
            return false;
        }
        // This is a JVM-wide system property, so it affects every S-PLUS client in the process.
        System.setProperty("splus.client.mode", "true");
        SplusLogin login = new SplusLogin();
        try {
            m_session = login.newSession(m_strHost, m_strUsername, m_strPassword,
                    nRMIPort, m_strWorkingDirectory, m_strXDisplay, m_strPrompt,
                    m_strScript, new String[0]);
        } catch (SplusLogin.SplusLoginException e) {
            onConnectFailure(e.getMessage());
            return false;
        } catch (SplusLogin.SplusLoginFatalException e) {
            onConnectFailure(e.getMessage());
            return false;
        }

        // The session is usable only once the factory is registered; the factory reports a server
        // shutdown through stateChanged().
        try {
            ClientObjFactoryGeneric factory = new ClientObjFactoryGeneric();
            factory.addChangeListener(this);
            m_session.setClientObjectFactory(factory);

        } catch (RemoteException e) {
            onConnectFailure("Failed to create or register client " +
                    "object factory:\n" + e.getMessage());
            // Ends the half-open session and clears it, so a later connect() starts from scratch.
            try {
                m_session.sessionExit(false);
            } catch (RemoteException e1) {
                // Ignore
            }
            m_session = null;
            return false;
        }

        // Runs only after login and factory registration both succeed.
        onConnectSuccess();
        return true;
    }

    /**
     * Called when connection is successful; override to perform additional
     * action. Default method sets m_bLastEvalWorked to true.
     */
    protected void onConnectSuccess() {
        m_bLastEvalWorked = true;
    }

    /**
     * Called when connection attempt fails; override to perform additional
     * action. Default method sets m_strLastError to a non-null string and
     * m_bLastEvalWorked to false.
     */
    protected void onConnectFailure(String strError) {
        m_bLastEvalWorked = false;
        m_strLastError = "(SpConnection connect error) " + strError;
    }

    /**
     * Called by the factory; drops the session without calling the server and leaves
     * m_bLastEvalWorked as it was.
     */
    public void stateChanged(ChangeEvent e) {
        m_session = null;
        m_strLastError = "Connection shut down by server";
    }

    /**
     * Disconnects from the server and then reconnects
     *
     * @return true for success, false for failure
     */
    public boolean reconnect() {
        // The two calls are locked separately, so another thread can connect or evaluate between
        // them.
        disconnect();
        return connect();
    }

    /**
     * Disconnects from the S-PLUS server of this connection.
     */
    public synchronized void disconnect() {
        if (m_session == null)
            return;
        try {
            m_session.sessionExit(false);
        }
        // An UnmarshalException caused by an EOF on exit is not reported
        catch (java.rmi.UnmarshalException e) {
            // An EOF while exiting is the normal way the server closes, so only other unmarshal
            // errors are printed.
            if (!e.getMessage().endsWith("java.io.EOFException"))
                System.out.println("RMI error disconnecting S-PLUS session '"
                        + m_strFriendlyName + "':\n\t" + e.toString());
        } catch (RemoteException e) {
            System.out.println("RMI error disconnecting S-PLUS session '"
                    + m_strFriendlyName + "':\n\t" + e.toString());
        }
        // The session is cleared even when the exit call failed.
        m_session = null;
    }

    /**
     * Cancels the session on the S-PLUS server. This is necessary when a query
     * is taking too long, as during a timeout. This function does not wait for
     * the session to exit, and does not explicitly free the session on the
     * client end; once this function has been called on the client, the
     * associated server session may or may not be active.
     *
     * @see #disconnect()
     */
    public void cancel() {
        // Not synchronized, so it can run while callSplus() holds the lock. It leaves m_session
        // set, and reads it once, as stateChanged() can clear it meanwhile.
        SplusSession session = m_session;
        if (session == null)
            return;
        try {
            session.sessionExit(false);
        } catch (RemoteException e) {
        }
    }

    /**
     * Interrupt any query on the S-PLUS server already in progress.
     */
    public void interrupt() {
        // Not synchronized, so it can reach a query that callSplus() is still running.
        SplusSession session = m_session;
        if (session == null)
            return;
        try {
            session.Interrupt();
        } catch (RemoteException e) {
        }
    }

    /**
     * Evaluates the given expression on the S-PLUS server for this connection
     * and returns the result. If a query is made before a successful call to
     * connect() the RemoteException is thrown.
     *
     * @throws java.rmi.RemoteException
     */
    public SplusDataResult eval(String strExpression, boolean bReturnOutput,
            boolean bReturnLog, boolean bReturnErrors,
            boolean bReturnXML, boolean bIgnoreError)
            throws RemoteException {
        // With no session this throws rather than returning null, and marks the last call as
        // failed.
        if (m_session == null) {
            m_bLastEvalWorked = false;
            throw new RemoteException("Invalid S-PLUS connection.");
        }
        try {
            // Braces make the input one block, so "a <- 1; a" is evaluated as "{a <- 1; a}".
            SplusDataResult data = callSplus("{" + strExpression + "}",
                    bReturnOutput, bReturnLog, bReturnErrors,
                    bReturnXML, bIgnoreError);
            // True even when S-PLUS reports an error in the result; it only means the call got
            // through.
            m_bLastEvalWorked = true;
            return data;
        }// If an exception other than SplusEngineBusy is thrown, the query
        // could not be run for another reason, so no query is resubmitted
        catch (RemoteException e) {
            setLastError("(SpConnection.eval error) " + e.getMessage());
            m_bLastEvalWorked = false;
            throw e;
        }
    }

    /**
     * Sends the given expression to S-PLUS and returns the data result. Retries
     * up to five times if the engine is busy.
     *
     * @see SplusSession#evalDataQuery
     * @throws RemoteException if the connection is invalid, the engine is
     * still busy after five attempts, or the RMI call fails
     */
    protected synchronized SplusDataResult callSplus(String strExpression,
            boolean bReturnText, boolean bReturnLog, boolean bReturnError,
            boolean bReturnGraphics, boolean bReturnWarnings)
            throws RemoteException {
        // Read once, since stateChanged() can clear the field from another thread.
        SplusSession session = m_session;
        if (session == null) {
            m_bLastEvalWorked = false;
            throw new RemoteException("Invalid S-PLUS connection.");
        }
        // Up to five attempts with a 5-second pause after each busy reply, about 25 s in total.
        // The lock is held the whole time, so other calls on this connection wait.
        int nTries;
        for (nTries = 0; nTries < 5; ++nTries) {
            try {
                return session.evalDataQuery(strExpression, bReturnText,
                        bReturnLog, bReturnError, bReturnGraphics,
                        bReturnWarnings, false, m_bDoParseTest);
            } catch (SplusIncompleteExpressionException e) {
                // An incomplete expression comes back as a result, not an exception, and is not
                // retried.
                return new SplusDataResult("", "Incomplete expression.\n"
                        + "Check for mismatched quotes or parentheses.",
                        strExpression, new String[0]);
            } catch (SplusEngineBusyException e) {
                // Engine is busy; if we've tried less than 5 times, try again.
                System.out.println("");
                System.out.println("+-----------------------+");
                System.out.println("| Resubmitting query... |");
                System.out.println("|   (Try #" + (nTries + 1) + " failed)" +
                        "     |");
                System.out.println("+-----------------------+");
                System.out.println("");
                try {
                    // An interrupt during the pause is ignored and the next attempt still runs.
                    Thread.sleep(5000);
                } catch (InterruptedException e1) {
                }
                continue;
            }
        }
        // nTries is always 5 here.
        String strErr = "Engine is busy after " + nTries + " attempts";
        System.out.println(strErr);
        throw new RemoteException(strErr);
    }

    /**
     * Returns the contents of a file on the server using standard RMI streams.
     */
    public void getRemoteFile(String strRemPath, String strLocPath,
            boolean bDeleteRemoteFile) throws RemoteException, IOException {
        if (m_session == null)
            throw new RemoteException("Invalid S-PLUS connection.");
        // The overload closes this stream in every case.
        getRemoteFile(strRemPath, new FileOutputStream(strLocPath),
                bDeleteRemoteFile);
    }

    /**
     * Returns the contents of a file on the server using standard RMI streams.
     */
    public void getRemoteFile(String strRemPath, OutputStream strmOut,
            boolean bDeleteRemoteFile) throws RemoteException, IOException {
        SplusSession session = m_session;
        if (session == null)
            throw new RemoteException("Invalid S-PLUS connection.");
        FileInputStreamProxy strmIn = null;
        try {
            strmIn = session.getFileInputStream(strRemPath);
            // Copies in chunks of up to 64 KiB; a zero-length array marks the end of the file.
            byte[] read = strmIn.read(65536);
            int nRead = read.length;
            while (nRead > 0) {
                strmOut.write(read, 0, nRead);
                read = strmIn.read(65536);
                nRead = read.length;
            }
            // The file is deleted only after a complete copy. The path is placed inside double
            // quotes in an S expression.
            if (bDeleteRemoteFile)
                eval("unlink(\"" + strRemPath + "\")",
                        false, false, false, false, false);
            m_bLastEvalWorked = true;
        } catch (RemoteException e) {
            setLastError("(SpConnect getRemoteFile error) " + e.getMessage());
            m_bLastEvalWorked = false;
            throw e;
        } finally {
            // The caller's stream is always closed here, whether the copy worked or not.
            if (strmOut != null) try {
                strmOut.close();
            } catch (IOException e) {
            }
            if (strmIn != null) try {
                strmIn.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Sends the contents of a local file on the client to the server using
     * standard RMI streams.
     */
    public void putLocalFile(String strLocPath, String strRemPath)
            throws RemoteException, IOException {
        SplusSession session = m_session;
        if (session == null)
            throw new RemoteException("Invalid S-PLUS connection.");
        FileInputStream strmIn = null;
        FileOutputStreamProxy strmOut = null;
        try {
            strmIn = new FileInputStream(strLocPath);
            strmOut = session.getFileOutputStream(strRemPath);
            byte[] aBytes = new byte[65536];
            int nRead;
            // read() returns -1 at end of file; each chunk is up to 64 KiB.
            while ((nRead = strmIn.read(aBytes)) != -1)
                strmOut.write(aBytes, 0, nRead);
            m_bLastEvalWorked = true;
        } catch (RemoteException e) {
            setLastError("(SpConnect putLocalFile error) " + e.getMessage());
            m_bLastEvalWorked = false;
            throw e;
        } finally {
            if (strmIn != null) try {
                strmIn.close();
            } catch (IOException e) {
            }
            if (strmOut != null) try {
                strmOut.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Returns true if the connection to the S-PLUS server is valid, by running
     * a test query in a background thread. This may differ from
     * getLastEvalWorked(). Returns false if the test query does not finish
     * within five seconds.
     */
    public boolean isValid() {
        // Waits at most 5000 ms. A probe still running then counts as invalid, but its thread
        // keeps going.
        ValidateThread thread = new ValidateThread(this);
        thread.start();
        try {
            thread.join(5000);
        } catch (InterruptedException e) {
        }
        if (thread.isAlive()) {
            return false;
        }
        // Seeing the finished thread through isAlive() makes its m_bValid write visible here.
        return thread.isValid();
    }

    /** Background thread to run a query in the background */
    public static class ValidateThread extends Thread {

        protected boolean m_bValid;
        private final SpConnection connection;

        public ValidateThread(SpConnection connection) {
            this.connection = connection;
            m_bValid = false;
        }

        public boolean isValid() {
            return m_bValid;
        }

        /**
         * The probe "2+2" is valid only when the result has no error. Busy retries can make it run
         * longer than isValid() waits.
         */
        public void run() {
            if (connection.m_session == null) {
                m_bValid = false;
                return;
            }
            try {
                m_bValid = !connection.callSplus("2+2", true, false, true, false,
                        false).hasError();
            } catch (RemoteException e) {
                m_bValid = false;
            }
        }
    }
}
