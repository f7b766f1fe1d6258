/*
 * Runs the S-PLUS code in the tag body on the enclosing connect tag's connection to draw a graph
 * into an SPJ file, copies that file into a local directory, and writes an applet element that
 * loads it. The setters fill two Properties maps and a few strings. doAfterBody resolves the URL
 * prefix and local directory, generates the file unless an existing static file can be reused, and
 * then renders the applet markup from the maps. Errors are reported to the enclosing connect tag,
 * which releases its connection. doEndTag and release clear the per-use values.
 */
package com.dorvilix.webapp.taglib;

import com.dorvilix.splus.SplusBadDataException;
import com.dorvilix.splus.SplusDataResult;
import com.dorvilix.webapp.spcon.SpConnection;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class GraphletTag extends BodyTagSupport implements ParamParent {

    /**
     * Width and height go straight into the applet's width and height attributes. Unlike the
     * colour scheme, doEndTag and release leave them as they are.
     */
    protected String           m_strWidth, m_strHeight, m_strColorScheme = null;
    /**
     * Keys are the literal HTML attribute names stored by setName, setAlt, setAlign, setHspace and
     * setVspace. getAttribsApplet renders every entry.
     */
    protected Properties       m_propAttribsApplet = new Properties();
    protected String           m_strStaticFile = null;
    protected String           m_strCodebase = null;

    /**
     * Filled through setParam from ParamParent. Each entry becomes one param element inside the
     * applet.
     */
    protected Properties       m_propParams = new Properties();

    public GraphletTag() {

    }

    public void setWidth( String value ) {

        m_strWidth = value;
    }

    public void setHeight( String value ) {

        m_strHeight = value;
    }

    public void setColorscheme( String value ) {

        m_strColorScheme = value;
    }

    public void setName( String value ) {

        m_propAttribsApplet.setProperty( "name", value );
    }

    public void setAlt( String value ) {

        m_propAttribsApplet.setProperty( "alt", value );
    }

    public void setAlign( String value ) {

        m_propAttribsApplet.setProperty( "align", value );
    }

    public void setHspace( String value ) {

        m_propAttribsApplet.setProperty( "hspace", value );
    }

    public void setVspace( String value ) {

        m_propAttribsApplet.setProperty( "vspace", value );
    }

    public void setStaticFile( String value ) {

        m_strStaticFile = value;

        // Appends ".spj" unless the name already ends with it in any case. "chart" becomes
        // "chart.spj" and "chart.SPJ" is kept. A name shorter than four characters, such as "a",
        // becomes "a.spj".
        int len = m_strStaticFile.length();
        if (len < 4 || !m_strStaticFile.substring( len - 4 ).equalsIgnoreCase( ".spj" ) ) {

            m_strStaticFile += ".spj";
        }
    }

    public void setCodebase( String value ) {

        m_strCodebase = value;
    }

    public void setParam( String param, String value ) {

        m_propParams.setProperty( param, value );
    }

    public int doAfterBody() throws JspException {

        SpConnection            con = ConnectTag.getConnection( this );
        if (con == null) {

            return SKIP_BODY;
        }

        //-----------------------------------------------------------------
        // Calculate absolute dir of Java Graphics directory from root
        //-----------------------------------------------------------------
        String               strLocalFilePath = null;
        // With no codebase attribute, both the URL prefix and the local directory come from the
        // page attributes stored by the enclosing connect tag's doStartTag.
        if (m_strCodebase == null) {

            m_strCodebase = (String)pageContext.getAttribute("strCodeBase",PageContext.PAGE_SCOPE);
            strLocalFilePath = (String)pageContext.getAttribute("strLocalFilePath",PageContext.PAGE_SCOPE);
        }
        else {

            // A given codebase is treated as a path inside the web application. It is mapped to a
            // real directory for the file and prefixed with the context path for the URL, so
            // "/graphs" in context "/app" gives the codebase "/app/graphs".
            strLocalFilePath = pageContext.getServletContext().getRealPath(m_strCodebase);

            HttpServletRequest     servletRequest = (HttpServletRequest)pageContext.getRequest();

            // prefix the codebase with the context path
            m_strCodebase = servletRequest.getContextPath() + m_strCodebase;
        }

        try {

            File           localFile = null;
            if (m_strStaticFile == null) {

                // Without a static file, each request gets a fresh, uniquely named sp_*.spj file
                // in the local directory.
                localFile = File.createTempFile("sp_",".spj",new File(strLocalFilePath));
            }
            else {

                localFile = new File(strLocalFilePath, m_strStaticFile);
            }

            String              outString = null;
            String              localFileName = localFile.getName();

            // A static file is generated only while it does not exist. Later requests reuse it
            // without running any S-PLUS code.
            if (m_strStaticFile == null || !localFile.exists()) {

                // False means a RemoteException already released the connection, so the tag writes
                // nothing.
                if (!generateGraphlet( con, localFile ))
                    return SKIP_BODY;
            }

            // The fixed code, archive, codebase, width and height attributes come first, followed
            // by the attributes from getAttribsApplet. The local file name is passed as the
            // spjgraph.filename parameter, ahead of the params from getParams.
            outString = "<applet code=\"spjgraph.class\" archive=\"spjgraph.jar\"\n" +
                           "    codebase=\"" + m_strCodebase + "\" " +
                           "width=\"" + m_strWidth + "\" " +
                           "height=\"" + m_strHeight + "\"\n" +
                           "    " + getAttribsApplet() + ">\n" +
                        "  <param name=\"spjgraph.filename\"\n" +
                        "    value=\"" + localFileName + "\" >\n" +
                        getParams() +
                        "</applet>";

            getPreviousOut().write( outString );
        }
        catch ( IOException e ) {

            ConnectTag.reportError( this );
            throw new JspException( "I/O error: " + e.getMessage() );
        }

        return SKIP_BODY;
    }

    // common code to generate the Graphlet
    protected boolean generateGraphlet( SpConnection con, File localFile ) throws JspException {

        try
        {
            String              csString = "";
            if (m_strColorScheme != null) {
                csString = ", colorscheme = " + m_strColorScheme;
            }

            //-----------------------------------------------------------------
            // Build up Splus code to Execute
            //-----------------------------------------------------------------
            String              crlf = "\n";
            // The S-PLUS code stores a temporary name ending in .spj in frame 0 and opens
            // java.graph on it. It then runs the body and closes the device with dev.off(). It
            // ends with the name itself, so the name becomes the evaluated result.
            String              strSplusCode =
                          /*0*/  "assign('.taglib.fn', paste(tempfile('sp_'), '.spj', sep = ''), frame=0)" + crlf +
                          /*1*/  "java.graph(file = .taglib.fn, format = 'SPJ'" + csString + ")" + crlf +
                          /*2*/  getBodyContent().getString() + crlf +
                          /*3*/  "dev.off()" + crlf +
                          /*4*/  ".taglib.fn";

            //-----------------------------------------------------------------
            // Execute the Splus code; the result holds the name of the
            // generated file.
            //-----------------------------------------------------------------
            SplusDataResult    result = con.eval(strSplusCode, false, true, true, true, false);

            if (result.hasError()) {

                ConnectTag.reportError( this );

                throw new JspException( "S-PLUS error generating Graphlet: " + result.getError() );
            }

            // The first string of the result is the remote file name produced by the last
            // expression. It is copied to the local file, with true passed in the position where
            // FileTag passes its delete-remote flag.
            String               graphs_filename = result.getStringData()[0];
            con.getRemoteFile( graphs_filename,  localFile.getPath(), true );

            return true;
        }
        catch ( RemoteException e) {

            // A RemoteException returns false instead of throwing, so doAfterBody writes nothing
            // for this graph.
            ConnectTag.reportError( this );

            return false;
        }
        catch ( SplusBadDataException e ) {

            ConnectTag.reportError( this );

            throw new JspException( "S-PLUS failed to return filename: " + e.getMessage() );
        }
        catch ( IOException e ) {

            ConnectTag.reportError( this );
            throw new JspException( "I/O error: " + e.getMessage() );
        }
    }

    /**
     * Resets the per-use values except width and height. The two maps are cleared in place.
     */
    public int doEndTag() throws JspException {

        m_strColorScheme = null;
        m_propAttribsApplet.clear();
        m_strStaticFile = null;
        m_strCodebase = null;
        m_propParams.clear();

        return EVAL_PAGE;
    }

    /**
     * Unlike doEndTag, release swaps in new empty maps instead of clearing the existing ones.
     */
    public void release() {

        m_strColorScheme = null;
        m_propAttribsApplet = new Properties();
        m_strStaticFile = null;
        m_strCodebase = null;
        m_propParams = new Properties();
    }

    // return all applet tag attributes in the form of key=value space separated
    protected String getAttribsApplet() {

        // Each entry adds a leading space, so the result is either empty or begins with a space.
        // Name "g" and alt "x" give ` name="g" alt="x"` in the Properties enumeration order, not
        // the order the setters ran.
        String    attribs = "";

        Enumeration propNames = m_propAttribsApplet.propertyNames();
        while( propNames.hasMoreElements() ) {

            attribs = attribs + " ";
            String key = (String)propNames.nextElement();
            String value = m_propAttribsApplet.getProperty( key );
            attribs = attribs + key + "=\"" + value + '"';
        }

        return attribs;
    }

    // return all parameters, will be added to the applet tag
    protected String getParams() {

        // Each parameter becomes its own indented param line ending in a newline. Key "bg" with
        // value "white" gives `  <param name="bg" value="white" >`.
        String      params = "";
        Enumeration propNames = m_propParams.propertyNames();
        while( propNames.hasMoreElements() ) {

            String key = (String)propNames.nextElement();
            String value = m_propParams.getProperty( key );
            params = params + "  <param name=\"" + key + "\" " + 
                              "value=\"" + value + "\" >\n";
        }

        return params;
    }
}
