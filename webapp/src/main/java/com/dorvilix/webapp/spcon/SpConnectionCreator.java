/*
 * Reads S-PLUS connection definitions from an XML file and hands each one to a pool. parseFile
 * runs a SAX parse with this object as the handler. startElement begins a new PooledConnection at
 * each connection element and clears the text buffer at every other element, and characters
 * collects text. endElement copies the trimmed text into the current connection or, at a
 * connection end tag, passes that connection to the pool. The current connection, the buffer and
 * the count are state shared across these callbacks, so one instance handles one parse at a time.
 */
package com.dorvilix.webapp.spcon;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/** SpConnectionCreator is a SAX handler for reading in connection information from
 * an XML configuration file.
 */

public class SpConnectionCreator extends DefaultHandler
{
    /**
     * Receives each finished connection; supplied by the constructor.
     */
    protected ConnectionPool m_mgr;
    /**
     * Connections handed to the pool so far, counted whether or not addNewConnection reports
     * success.
     */
    protected int m_nCount;
    /**
     * Text of the current element; cleared at each non-connection start tag and read at the
     * matching end tag.
     */
    protected StringBuffer m_strbufText = new StringBuffer();
    /**
     * Connection being filled in between a connection start tag and its end tag.
     */
    protected PooledConnection m_pcon;

    public SpConnectionCreator(ConnectionPool pool)
    {
        m_mgr       = pool;
        m_nCount    = 0;
    }

    /**
     * Returns the number of connection elements completed before parsing stopped. On a parser, XML
     * or I/O error it prints the message and still returns the count so far, so connections closed
     * before a fatal error stay in the pool; for example, a fatal error inside the third
     * connection returns 2.
     */
    public int parseFile(File fConfig)
    {
        try
        {
            // Get an instance of the parser
            SAXParserFactory spf = SAXParserFactory.newInstance();

            // Don't validate
            spf.setValidating(false);

            // Don't resolve external entities or DTDs
            disableFeature(spf, "http://xml.org/sax/features/external-general-entities");
            disableFeature(spf, "http://xml.org/sax/features/external-parameter-entities");
            disableFeature(spf, "http://apache.org/xml/features/nonvalidating/load-external-dtd");

            SAXParser saxParser = spf.newSAXParser();

            // Parse the input; the file is closed whether or not parsing works
            try (FileReader reader = new FileReader(fConfig))
            {
                // The handler callbacks below run during this call, in document order.
                saxParser.parse(new InputSource(reader), this);
            }

        }
        catch (ParserConfigurationException e)
        {
            System.err.println("Error creating parser: " + e.getMessage());
        }
        catch (SAXException e)
        {
            System.err.println("Error parsing: " + e.getMessage());
        }
        catch (IOException e)
        {
            System.err.println("Configuration file IO error: " +
                e.getMessage());
        }

        return m_nCount;
    }

    /** Turns off a parser feature, ignoring parsers that don't support it */
    private static void disableFeature(SAXParserFactory spf, String strFeature)
    {
        try
        {
            // Parsers that don't recognise the feature throw, which is swallowed so parsing goes
            // ahead with the parser's default.
            spf.setFeature(strFeature, false);
        }
        catch (Exception e)
        {
        }
    }

    public void characters(char[] ch, int start, int length)
    {
        // SAX may deliver one element's text in several chunks, so chunks are appended rather than
        // assigned.
        m_strbufText.append(ch, start, length);
    }

    public void startElement(String nameSpaceURI, String sName, String qName,
        Attributes attrs)
    {
        // Element names are matched on the qualified name, exactly and case-sensitively.
        if (qName.equals("connection"))
        {
            String   strName;
            strName = attrs.getValue("name");

            // getValue returns null when the name attribute is absent.
            m_pcon = new PooledConnection(strName);
        }
        else
        {
            // The buffer is not cleared at a connection start, so whitespace between child
            // elements accumulates; each child's own start tag clears it before its text is read.
            m_strbufText.setLength(0);
        }
    }

    public void endElement(String nameSpaceURI, String sName, String qName)
    {
        String strValue;

        // The root element needs no action.
        if (qName.equals("splus-connections"))
        {
        }
        else if (qName.equals("connection"))
        {
            // m_pcon keeps referring to this object until the next connection start tag replaces
            // it.
            m_mgr.addNewConnection(m_pcon);
            ++m_nCount;
        }
        else if (qName.equals("host"))
        {
            // Trimming drops indentation and line breaks around the value, so " host1 " becomes
            // "host1".
            strValue = m_strbufText.toString().trim();
            m_pcon.setHost(strValue);
        }
        else if (qName.equals("username"))
        {
            strValue = m_strbufText.toString().trim();
            m_pcon.setUsername(strValue);
        }
        else if (qName.equals("password"))
        {
            strValue = m_strbufText.toString().trim();
            m_pcon.setPassword(strValue);
        }
        else if (qName.equals("rmiport"))
        {
            strValue = m_strbufText.toString().trim();
            // The port is kept as text; no number check happens here.
            m_pcon.setRMIPort(strValue);
        }
        else if (qName.equals("cwd"))
        {
            strValue = m_strbufText.toString().trim();
            m_pcon.setWorkingDirectory(strValue);
        }
        else if (qName.equals("display"))
        {
            strValue = m_strbufText.toString().trim();
            m_pcon.setXDisplay(strValue);
        }
        else if (qName.equals("prompt"))
        {
            strValue = m_strbufText.toString().trim();
            m_pcon.setPrompt(strValue);
        }
    }

    public void warning(SAXParseException exception)
    {
        // Warnings and recoverable errors are only printed, so parsing continues past them.
        System.err.println("XML parse warning, line " +
            exception.getLineNumber() + ":  " +
            exception.getMessage());
    }

    public void error(SAXParseException exception)
    {
        System.err.println("XML parse error, line " +
            exception.getLineNumber() + ":  " +
            exception.getMessage());
    }

    public void fatalError(SAXParseException exception) throws SAXParseException
    {
        System.err.println("XML parse error, line " +
            exception.getLineNumber() + ":  " +
            exception.getMessage());
        // Rethrowing ends the parse; parseFile catches it as a SAXException.
        throw exception;
    }


    /**
     * Implemented by whatever collects the parsed connections; this handler ignores the boolean
     * result.
     */
    public static interface ConnectionPool
    {
        public boolean addNewConnection(PooledConnection pcon);
    }
}
