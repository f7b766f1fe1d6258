/*
 * Tests SpConnectionManager's pool against servers on local ports 6311 and 6312. Each test gets a
 * fresh temporary context whose parameters are set before start builds the manager. The pool is
 * then checked through info(), which flattens the connection info into one line such as "c1:In
 * use:remove c3:Inactive". Some tests start a server on 6312, so it is stopped after each test and
 * after the class. Mail goes to a shared SMTP sink that start drains, so each test reads only its
 * own messages.
 */
package com.dorvilix.webapp.spcon;

import static com.dorvilix.webapp.StandIn.*;
import static org.junit.Assert.*;

import com.dorvilix.webapp.SmtpSink;
import com.dorvilix.webapp.TestContext;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** SpConnectionManager's administration and upkeep against the stand-in server. */
public class SpConnectionManagerTest {

    static SmtpSink s_sink;
    protected SpConnectionManager m_mgr;
    protected TestContext m_ctx;

    @BeforeClass
    public static void openSink() throws Exception {
        s_sink = new SmtpSink();
    }

    @AfterClass
    public static void closeSink() throws Exception {
        s_sink.close();
        stopServer(6312);
    }

    @Before
    public void context() throws Exception {
        m_ctx = new TestContext(Files.createTempDirectory("pool").toFile());
        m_ctx.params.put("splus-inspect-interval-minutes", "0");
    }

    /** Starts the manager on the context, with connections to the ports given. */
    void start(int... anPorts) throws Exception {
        // Every connection's working directory is the context's root folder.
        connections(m_ctx, "SplusConnections.xml", m_ctx.root, anPorts);
        m_mgr = SpConnectionManager.getManager(m_ctx.context());
        m_mgr.setEmailTo("ops@localhost");
        while (s_sink.next(0) != null)
            ;
    }

    @After
    public void shutDown() throws Exception {
        m_mgr.shutDown();
        stopServer(6312);
    }

    /**
     * Asks the session for its process id; a different pid after a check-out shows the connection
     * was reconnected to a new session.
     */
    static long pid(SpConnection conn) throws RemoteException {
        return ((long[]) conn.eval("Sys.getpid()", false, true, true, false, false).getData())[0];
    }

    /**
     * Active connections come first in pool order, each marked ":remove" when flagged, followed by
     * inactive ones; trim drops the trailing space.
     */
    String info() {
        SpConnectionInfo info = m_mgr.getConnectionInfo();
        String strInfo = "";
        for (int i = 0; i < info.getActiveConnectionCount(); i++)
            strInfo += info.getActiveFriendlyName(i) + ":" + info.getActiveStatus(i)
                    + (info.getRemoveFlag(i) ? ":remove " : " ");
        for (int i = 0; i < info.getInactiveConnectionCount(); i++)
            strInfo += info.getInactiveFriendlyName(i) + ":Inactive ";
        return strInfo.trim();
    }

    /** A request of its own session (attributes kept in a map). */
    static HttpServletRequest request() {
        Map<String, Object> attributes = new Hashtable<String, Object>();
        ClassLoader loader = SpConnectionManagerTest.class.getClassLoader();
        // The session keeps its attributes in the map above and answers hashCode with 1; every
        // other method returns null.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(loader,
                new Class[] {HttpSession.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getAttribute"))
                        return attributes.get(args[0]);
                    if (method.getName().equals("setAttribute"))
                        return attributes.put((String) args[0], args[1]);
                    return method.getName().equals("hashCode") ? 1 : null;
                });
        // The request supports only getSession and returns the same session each time, so repeated
        // calls share its attributes.
        return (HttpServletRequest) Proxy.newProxyInstance(loader,
                new Class[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getSession"))
                        return session;
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    @Test
    public void connectionInfoRemoveAndFix() throws Exception {
        start(6311, 6311, 6312);
        assertEquals("c1:Available c2:Available c3:Inactive", info());
        assertTrue(m_mgr.getConnectionInfo().getLastError(0).contains("connect error"));

        // Checking out moves c1 behind the available connections in info order.
        SpConnection conn = m_mgr.checkOutConnection();
        assertEquals("c2:Available c1:In use c3:Inactive", info());
        // c2, idle at index 0, is removed at once; the checked-out c1 is only flagged. It leaves
        // the pool when checked in, after which its ID is no longer found.
        assertEquals(SpConnectionManager.CONNECTION_REMOVED_NOW,
                m_mgr.removeConnection(m_mgr.getConnectionInfo().getActiveID(0)));
        int nOut = ((PooledConnection) conn).getID();
        assertEquals(SpConnectionManager.CONNECTION_FLAGGED_FOR_REMOVAL,
                m_mgr.removeConnection(nOut));
        assertEquals("c1:In use:remove c3:Inactive", info());
        m_mgr.checkInConnection(conn);
        assertEquals("c3:Inactive", info());
        assertEquals(SpConnectionManager.CONNECTION_NOT_FOUND, m_mgr.removeConnection(nOut));

        int nDown = m_mgr.getConnectionInfo().getInactiveID(0);
        // Fixing fails while nothing listens on 6312 and succeeds once a server is started there.
        assertFalse(m_mgr.fixConnection(nDown));
        startServer(6312);
        assertTrue(m_mgr.fixConnection(nDown));
        assertEquals("c3:Available", info());
    }

    @Test
    public void evalAndSnippetsWithAndWithoutAWorkingDirectory() throws Exception {
        // Under the session policy, calls that pass the request work in that session's own
        // directory, so later calls with the request see what earlier ones assigned, while calls
        // without a request do not.
        m_ctx.params.put("splus-CWD-policy", "session");
        start(6311, 6311);

        HttpServletRequest request = request();
        final int[] anRuns = {0};
        // The first run kills its own session, and the test expects runSnippet to run it again on
        // a working connection, which gives two runs.
        m_mgr.runSnippet(conn -> {
            if (anRuns[0]++ == 0)
                conn.eval("tools::pskill(Sys.getpid())", false, false, false, false, false);
            conn.eval("made <- 'in the session'", false, false, true, false, false);
        }, request);
        assertEquals(2, anRuns[0]);
        for (int i = 0; i < 2; i++)
            assertArrayEquals(new String[] {"in the session"},
                    m_mgr.eval("made", request, false, true, true, false, false).getStringData());
        assertArrayEquals(new boolean[] {false},
                (boolean[]) m_mgr.eval("exists('made')", false, true, true, false, false).getData());
        final boolean[] abFound = new boolean[1];
        m_mgr.runSnippet(conn -> abFound[0] = ((boolean[]) conn.eval("exists('made')", false,
                true, true, false, false).getData())[0]);
        assertFalse(abFound[0]);

        // two requests of the session at once: each connection gets its own search list back
        SpConnection first = m_mgr.checkOutConnection(request);
        // The second check-out for the same session comes while the first connection is still out,
        // so one session holds two connections.
        Thread.sleep(5);
        SpConnection second = m_mgr.checkOutConnection(request);
        m_mgr.checkInConnection(first);
        m_mgr.checkInConnection(second);
        // After check-in, plain check-outs of both connections must not find made, which shows
        // that each connection got its own search list back.
        first = m_mgr.checkOutConnection();
        second = m_mgr.checkOutConnection();
        for (SpConnection conn : new SpConnection[] {first, second})
            assertArrayEquals(new boolean[] {false},
                    (boolean[]) conn.eval("exists('made')", false, true, true, false, false).getData());
        m_mgr.checkInConnection(first);
        m_mgr.checkInConnection(second);
    }

    @Test
    public void inspectorFixesInactiveAndTakesBackHung() throws Exception {
        // 43200 minutes is 30 days, the hang time that the 31-day check-out below exceeds.
        m_ctx.params.put("splus-hang-time-minutes", "43200");
        start(6311, 6312);
        assertEquals("c1:Available c2:Inactive", info());
        startServer(6312);
        // Inspection reconnects c2 now that its server is up.
        m_mgr.inspectConnections();
        assertEquals("c1:Available c2:Available", info());

        SpConnection conn = m_mgr.checkOutConnection();
        long nPid = pid(conn);
        // A recent check-out is left alone by inspection.
        m_mgr.inspectConnections();
        assertEquals("c2:Available c1:In use", info());
        // out for 31 days, past the 30 days set
        ((PooledConnection) conn).m_dateCheckOut = new Date(System.currentTimeMillis() - 31 * 86400000L);
        // With the check-out backdated, inspection takes c1 back as hung; it returns as Available
        // with a new session, so the pid differs.
        m_mgr.inspectConnections();
        assertEquals("c2:Available c1:Available", info());
        assertNotEquals(nPid, pid(conn));
    }

    @Test
    public void inspectorReopeningAnEmptyPoolSendsMail() throws Exception {
        // The only connection points at 6312 with nothing listening, so the pool starts empty and
        // no mail is sent; once inspection restores it, an "Application restored" mail goes to the
        // address set in start.
        start(6312);
        assertNull(s_sink.next(0));
        startServer(6312);
        m_mgr.inspectConnections();
        String strMail = s_sink.next(10);
        assertTrue(strMail, strMail.contains("To: ops@localhost\nSubject: Application restored"));
    }

    @Test
    public void reconnectsOnScheduleAndAfterTheHitCount() throws Exception {
        // With a maximum hit count of 2, the first two check-outs share a session and the third
        // gets a new one.
        m_ctx.params.put("splus-max-hit-count", "2");
        start(6311);

        SpConnection conn = m_mgr.checkOutConnection();
        long nPid = pid(conn);
        m_mgr.checkInConnection(conn);
        conn = m_mgr.checkOutConnection();
        assertEquals(nPid, pid(conn));
        m_mgr.checkInConnection(conn);
        conn = m_mgr.checkOutConnection();
        // Compares against the old pid and stores the new one in the same call, ready for the next
        // comparison.
        assertNotEquals(nPid, nPid = pid(conn));
        m_mgr.checkInConnection(conn);

        // Reconnecting all active connections gives the idle connection a new session at once.
        m_mgr.reconnectAllActiveConnections();
        conn = m_mgr.checkOutConnection();
        assertNotEquals(nPid, nPid = pid(conn));
        // a connection in use is reconnected when it comes back
        m_mgr.reconnectAllActiveConnections();
        m_mgr.checkInConnection(conn);
        conn = m_mgr.checkOutConnection();
        assertNotEquals(nPid, pid(conn));
        m_mgr.checkInConnection(conn);
    }

    @Test
    public void deadSessionIsReconnectedOrSetInactiveWithMail() throws Exception {
        start(6311, 6312);
        startServer(6312);
        m_mgr.inspectConnections();
        SpConnection first = m_mgr.checkOutConnection();
        SpConnection second = m_mgr.checkOutConnection();
        long nPid = pid(first);
        // second kills first's session process through S, so the next eval on first throws
        // RemoteException.
        second.eval("tools::pskill(" + nPid + ")", false, false, false, false, false);
        try {
            pid(first);
            fail("the session's process is gone");
        } catch (RemoteException e) {
        }
        // Checking in the broken connection leads to a reconnect, which waitFor awaits until c1 is
        // Available again with a new pid.
        m_mgr.checkInConnection(first);
        assertTrue(waitFor(() -> info().equals("c1:Available c2:In use")));
        first = m_mgr.checkOutConnection();
        assertNotEquals(nPid, pid(first));

        // With the server on 6312 gone, second cannot reconnect at check-in, so c2 turns inactive
        // and a warning mail names it and counts the remaining connections.
        stopServer(6312);
        try {
            pid(second);
            fail("the server is gone");
        } catch (RemoteException e) {
        }
        m_mgr.checkInConnection(second);
        String strMail = s_sink.next(10);
        assertTrue(strMail, strMail.contains("Subject: warning:  S-PLUS connection down"));
        assertTrue(strMail, strMail.contains("S-PLUS connection \"c2\" no longer works."));
        assertTrue(strMail, strMail.contains("One active connection remains."));
        assertEquals("c1:In use c2:Inactive", info());
        m_mgr.checkInConnection(first);
    }
}
