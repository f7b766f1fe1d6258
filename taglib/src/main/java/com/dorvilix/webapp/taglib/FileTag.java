/*
 * Copies one file between the S-PLUS side and the local file system over the connection held by
 * the enclosing connect tag. The command attribute picks the direction. The directory and name
 * attributes are joined into full paths. Any failure is reported to the enclosing tag, which
 * releases its connection.
 */
package com.dorvilix.webapp.taglib;

import com.dorvilix.webapp.spcon.SpConnection;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class FileTag extends TagSupport
{
    /**
     * Defaults to "get". doStartTag compares it without regard to case, so "GET" or "Put" also
     * match.
     */
    protected String                    command = "get";
    protected String                    remotename = null;
    protected String                    localname = null;
    protected String                    remotedir = null;
    protected String                    localdir = null;
    protected boolean                   m_bDeleteRemote = false;


    public FileTag()
    {
    }

    public void setCommand( String v )          {   command = v;    }
    public void setRemotedir( String v )        {   remotedir = v;  }
    public void setLocaldir( String v )         {   localdir = v;   }
    public void setRemotename( String v )       {   remotename = v; }
    public void setLocalname( String v )        {   localname = v;  }
    public void setDeleteRemote( boolean v )    {   m_bDeleteRemote = v;  }


    public int doStartTag() throws JspException {

        SpConnection                con = ConnectTag.getConnection( this );
        if (con == null) {

            return SKIP_BODY;
        }

        try {

            // build the full remote and local file names
            String remotefn = null;
            // Remote paths are joined with '/' and local paths with the platform separator. "/tmp"
            // and "a.txt" give "/tmp/a.txt", while "/tmp/" does not get a second slash.
            if (remotedir.endsWith("/") == true)
                remotefn = remotedir + remotename;
            else
                remotefn = remotedir + "/" + remotename;
            String localfn = null;
            if (localdir.endsWith(File.separator) == true)
                localfn = localdir + localname;
            else
                localfn = localdir + File.separator + localname;

            if (command.equalsIgnoreCase("get") == true) {
                con.getRemoteFile(remotefn,localfn,m_bDeleteRemote);
            }
            else if (command.equalsIgnoreCase("put") == true) {
                con.putLocalFile(localfn,remotefn);
            }
            else {
                // Any other command writes a message to standard output, transfers nothing, and
                // the tag still returns normally.
                System.out.println("invalid command");
            }
        }
        catch ( RemoteException e ) {

            // A RemoteException releases the connection and then lets the page continue. An
            // IOException also releases it but then fails the tag.
            ConnectTag.reportError( this );
        }
        catch ( IOException e ) {

            ConnectTag.reportError( this );
            throw new JspException( "I/O error: " + e.getMessage() );
        }

        return SKIP_BODY;
    }
}
