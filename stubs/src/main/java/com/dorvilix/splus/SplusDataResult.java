/*
 * Holds one evaluation's output, error text, expression, warnings and data; the public constructor
 * leaves the data null, and getStringData accepts only a String[].
 */
package com.dorvilix.splus;

/**
 * Stand-in for the S-PLUS client library: the result of an evaluation. The data are the value as a
 * Java array (double[], long[], boolean[], String[] or byte[]), or null.
 */
public class SplusDataResult {

    protected String m_strOutput;
    protected String m_strError;
    protected String m_strExpression;
    protected String[] m_astrWarnings;
    protected Object m_data;

    public SplusDataResult(String strOutput, String strError, String strExpression,
            String[] astrWarnings) {
        this(strOutput, strError, strExpression, astrWarnings, null);
    }

    SplusDataResult(String strOutput, String strError, String strExpression,
            String[] astrWarnings, Object data) {
        m_strOutput = strOutput;
        m_strError = strError;
        m_strExpression = strExpression;
        m_astrWarnings = astrWarnings;
        m_data = data;
    }

    public boolean hasError() {
        return m_strError != null && m_strError.length() > 0;
    }

    public String getError() {
        return m_strError;
    }

    public boolean hasOutput() {
        return m_strOutput != null && m_strOutput.length() > 0;
    }

    public String getOutput() {
        return m_strOutput;
    }

    public Object getData() {
        return m_data;
    }

    public String[] getStringData() throws SplusBadDataException {
        if (!(m_data instanceof String[]))
            throw new SplusBadDataException("The value of " + m_strExpression
                    + " is not character data");
        return (String[]) m_data;
    }
}
