/*
 * Passes its name and value attributes, when the tag ends, to the nearest enclosing tag that
 * implements ParamParent.
 */
package com.dorvilix.webapp.taglib;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class ParamTag extends TagSupport {
  protected String m_strName;
  protected String m_strValue;
  
  public void setName(String strName) {
    m_strName = strName;
  }
  public void setValue(String strValue) {
    m_strValue = strValue;
  }
  
  public int doEndTag() throws JspException {
    ParamParent parent = (ParamParent)TagSupport.
        findAncestorWithClass(this, ParamParent.class);
    // With no such ancestor the page fails with a JspException instead of dropping the pair.
    if (parent == null) {
      throw new JspException("The <splus:param> action is not enclosed by a supported action type (such as an <splus:graphlet> action).");
    }
    parent.setParam(m_strName, m_strValue);
    return EVAL_PAGE;
  }
}
