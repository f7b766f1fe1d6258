/*
 * Passes the evaluated tag body, together with the request and six string attributes, to
 * SpBatchManager.submitJob once the body has been evaluated. The setters only store attribute
 * values. doAfterBody reads them, and doEndTag puts them back to their starting values so a reused
 * handler carries nothing over from an earlier use. A false result from submitJob becomes a
 * JspException instead of page output.
 */
package com.dorvilix.webapp.taglib;

import com.dorvilix.webapp.spcon.SpBatchManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class BatchTag extends BodyTagSupport
{

    /**
     * Every attribute starts as null except the email body, which starts as the empty string.
     * doEndTag restores exactly these starting values.
     */
    protected String        m_strDescription = null;
    protected String        m_strUser = null;
    protected String        m_strEmail = null;
    protected String        m_strWorkingDir = null;
    protected String        m_strBodyOfEmail = "";
    protected String        m_strUserJobID = null;

    public void setDescription( String strDescription )
    {
        m_strDescription = strDescription;
    }

    public void setUser( String strUser )
    {
        m_strUser = strUser;
    }

    public void setEmail( String strEmail )
    {
        m_strEmail = strEmail;
    }

    public void setWorkingdir( String strWorkingDir )
    {
        m_strWorkingDir = strWorkingDir;
    }

    public void setBodyofemail( String strBodyOfEmail )
    {
        m_strBodyOfEmail = strBodyOfEmail;
    }

    public void setUserjobid( String strUserJobID )
    {
        m_strUserJobID = strUserJobID;
    }

    public int doAfterBody() throws JspException
    {
        // The body text is passed after JSP evaluation, so any JSP content inside the tag is
        // already expanded. Neither branch writes the body to the page.
        if (SpBatchManager.getManager( pageContext.getServletContext() ).submitJob( (HttpServletRequest)pageContext.getRequest(),
                                                                                    getBodyContent().getString(),
                                                                                    m_strDescription,
                                                                                    m_strUser,
                                                                                    m_strEmail,
                                                                                    m_strWorkingDir,
                                                                                    m_strBodyOfEmail,
                                                                                    m_strUserJobID)) {
            // SKIP_BODY stops body evaluation after one pass, so submitJob is called once per use
            // of the tag.
            return SKIP_BODY;
        }
        else {
            throw new JspException("No S-PLUS connections available for batch jobs.");
        }
    }

    //----------------------------------------------------------------------
    //
    // Synopsis:   int doEndTag()
    //
    // Override doEndTag() to reinitialize all instance variables so that
    // if BatchTag is used again in the page, it uses only the specified
    // attributes new value.
    //
    //----------------------------------------------------------------------
    public int doEndTag() throws JspException
    {
        m_strDescription = null;
        m_strUser = null;
        m_strEmail = null;
        m_strWorkingDir = null;
        // The email body goes back to the empty string rather than null, matching its initial
        // value.
        m_strBodyOfEmail = "";
        m_strUserJobID = null;

        return EVAL_PAGE;
    }
}
