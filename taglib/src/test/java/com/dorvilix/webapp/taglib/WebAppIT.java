/*
 * Runs integration tests against the locally served web app and supplies the fetch, page, result
 * and waitForPool helpers that SFunctionsIT imports. fetch does a GET and returns the status,
 * content type and body. page cuts the bracketed text out of a 200 response. result evaluates an S
 * expression through result.jsp.
 */
package com.dorvilix.webapp.taglib;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.dorvilix.webapp.SmtpSink;

import org.junit.Test;

/** The web app in Jetty (port 18080, with the test pages of src/test/webapp) and the stand-in. */
public class WebAppIT {

    static final String BASE = "http://localhost:18080";

    /**
     * The throwaway cookie array means any cookie the server sets is dropped.
     */
    static String[] fetch(String strPath) throws IOException {
        return fetch(strPath, new String[1]);
    }

    /** The status, content type and body (as ISO-8859-1) of a GET, in the session of a cookie. */
    static String[] fetch(String strPath, String[] cookie) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(BASE + strPath).openConnection();
        if (cookie[0] != null)
            conn.setRequestProperty("Cookie", cookie[0]);
        int nStatus = conn.getResponseCode();
        // Only the name=value part before the first semicolon is kept, and only the last
        // Set-Cookie header, since getHeaderField returns the last of repeated headers.
        if (conn.getHeaderField("Set-Cookie") != null)
            cookie[0] = conn.getHeaderField("Set-Cookie").split(";")[0];
        // A status of 400 or more is read from the error stream, which may be null; the loop then
        // stops at once and the body is empty.
        InputStream in = nStatus < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] aBuf = new byte[8192];
        for (int n; in != null && (n = in.read(aBuf)) > 0; )
            out.write(aBuf, 0, n);
        return new String[] {String.valueOf(nStatus), conn.getContentType(), out.toString("ISO-8859-1")};
    }

    /** The part of a page that its S tags wrote between brackets. */
    static String page(String strPath) throws IOException {
        return page(strPath, new String[1]);
    }

    static String page(String strPath, String[] cookie) throws IOException {
        String[] res = fetch(strPath, cookie);
        assertEquals(res[2], "200", res[0]);
        // Returns the text between the first '[' and the last ']', e.g. "<p>[ 4.0 ]</p>" gives "
        // 4.0 "; a page with no ']' makes substring throw.
        return res[2].substring(res[2].indexOf('[') + 1, res[2].lastIndexOf(']'));
    }

    static String result(String strExpr) throws IOException {
        return page("/result.jsp?expr=" + java.net.URLEncoder.encode(strExpr, "UTF-8")).trim();
    }

    @Test
    public void examplePage() throws IOException {
        String strBody = fetch("/")[2];
        assertTrue(strBody, strBody.contains("Median"));
        assertTrue(strBody, strBody.matches("(?s).*Their mean: (9|10)\\.\\d+.*"));
    }

    @Test
    public void scriptThenOutput() throws IOException {
        assertEquals("[1] 1 2 3<br>[1] &quot;v &lt; 4&quot;<br>", page("/scriptOutput.jsp"));
    }

    @Test
    public void resultOfEachType() throws IOException {
        assertEquals("4.0", result("sqrt(16)"));
        assertEquals("3", result("length(1:3)"));
        assertEquals("a b", result("paste('a', 'b')"));
        assertEquals("true", result("3 > 2"));
    }

    @Test
    public void useResultSetsThePageVariable() throws IOException {
        assertEquals("2 4.0", page("/useResult.jsp"));
    }

    @Test
    public void sArgWritesOneOrSeveralValues() throws IOException {
        assertEquals("3.0", page("/sArg.jsp?x=3").trim());
        assertEquals("6.0", page("/sArg.jsp?x=1&x=2&x=3").trim());
        assertEquals("O&#39;Brien+Smith", page("/sArg.jsp?x=O%27Brien&x=Smith").trim());
    }

    @Test
    public void downloadSendsAndDeletesAServerFile() throws IOException {
        // toUpperCase lets the check pass whichever case the logical value is printed in.
        assertEquals("TRUE", result("writeLines('downloaded text', 'dl.txt'); file.exists('dl.txt')")
                .toUpperCase());
        String[] res = fetch("/download?file=dl.txt&contentType=text/plain&deleteFile=true");
        assertEquals("200", res[0]);
        assertTrue(res[1], res[1].startsWith("text/plain"));
        assertEquals("downloaded text\n", res[2]);
        assertEquals("false", result("file.exists('dl.txt')"));

        // a file outside the server's working folder is refused and kept
        File outside = File.createTempFile("outside", ".txt");
        // A temp file outside the server's working folder must be refused with 403 and must not be
        // deleted.
        assertEquals("403", fetch("/download?file=" + outside.getPath() + "&deleteFile=true")[0]);
        assertTrue(outside.delete());
    }

    /**
     * The pool holds two connections, so three failed downloads that kept theirs would leave the
     * last result call waiting; the timeout turns such a hang into a failure.
     */
    @Test(timeout = 30000)
    public void failedDownloadsGiveTheirConnectionsBack() throws IOException {
        for (int i = 0; i < 3; i++)
            assertEquals("", fetch("/download?file=no-such-file.csv")[2]);
        assertEquals("4.0", result("sqrt(16)"));
    }

    @Test
    public void faultTolerantConnectRerunsItsBody() throws IOException {
        assertEquals("pass value=42.0", page("/faultTolerant.jsp?ft=true"));
        assertEquals("pass value=", page("/faultTolerant.jsp?ft=false"));
    }

    @Test
    public void singletonConnectRebuildsThePool() throws Exception {
        String strBefore = waitForPool();
        assertEquals("pool=0 value=2.0", page("/singleton.jsp"));
        String strAfter = waitForPool();
        // After singleton.jsp, the pool is expected to list new connection ids, with both
        // available again.
        assertNotEquals(strBefore, strAfter);
        assertTrue(strAfter, strAfter.matches("\\d+:splus1:Available \\d+:splus2:Available inactive=0\\s*"));
    }

    /** The pool's connections once both are back and available. */
    static String waitForPool() throws Exception {
        String strPool = "";
        // Polls up to 50 times, 100 ms apart (about five seconds), and returns the last listing
        // even if it never matched.
        for (int i = 0; i < 50 && !strPool.matches("(\\d+:\\w+:Available ){2}inactive=0\\s*"); i++) {
            Thread.sleep(100);
            strPool = fetch("/pool.jsp")[2].trim();
        }
        return strPool;
    }

    @Test
    public void scriptErrorFailsThePage() throws IOException {
        String[] res = fetch("/scriptError.jsp");
        assertEquals("500", res[0]);
        assertTrue(res[2], res[2].contains("deliberate failure"));
    }

    @Test
    public void managersStartWithTheContext() throws Exception {
        assertTrue(waitForPool(), waitForPool().contains(":splus2:"));
    }

    @Test
    public void batchTagMailsTheResult() throws Exception {
        // The sink listens on local port 25; closing it in finally frees the port for later runs.
        SmtpSink sink = new SmtpSink();
        try {
            assertEquals("", page("/batch.jsp"));
            // Waits up to 20 seconds for the mail the batch job sends.
            String strMail = sink.next(20);
            assertNotNull(strMail);
            for (String strPart : new String[] {"To: pat@localhost",
                    "Subject: job \"page job\" completed", "sum 3\n", "Submitted by:  pat",
                    "From the page."})
                assertTrue(strMail, strMail.contains(strPart));
        } finally {
            sink.close();
        }
    }
}
