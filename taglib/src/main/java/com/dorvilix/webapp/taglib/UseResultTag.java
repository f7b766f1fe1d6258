/*
 * Evaluates an expression and stores the returned data as a page-scope attribute named by the id
 * attribute, for use after the tag. The expression comes from expr or the buffered body, as in
 * ResultTag. UseResultTagExtraInfo declares the matching scripting variable at translation time
 * from the declare and className attributes.
 */
package com.dorvilix.webapp.taglib;

import com.dorvilix.splus.SplusDataResult;
import com.dorvilix.webapp.spcon.SpConnection;

import java.rmi.RemoteException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class UseResultTag extends BodyTagSupport {
  protected String m_strExpr = null;
  protected String m_strId;
  protected boolean m_bDeclare = true;
  protected String m_strClassName = "java.lang.String";
  
  public void setExpr(String strExpr) {
    m_strExpr = strExpr;
  }
  
  public void setId(String strId) {
    m_strId = strId;
  }
  
  public void setDeclare(String strDeclare) {
    // Any value other than false or no, in any letter case, counts as true. For example, "No"
    // gives false and "0" gives true.
    m_bDeclare = (!strDeclare.equalsIgnoreCase("false") &&
                  !strDeclare.equalsIgnoreCase("no"));
  }
  
  public void setClassName(String strClassName) {
    m_strClassName = strClassName;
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
        throw new JspException("S-PLUS error in useResult tag: " + res.getError());
      } else {
        Object ret = res.getData();
        // With no data the attribute is left as it was, so a value stored under the same id
        // earlier on the page stays visible.
        if (ret == null) {
          // The S-PLUS command returned no result
          return EVAL_PAGE;
        }
        
        // The value is stored in page scope, where the AT_END variable declared by
        // UseResultTagExtraInfo is read from after the tag.
        pageContext.setAttribute(m_strId, ret);
      }
    } catch (RemoteException e) {
      ConnectTag.reportError(this);
    } finally {
      m_strExpr = null;
    }
    return EVAL_PAGE;
  }
  
  public void release() {
    m_strExpr = null;
    super.release();
  }
}
