/*
 * Evaluates an expression on the page's connection and prints its textual output into the page.
 * The text goes through SpUtils.toHtml, then each newline becomes <br> and each tab becomes four
 * non-breaking spaces. The expression comes from the expr attribute or, when that is absent, from
 * the buffered tag body. doStartTag asks for the body only when m_strExpr is null, doAfterBody
 * captures it, and doEndTag evaluates it.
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

public class OutputTag extends BodyTagSupport {
  protected String m_strExpr = null;
  
  public void setExpr(String strExpr) {
    m_strExpr = strExpr;
  }
  
  /**
   * The body is buffered only when no expr attribute was set; otherwise it is skipped and the
   * attribute is used.
   */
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
    // Without a connection the tag writes nothing and the rest of the page still runs.
    if (conn == null) {
      return EVAL_PAGE;
    }
    try {
      SplusDataResult res = conn.eval(m_strExpr,
                                      true,
                                      false,
                                      true,
                                      true,
                                      false);
      if (res.hasError()) {
        ConnectTag.reportError(this);
        throw new JspException("S-PLUS error in output tag: " + res.getError());
      } else {
        JspWriter out = pageContext.getOut();
        if (res.hasOutput()) {
          out.print(SpUtils.toHtml(res.getOutput())
                    .replaceAll("\n", "<br>")
                    .replaceAll("\t", "&nbsp;&nbsp;&nbsp;&nbsp;"));
        
        } else {
            System.out.println("No S-PLUS output.");
        }
      }
    } catch (RemoteException e) {
      // A remote failure is reported through ConnectTag but not rethrown, so the page keeps
      // rendering.
      ConnectTag.reportError(this);
    } catch (IOException e) {
      ConnectTag.reportError(this);
      throw new JspException("Error writing to JSP page: " + e.getMessage());
    } finally {
      // Clearing on every exit path means a reused instance with only a body will see null in
      // doStartTag and buffer that body.
      m_strExpr = null;
    }
    return EVAL_PAGE;
  }
  
  public void release() {
    m_strExpr = null;
    super.release();
  }
}
