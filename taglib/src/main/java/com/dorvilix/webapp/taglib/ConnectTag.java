package com.dorvilix.webapp.taglib;

import com.dorvilix.splus.SplusDataResult;
import com.dorvilix.webapp.GraphsManager;
import com.dorvilix.webapp.spcon.SpConnection;
import com.dorvilix.webapp.spcon.SpConnectionManager;

import java.io.IOException;
import java.rmi.RemoteException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Encloses the other S-PLUS tags and holds the connection they use. Nested tags reach it through
 * getConnection(Tag), and report failures through reportError(Tag), which drops the connection so
 * this tag can re-run its body.
 */
public class ConnectTag extends BodyTagSupport
{
    protected boolean           m_bFaultTolerant = true;
    protected boolean           m_bSingleton = false;
    protected String            m_strAttach = null;

    protected SpConnectionManager   m_mgr = null;
    protected SpConnection          m_con = null;

    public ConnectTag()
    {
    }

    public void setFaulttolerant( String strFaultTolerant )
    {
        // Only "false" or "no", in any case, turn fault tolerance off; any other value leaves it
        // on.
        m_bFaultTolerant = (!(strFaultTolerant.equalsIgnoreCase( "false" ) ||
                              strFaultTolerant.equalsIgnoreCase( "no")));
    }

    public void setSingleton( String strSingleton )
    {
        // Only "true" or "yes", in any case, select the singleton pool calls.
        m_bSingleton = (strSingleton.equalsIgnoreCase( "true") ||
                        strSingleton.equalsIgnoreCase( "yes" ));
    }

    public void setAttach( String strAttach )
    {
        m_strAttach = strAttach;
    }

    public SpConnection getConnection() {
        return m_con;
    }

    /**
     * Returns null after reportError has released the connection, so callers treat null as "skip
     * this tag".
     */
    public static SpConnection getConnection( Tag t ) throws JspException
    {
        ConnectTag connectTag = (ConnectTag)TagSupport.findAncestorWithClass(
            t,
            ConnectTag.class
            );
        if (connectTag == null) {

            throw new JspException("S-PLUS tags that use connections must be in the " +
                                   "body of an &lt;splus:connect&gt; element.");
        }

        return connectTag.getConnection();
    }

    // report an error by releasing the current connection.
    public void reportError()
    {
        checkInConnection();
    }

    /**
     * After this, m_con is null, which doAfterBody reads as a failed body.
     */
    public static void reportError( Tag t ) throws JspException
    {
        ConnectTag connectTag = (ConnectTag)TagSupport.findAncestorWithClass(
            t,
            ConnectTag.class
            );
        if (connectTag == null) {

            throw new JspException("S-PLUS tags that use connections must be in the " +
                                   "body of an &lt;splus:connect&gt; element.");
        }

        connectTag.reportError();
    }

    //-----------------------------------------------------------------
    //
    // Synopsis:  int doStartTag() throws JspException
    //
    // Acquire an Spconnection associated with the current HTTP session
    // from the connection manager.  The body of the tag is buffered
    // and output later in doAfterBody().
    //
    //-----------------------------------------------------------------
    public int doStartTag() throws JspException
    {
        ServletContext            servletContext = pageContext.getServletContext();
        GraphsManager             manager = GraphsManager.getManager(servletContext);

        // store the path to the graphs directory into the pageContext
        String strLocalFilePath = manager.getGraphsPath();
        // ImgTag and GraphletTag read strLocalFilePath and strCodeBase from page scope, so both
        // must be stored before the body runs.
        pageContext.setAttribute("strLocalFilePath",strLocalFilePath,PageContext.PAGE_SCOPE);


        // store the codebase into the pageContext
        String strCodeBase = manager.getCodeBase((HttpServletRequest) pageContext.getRequest());
        pageContext.setAttribute("strCodeBase",strCodeBase,PageContext.PAGE_SCOPE);

        m_mgr = SpConnectionManager.getManager( servletContext );

        if (m_con != null) {

            // release a connection still held from a previous use, to the pool it came from
            checkInConnection();
        }

        // Returns only with m_con set, or throws.
        checkOutConnection();

        // Evaluate the body of the tag into a buffer
        return EVAL_BODY_AGAIN;
    }


    /**
     * A non-null m_con here means no nested tag reported an error during this pass. The connection
     * is returned before the buffered output is written.
     */
    public int doAfterBody() throws JspException
    {
        try {

            if (m_con != null) {

                // We have a connection so output the body of the tag
                checkInConnection();
                // The connection is already checked in, so a failed write does not keep it.
                getPreviousOut().print( getBodyContent().getString() );

                return SKIP_BODY;
            }
            else if (m_bFaultTolerant) {

                // No connection, so skip output and try again

                // Clear off the body content generated so far since it won't be used.
                getBodyContent().clearBody();

                // Blocks for a fresh connection. The body is re-evaluated as many times as nested
                // tags report errors.
                checkOutConnection();

                // EVAL_BODY_AGAIN evaluates the body again with the new connection
                return EVAL_BODY_AGAIN;
            }
            else {

                // Without fault tolerance, the output of the failed pass is written as it stands.
                getPreviousOut().print( getBodyContent().getString() );

                return SKIP_BODY;
            }
        }
        catch ( IOException e ) {

            throw new JspException( "I/O error: " + e.getMessage() );
        }
    }

    /**
     * Only attributes are reset here; a connection still held is returned by release() or by the
     * next doStartTag().
     */
    public int doEndTag() throws JspException
    {
        m_bFaultTolerant = true;
        m_bSingleton = false;
        m_strAttach = null;
        return EVAL_PAGE;
    }

    public void release() {

        if (m_con != null) {

            checkInConnection();
        }

        m_mgr = null;

        super.release();
    }

    //-----------------------------------------------------------------
    //
    // Synopsis:  void checkOutConnection()
    //
    // Block until a connection is available.
    //
    //-----------------------------------------------------------------
    protected void checkOutConnection()  throws JspException
    {
        HttpServletRequest        servletRequest = (HttpServletRequest)pageContext.getRequest();

        while (true) {

            // The pool call chosen here must match the one in checkInConnection(). m_bSingleton
            // must therefore not change between check-out and check-in.
            if (!m_bSingleton) {

                m_con = m_mgr.checkOutConnection( servletRequest );
            }
            else {

                m_con = m_mgr.checkOutConnectionSingleton( servletRequest );
            }

            // A null from the manager ends the loop with an error instead of retrying.
            if (m_con == null) {

                // We've been told there is no Splus out there at all
                throw new JspException( "S-PLUS connection pool is empty." );
            }

            if (m_strAttach != null) {

                try {

                    SplusDataResult        result = m_con.eval( "attach('" + m_strAttach + "')",
                                                                false,
                                                                false,
                                                                true,
                                                                false,
                                                                false);
                    if (result.hasError()) {

                        // Attach of the DB failed.  It's not Splus' fault so
                        // don't release the connection.
                        throw new JspException( "Unable to attach " + m_strAttach + ":  " + result.getError() );
                    }
                }
                catch (RemoteException e) {

                    // A remote exception means we're not talking to Splus so release
                    // the connection and try again.
                    checkInConnection();
                    // Loops back for another connection; only a RemoteException repeats the loop.
                    continue;
                }
            }

            if (m_con != null) {

                break;
            }
        }
    }

    //-----------------------------------------------------------------
    //
    // Synopsis:  void checkInConnection()
    //
    // Release a connection back to the pool.
    //
    //-----------------------------------------------------------------
    protected void checkInConnection() {

        // Undoes the attach made in checkOutConnection(). Any failure is ignored so the connection
        // still goes back to the pool.
        if (m_strAttach != null) {

            try {

                m_con.eval( "detach('" + m_strAttach + "')",
                            false,
                            false,
                            false,
                            false,
                            false );
            }
            catch (Exception e) {

                // We don't handle errors here since we are releasing the connection.
            }
        }

        if (!m_bSingleton) {

            m_mgr.checkInConnection( m_con );
        }
        else {

            m_mgr.checkInConnectionSingleton( m_con );
        }

        // Null here is the signal doAfterBody() and getConnection() rely on.
        m_con = null;
    }
}
