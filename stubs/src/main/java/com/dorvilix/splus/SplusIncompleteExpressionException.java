package com.dorvilix.splus;

/** Stand-in for the S-PLUS client library: the expression has a quote or parenthesis left open. */
public class SplusIncompleteExpressionException extends Exception {

    public SplusIncompleteExpressionException(String strMessage) {
        super(strMessage);
    }
}
