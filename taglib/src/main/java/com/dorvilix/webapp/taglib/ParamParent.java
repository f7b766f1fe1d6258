/*
 * Implemented by enclosing tags that accept name/value pairs from nested ParamTag elements.
 */
package com.dorvilix.webapp.taglib;

public interface ParamParent {
  public void setParam(String strName, String strValue);
}
