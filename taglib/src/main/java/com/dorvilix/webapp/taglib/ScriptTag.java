/*
 * Evaluates its body as an expression, discards the returned result and writes nothing to the
 * page.
 */
package com.dorvilix.webapp.taglib;

import com.dorvilix.splus.SplusDataResult;
import com.dorvilix.webapp.spcon.SpConnection;

import java.rmi.RemoteException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class ScriptTag extends BodyTagSupport {
  
  /**
   * BodyTagSupport's default doStartTag buffers the body, so the script text is ready here.
   * Returning SKIP_BODY ends the tag after one evaluation.
   */
  public int doAfterBody() throws JspException {
    SpConnection conn = ConnectTag.getConnection(this);
    if (conn == null) {
      return SKIP_BODY;
    }
    try {
      SplusDataResult res = conn.eval(getBodyContent().getString(),
                                      false,
                                      false,
                                      true,
                                      true,
                                      false);
      if (res.hasError()) {
        ConnectTag.reportError(this);
        throw new JspException("S-PLUS error evaluating script: " +
                                       res.getError());
      }
    } catch (RemoteException e) {
      // A remote failure is reported but not thrown, so the page continues.
      ConnectTag.reportError(this);
    }
    return SKIP_BODY;
  }
  
}
