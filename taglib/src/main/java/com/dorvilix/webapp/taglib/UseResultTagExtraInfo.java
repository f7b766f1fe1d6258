/*
 * Tells the JSP translator to make a scripting variable named by id, of type className, available
 * after the tag ends.
 */
package com.dorvilix.webapp.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class UseResultTagExtraInfo extends TagExtraInfo {
  public VariableInfo[] getVariableInfo(TagData data) {
    // Declaration defaults to true when the attribute is absent, with the same false/no test as
    // UseResultTag.setDeclare.
    boolean declare = true;
    Object o = data.getAttribute("declare");
    if (o != null) {
      String strDeclare = (String)o;
      declare = (!strDeclare.equalsIgnoreCase("false") &&
                 !strDeclare.equalsIgnoreCase("no"));
    }
    return new VariableInfo[] {
      new VariableInfo(data.getAttributeString("id"),
                       data.getAttributeString("className"),
                       declare,
                       VariableInfo.AT_END)};
  }
}
