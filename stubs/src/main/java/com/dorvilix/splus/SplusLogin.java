package com.dorvilix.splus;

import org.rosuda.REngine.REXPMismatchException;
import org.rosuda.REngine.Rserve.RConnection;
import org.rosuda.REngine.Rserve.RserveException;

/**
 * Stand-in for the S-PLUS client library: opens sessions on the stand-in server, an Rserve server
 * (stubs/start-server.sh) on which each connection is an R process of its own. Sign-in is not
 * rebuilt: the user name and password are taken as given (Rserve's own password check does not
 * work with Debian's build). The X display and the prompt are not used.
 */
public class SplusLogin {

    public SplusSession newSession(String strHost, String strUser, String strPassword,
            int nPort, String strWorkingDir, String strDisplay, String strPrompt,
            String strScript, String[] astrArgs)
            throws SplusLoginException, SplusLoginFatalException {
        RConnection conn;
        try {
            conn = new RConnection(strHost, nPort);
        } catch (RserveException e) {
            throw new SplusLoginException("Cannot reach the S-PLUS server at " + strHost + ":"
                    + nPort + ": " + e.getMessage());
        }
        try {
            String strError = conn.eval(".splus.login(" + SplusSession.quote(strWorkingDir)
                    + ", " + SplusSession.quote(strScript) + ")").asString();
            if (strError.length() > 0)
                throw new SplusLoginFatalException("S-PLUS session setup failed: " + strError);
            return new SplusSession(conn, strHost, nPort);
        } catch (RserveException | REXPMismatchException e) {
            conn.close();
            throw new SplusLoginFatalException("S-PLUS session setup failed: " + e.getMessage());
        } catch (SplusLoginFatalException e) {
            conn.close();
            throw e;
        }
    }

    /** The server can't be reached. */
    public static class SplusLoginException extends Exception {

        public SplusLoginException(String strMessage) {
            super(strMessage);
        }
    }

    /** The server was reached, but the session could not be set up. */
    public static class SplusLoginFatalException extends Exception {

        public SplusLoginFatalException(String strMessage) {
            super(strMessage);
        }
    }
}
