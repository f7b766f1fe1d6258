package com.dorvilix.splus;

/** Stand-in for the S-PLUS client library: the data of a result are not of the type asked for. */
public class SplusBadDataException extends Exception {

    public SplusBadDataException(String strMessage) {
        super(strMessage);
    }
}
