package com.dorvilix.splus;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REXPDouble;
import org.rosuda.REngine.REXPInteger;
import org.rosuda.REngine.REXPLogical;
import org.rosuda.REngine.REXPMismatchException;
import org.rosuda.REngine.REXPRaw;
import org.rosuda.REngine.REXPString;
import org.rosuda.REngine.RList;
import org.rosuda.REngine.Rserve.RConnection;
import org.rosuda.REngine.Rserve.RserveException;

/**
 * Stand-in for the S-PLUS client library: a session on the stand-in server, that is one Rserve
 * connection and the R process behind it. Evaluation is done by .splus.eval in
 * stubs/server/splus.R.
 */
public class SplusSession {

    protected RConnection m_conn;
    protected String m_strHost;
    protected int m_nPort;
    /** Process id of the R process that serves this session. */
    protected int m_nPid;
    protected AtomicBoolean m_bBusy = new AtomicBoolean(false);
    /** Set by sessionExit(), so that the end of the session is not reported as the server's. */
    protected volatile boolean m_bExited = false;
    protected ClientObjectFactoryImpl m_factory;

    SplusSession(RConnection conn, String strHost, int nPort)
            throws RserveException, REXPMismatchException {
        m_conn = conn;
        m_strHost = strHost;
        m_nPort = nPort;
        m_nPid = conn.eval("Sys.getpid()").asInteger();
    }

    public void setClientObjectFactory(ClientObjectFactoryImpl factory) throws RemoteException {
        m_factory = factory;
    }

    /**
     * Evaluates S code. bText asks for what S prints, bData for the value and bErrors for the
     * error message; the graphics, warnings and seventh flags are not used by the stand-in.
     */
    public SplusDataResult evalDataQuery(String strExpression, boolean bText, boolean bData,
            boolean bErrors, boolean bGraphics, boolean bWarnings, boolean bUnused,
            boolean bParseTest)
            throws RemoteException, SplusEngineBusyException, SplusIncompleteExpressionException {
        if (!m_bBusy.compareAndSet(false, true))
            throw new SplusEngineBusyException("The S-PLUS engine is busy");
        RList result;
        try {
            result = m_conn.eval(".splus.eval(" + quote(strExpression) + ", " + (bText ? "T" : "F")
                    + ", " + (bData ? "T" : "F") + ", " + (bErrors ? "T" : "F") + ")").asList();
        } catch (RserveException | REXPMismatchException e) {
            throw sessionGone(e);
        } finally {
            m_bBusy.set(false);
        }
        try {
            if (bParseTest && result.at("incomplete").asInteger() == 1)
                throw new SplusIncompleteExpressionException("Incomplete expression: "
                        + strExpression);
            return new SplusDataResult(result.at("output").asString(),
                    result.at("error").asString(), strExpression,
                    result.at("warnings").asStrings(), toJava(result.at("value")));
        } catch (REXPMismatchException e) {
            throw new RemoteException("Unexpected result from the S-PLUS server", e);
        }
    }

    /** Stops the evaluation running in this session, by a signal sent from a second connection. */
    public void Interrupt() throws RemoteException {
        signal("tools::SIGINT");
    }

    /** Ends the session; an evaluation still running is stopped and fails. */
    public void sessionExit(boolean bSave) throws RemoteException {
        m_bExited = true;
        if (m_bBusy.get())
            signal("tools::SIGTERM");
        m_conn.close();
    }

    public FileInputStreamProxy getFileInputStream(String strPath) throws RemoteException {
        try {
            return new FileInputStreamProxy(m_conn.openFile(strPath));
        } catch (IOException e) {
            throw new RemoteException("Cannot open the server's file " + strPath, e);
        }
    }

    public FileOutputStreamProxy getFileOutputStream(String strPath) throws RemoteException {
        try {
            return new FileOutputStreamProxy(m_conn.createFile(strPath));
        } catch (IOException e) {
            throw new RemoteException("Cannot create the server's file " + strPath, e);
        }
    }

    /** Sends a signal to this session's R process. */
    protected void signal(String strSignal) throws RemoteException {
        try {
            RConnection conn = new RConnection(m_strHost, m_nPort);
            try {
                conn.voidEval("tools::pskill(" + m_nPid + ", " + strSignal + ")");
            } finally {
                conn.close();
            }
        } catch (RserveException e) {
            throw new RemoteException("Cannot signal the S-PLUS session", e);
        }
    }

    /**
     * The connection failed: unless the client ended the session, the server side is gone, which
     * the factory is told.
     */
    protected RemoteException sessionGone(Exception e) throws RemoteException {
        if (!m_bExited) {
            m_bExited = true;
            m_conn.close();
            if (m_factory != null)
                m_factory.shutdown();
        }
        return new RemoteException("S-PLUS session ended", e);
    }

    /** The value as the S-PLUS client hands it on: a Java array, or null. */
    protected static Object toJava(REXP value) throws REXPMismatchException {
        if (value instanceof REXPDouble)
            return value.asDoubles();
        if (value instanceof REXPInteger) {
            int[] an = value.asIntegers();
            long[] al = new long[an.length];
            for (int i = 0; i < an.length; i++)
                al[i] = an[i];
            return al;
        }
        if (value instanceof REXPLogical)
            return ((REXPLogical) value).isTRUE();
        if (value instanceof REXPString)
            return value.asStrings();
        if (value instanceof REXPRaw)
            return value.asBytes();
        return null;
    }

    /** Writes a Java string as an R string literal. */
    static String quote(String str) {
        if (str == null)
            str = "";
        return '"' + str.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
                .replace("\r", "\\r") + '"';
    }
}
