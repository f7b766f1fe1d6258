package com.dorvilix.webapp.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Writes an HTTP request parameter as an S-PLUS argument expression.
 * A single value is written as name=value; several values are written
 * as name=c(value1,value2,...).  A value is written as an S constant: a
 * number or logical constant as it is, any other value as a string, in
 * double quotes unless the prepend text opens the quotes.
 */
public class SArgTag extends TagSupport {
  protected String m_strName;
  /**
   * If non-null, this is used as the S-PLUS name of the argument,
   * regardless of the HTTP name of the argument.
   */
  protected String m_strSName = null;
  protected String m_strPrepend = "";
  protected String m_strAppend  = "";
  
  public void setName(String strName) {
    m_strName = strName;
  }
  public void setSname(String strSName) {
    m_strSName = strSName;
  }
  public void setPrepend(String p) {
    m_strPrepend = p;
  }
  public void setAppend(String a) {
    m_strAppend = a;
  }
  
  public int doEndTag() throws JspException {
    if (m_strSName == null) {
      m_strSName = m_strName;
    }
    try {
      String[] args = pageContext.getRequest().getParameterValues(m_strName);
      if (args != null) {
        JspWriter out = pageContext.getOut();
        if (args.length != 1) {
          out.print(m_strSName + "=c(");
          for (int i = 0; i < args.length; i++) {
            out.print((i > 0 ? "," : "") +
                      m_strPrepend + toS(args[i]) + m_strAppend);
          }
          out.print(')');
        } else {
          out.print(m_strSName + "=" + m_strPrepend +
                    toS(args[0]) + m_strAppend);
        }
      }
    } catch (IOException e) {
      ConnectTag.reportError(this);
      throw new JspException("Error writing to JSP page: " + e.getMessage());
    }
    m_strSName = null;
    m_strPrepend = "";
    m_strAppend  = "";
    return EVAL_PAGE;
  }

  /** Writes a request value as an S constant, so that S never runs it as code. */
  protected String toS(String strValue) {
    if (strValue.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?|TRUE|FALSE|T|F|NA"))
      return strValue;
    strValue = strValue.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'");
    return (m_strPrepend.endsWith("'") || m_strPrepend.endsWith("\""))
      ? strValue : '"' + strValue + '"';
  }
}
