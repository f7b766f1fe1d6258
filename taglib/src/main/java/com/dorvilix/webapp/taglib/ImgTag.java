/*
 * Runs the S-PLUS code in the tag body on the enclosing connect tag's connection to draw a graph
 * into an image file, copies it into the local graphs directory, and writes an img element
 * pointing at it. The setters fill two Properties maps: one is rendered as HTML img attributes,
 * the other is appended as arguments to the S-PLUS graph device call. Width and height go into
 * both maps. The format sets the file extension used for temporary, static and S-PLUS-side file
 * names. doEndTag and release clear the per-use values.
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

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class ImgTag extends BodyTagSupport
{
    /**
     * HTML attributes for the img element, rendered by getAttribsImg with a leading space per
     * entry.
     */
    protected Properties       m_propAttribsImg = new Properties();
    /**
     * Arguments for java.graph, rendered by getAttribsSPlus. Format and png.color are stored
     * already quoted, while width, height, quality and colour scheme are stored as given.
     */
    protected Properties       m_propAttribsSPlus = new Properties();
    /**
     * Extension including its leading dot, shared by temporary files, static names and the S-PLUS
     * file name. Only setFormat changes it.
     */
    protected String           m_strFileExt = ".jpeg";

    protected String           m_strStaticFile = null;

    public ImgTag()
    {
    }

    public void setWidth( String value ) {

        m_propAttribsImg.setProperty( "width", value );
        m_propAttribsSPlus.setProperty( "width", value );
    }

    public void setHeight( String value ) {

        m_propAttribsImg.setProperty( "height", value );
        m_propAttribsSPlus.setProperty( "height", value );
    }

    public void setAlt( String value ) {

        m_propAttribsImg.setProperty( "alt", value );
    }

    public void setAlign( String value ) {

        m_propAttribsImg.setProperty( "align", value );
    }

    public void setBorder( String value ) {

        m_propAttribsImg.setProperty( "border", value );
    }

    public void setHspace( String value ) {

        m_propAttribsImg.setProperty( "hspace", value );
    }

    public void setVspace( String value ) {

        m_propAttribsImg.setProperty( "vspace", value );
    }

    public void setUsemap( String value ) {

        m_propAttribsImg.setProperty( "usemap", value );
    }

    public void setIsmap( String value ) {

        m_propAttribsImg.setProperty( "ismap", value );
    }




    public void setFormat( String value ) {

        // "PNG" gives the extension ".png" and the S-PLUS argument format='PNG'. A static file
        // set before takes the new extension in place of the one it was given.
        String              strStaticFile = m_strStaticFile;
        // The old length is read before the extension changes so the old suffix can be cut off.
        // With ".jpeg", "plot.jpeg" loses five characters to become "plot", and setStaticFile then
        // turns it into "plot.png".
        int                 nOldExtLen = m_strFileExt.length();
        m_strFileExt = '.' + value.toLowerCase();
        // setStaticFile always leaves the name ending in the extension current at that call, so
        // cutting nOldExtLen characters removes exactly that suffix.
        if (strStaticFile != null)
            setStaticFile( strStaticFile.substring( 0, strStaticFile.length() - nOldExtLen ) );

        String              strQuotedValue = '\'' + value + '\'';
        m_propAttribsSPlus.setProperty( "format", strQuotedValue );
    }

    public void setQuality( String value ) {

        // Stored unquoted, so the value must already be valid S-PLUS text, such as a number.
        m_propAttribsSPlus.setProperty( "jpeg.quality", value );
    }

    public void setColorscheme( String value ) {

        // Also passed unquoted, unlike format and png.color.
        m_propAttribsSPlus.setProperty( "colorscheme", value );
    }

    public void setPngcolor( String value ) {

        String              strQuotedValue = '\'' + value + '\'';
        // Quoted like format, so "red" becomes png.color='red'.
        m_propAttribsSPlus.setProperty( "png.color", strQuotedValue );
    }

    public void setStaticFile( String value ) {

        m_strStaticFile = value;

        int len = m_strStaticFile.length();
        int extLen = m_strFileExt.length();
        // Uses the extension current at this call; a format set afterwards replaces it. With
        // ".jpeg", "plot" becomes "plot.jpeg" and "plot.JPEG" is kept.
        if (len < extLen || !m_strStaticFile.substring( len - extLen ).equalsIgnoreCase( m_strFileExt ) ) {

            m_strStaticFile += m_strFileExt;
        }
    }


    public int doAfterBody() throws JspException {

        SpConnection            con = ConnectTag.getConnection( this );
        if (con == null) {

            return SKIP_BODY;
        }

        try {

            // Unlike GraphletTag, the directory always comes from the page attribute set in the
            // enclosing connect tag's doStartTag.
            String               strLocalFilePath = (String)pageContext.getAttribute("strLocalFilePath",PageContext.PAGE_SCOPE);

            File           localFile = null;
            if (m_strStaticFile == null) {

                // Without a static file, each request gets a fresh sp_ file with the current
                // extension.
                localFile = File.createTempFile("sp_",m_strFileExt,new File(strLocalFilePath));
            }
            else {

                localFile = new File(strLocalFilePath, m_strStaticFile);
            }

            String              outString = null;
            String              localFileName = localFile.getName();

            // A static file is generated only while it does not exist. After that, the body is not
            // run for it.
            if (m_strStaticFile == null || !localFile.exists()) {

                // False means a RemoteException already released the connection, so no img is
                // written.
                if (!generateImage( con, localFile ))
                    return SKIP_BODY;
            }

            String              strCodeBase = (String)pageContext.getAttribute("strCodeBase",PageContext.PAGE_SCOPE);
            // The file name is appended straight to the codebase, with no separator inserted
            // between them.
            outString = "<img src=\"" + strCodeBase + localFileName + "\"" + 
                        getAttribsImg() + ">";

            getPreviousOut().print( outString );
        }
        catch ( IOException e ) {

            ConnectTag.reportError( this );
            throw new JspException( "I/O error: " + e.getMessage() );
        }

        return SKIP_BODY;
    }

    // common code to generate the image
    protected boolean generateImage( SpConnection con, File localFile ) throws JspException {

        try
        {
            //-----------------------------------------------------------------
            // Build up Splus code to Execute
            //-----------------------------------------------------------------
            String              crlf = "\n";
            // The S-PLUS code stores a temporary name with the current extension in frame 0 and
            // opens java.graph with the collected arguments. It then runs the body, calls
            // dev.off(), and returns the name as its final value. Format "png" with width "400"
            // gives java.graph(file = .taglib.fn, width=400, format='png') in enumeration order.
            String              strSplusCode =
                          /*0*/  "assign('.taglib.fn', paste(tempfile('sp_'), '" + m_strFileExt + "', sep = ''), " +
                                 "frame=0)" + crlf +
                          /*1*/  "java.graph(file = .taglib.fn" + getAttribsSPlus() + ")" + crlf +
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

                throw new JspException( "S-PLUS error generating image: " + result.getError() );
            }

            // The first result string is the remote file name. It is copied to the local file,
            // with true in the position FileTag uses for its delete-remote flag.
            String               graphs_filename = result.getStringData()[0];
            con.getRemoteFile( graphs_filename,  localFile.getPath(), true );

            return true;
        }
        catch ( RemoteException e) {

            // Returns false rather than throwing, so doAfterBody quietly skips the img.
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
     * The extension is kept, so a format chosen on one use still applies to the next unless it is
     * set again.
     */
    public int doEndTag() throws JspException {

        m_propAttribsImg.clear();
        m_propAttribsSPlus.clear();
        m_strStaticFile = null;

        return EVAL_PAGE;
    }

    public void release() {

        m_propAttribsImg = new Properties();
        m_propAttribsSPlus = new Properties();
        m_strStaticFile = null;

        super.release();
    }

    // return all Img tag attributes in the form of key=value space separated
    protected String getAttribsImg() {

        // Each entry adds a leading space, so the output can follow the src attribute directly.
        String          attribs = "";

        Enumeration propNames = m_propAttribsImg.propertyNames();
        while( propNames.hasMoreElements() ) {

            attribs = attribs + " ";
            String key = (String)propNames.nextElement();
            String value = m_propAttribsImg.getProperty( key );
            attribs = attribs + key + "=\"" + value + '"';
        }

        return attribs;
    }

    // return all S-PLUS java graph parameters in the form of key=value
    //    comma separated.
    protected String getAttribsSPlus() {

        // Each entry is prefixed with ", " so the output can follow file = .taglib.fn directly. An
        // empty map adds nothing.
        String          attribs = "";
 
        // this is making strong assumptions about the values and how they
        // are quoted
        Enumeration propNames = m_propAttribsSPlus.propertyNames();
        while( propNames.hasMoreElements() ) {

            attribs = attribs + ", ";
            String key = (String)propNames.nextElement();
            String value = m_propAttribsSPlus.getProperty( key );
            attribs = attribs + key + '=' + value;
        }

        return attribs;
    }

}
