package com.dorvilix.splus;

/** Stand-in for the S-PLUS client library: the session is still evaluating another query. */
public class SplusEngineBusyException extends Exception {

    public SplusEngineBusyException(String strMessage) {
        super(strMessage);
    }
}
