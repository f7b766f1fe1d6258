/*
 * Evaluates an expression like OutputTag but prints the returned data rather than printed output.
 * The expression comes from the expr attribute or the buffered body, as in OutputTag. For a
 * primitive array only the first element is written. A String array is written one HTML-converted
 * element per line. A null or empty result writes nothing, and any other type fails the page with
 * a JspException.
 */
package com.dorvilix.webapp.taglib;

import com.dorvilix.splus.SplusDataResult;
import com.dorvilix.webapp.SpUtils;
import com.dorvilix.webapp.spcon.SpConnection;

import java.io.IOException;
import java.rmi.RemoteException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class ResultTag extends BodyTagSupport {
  protected String m_strExpr = null;
  
  public void setExpr(String strExpr) {
    m_strExpr = strExpr;
  }
  
  public int doStartTag() throws JspException {
    return (m_strExpr == null) ? EVAL_BODY_BUFFERED : SKIP_BODY;
  }
  public int doAfterBody() throws JspException {
    if (m_strExpr == null) {
      m_strExpr = getBodyContent().getString();
    }
    return SKIP_BODY;
  }
  public int doEndTag() throws JspException {
    SpConnection conn = ConnectTag.getConnection(this);
    if (conn == null) {
      return EVAL_PAGE;
    }
    try {
      SplusDataResult res = conn.eval(m_strExpr,
                                      false,
                                      true,
                                      true,
                                      true,
                                      false);
      if (res.hasError()) {
        ConnectTag.reportError(this);
        throw new JspException("S-PLUS error in result tag: " + res.getError());
      } else {
        Object ret = res.getData();
        // Array.getLength handles primitive and object arrays alike. For example, a double[0]
        // counts as no result, while a non-array object goes on to the type checks below.
        if (ret == null || (ret.getClass().isArray()
                            && java.lang.reflect.Array.getLength(ret) == 0)) {
          // The S-PLUS command returned no result, or a vector of length zero
          System.out.println("<splus:result> returned no result.");
          return EVAL_PAGE;
        }
        
        String strClass = ret.getClass().getName();
        JspWriter out = pageContext.getOut();
        if (strClass.equals("[B")) {
          out.print(((byte[])ret)[0]);
        } else if (strClass.equals("[D")) {
          out.print(((double[])ret)[0]);
        } else if (strClass.equals("[F")) {
          out.print(((float[])ret)[0]);
        } else if (strClass.equals("[I")) {
          out.print(((int[])ret)[0]);
        } else if (strClass.equals("[J")) {
          out.print(((long[])ret)[0]);
        } else if (strClass.equals("[Z")) {
          out.print(((boolean[])ret)[0]);
        } else if (strClass.equals("[Ljava.lang.String;")) {
          String[] as = (String[])ret;
          for (int i = 0; i < as.length; i++) {
            out.println(SpUtils.toHtml(as[i]));
          }
        } else {
          // Any other type, including object arrays other than String[], ends the page with an
          // error.
          throw new JspException("Unexpected type " + strClass + " returned by S-PLUS.");
        }
      }
    } catch (RemoteException e) {
      ConnectTag.reportError(this);
    } catch (IOException e) {
      ConnectTag.reportError(this);
      throw new JspException("Error writing to JSP page: " + e.getMessage());
    } finally {
      // This also runs on the early return for an empty result, so no expression carries over into
      // the next use.
      m_strExpr = null;
    }
    return EVAL_PAGE;
  }
  
  public void release() {
    m_strExpr = null;
    super.release();
  }
}
