/*
 * Drives SpBatchManager end to end. Each test writes SplusBatch.xml with connections to local
 * ports, gets a manager for a fresh TestContext, submits S code as jobs, and reads the result
 * mails from an SMTP sink opened once for the class. Because the sink is shared, start drains any
 * mail left by earlier tests, and the manager is shut down after each test. waitForJobs polls
 * getJobInfo until the running and waiting counts settle, which orders the steps of the cancel,
 * interrupt and removal tests.
 */
package com.dorvilix.webapp.spcon;

import static com.dorvilix.webapp.StandIn.*;
import static org.junit.Assert.*;

import com.dorvilix.webapp.SmtpSink;
import com.dorvilix.webapp.TestContext;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** SpBatchManager against the stand-in server, with mail received by the tests' SMTP sink. */
public class SpBatchManagerTest {

    static SmtpSink s_sink;
    /**
     * Every request method throws, so if submitJob calls any of them the test fails with that
     * method's name.
     */
    static final HttpServletRequest REQUEST = (HttpServletRequest) Proxy.newProxyInstance(
            SpBatchManagerTest.class.getClassLoader(), new Class[] {HttpServletRequest.class},
            (proxy, method, args) -> {
                throw new UnsupportedOperationException(method.getName());
            });

    protected SpBatchManager m_mgr;
    protected File m_cwd;

    @BeforeClass
    public static void openSink() throws Exception {
        s_sink = new SmtpSink();
    }

    @AfterClass
    public static void closeSink() throws Exception {
        s_sink.close();
    }

    /**
     * Each port becomes one connection named c1, c2 and so on; giving 6311 twice makes two
     * connections to the same server. Jobs work under m_cwd, and named working directories go
     * below its jobs folder.
     */
    void start(int... anPorts) throws Exception {
        TestContext ctx = new TestContext(Files.createTempDirectory("batch").toFile());
        m_cwd = new File(ctx.root, "cwd");
        ctx.params.put("splus-CWD-parent-dir", "jobs");
        connections(ctx, "SplusBatch.xml", m_cwd, anPorts);
        m_mgr = SpBatchManager.getManager(ctx.context());
        // Drains mail queued by earlier tests so that mail() sees only this test's messages.
        while (s_sink.next(0) != null)
            ;
    }

    @After
    public void shutDown() {
        m_mgr.shutDown();
    }

    void submit(String strCode, String strUser, String strWorkingDir) {
        assertTrue(m_mgr.submitJob(REQUEST, strCode, "job of " + strUser, strUser,
                strUser + "@localhost", strWorkingDir, "Body text.", null));
    }

    /**
     * Takes the next message from the sink and fails with "no mail" when none arrives in time.
     */
    static String mail() throws Exception {
        String strMail = s_sink.next(20);
        assertNotNull("no mail", strMail);
        return strMail;
    }

    /**
     * The whole mail is the assertion message, so a failure shows what actually arrived.
     */
    static void assertMail(String strMail, String... astrParts) {
        for (String strPart : astrParts)
            assertTrue(strMail, strMail.contains(strPart));
    }

    @Test
    public void jobMailsItsValueOrError() throws Exception {
        start(6311, 6311);
        submit("paste('mean', mean(c(2, 4)))", "ann", null);
        // The value of paste is mailed as the output line "mean 3", followed by the job's
        // description, its submitter and the body text.
        assertMail(mail(), "To: ann@localhost", "Subject: job \"job of ann\" completed",
                "mean 3\n", "Description:   job of ann", "Submitted by:  ann", "Body text.");
        // An assignment gives no printable value, so the mail reports only that the job completed
        // successfully.
        submit("x <- 1", "ann", null);
        assertMail(mail(), "completed", "Your job completed successfully.");
        submit("stop('broken')", "ann", null);
        assertMail(mail(), "Subject: job \"job of ann\" ERROR", "S-PLUS error:  broken");
    }

    @Test
    public void workingDirectoryKeepsWhatJobsAssign() throws Exception {
        start(6311, 6311);
        // Both jobs name the working directory proj, so the second job finds kept, which the first
        // assigned; a job with no working directory does not find it.
        submit("kept <- 41; 'stored'", "ann", "proj");
        assertMail(mail(), "stored");
        submit("as.character(kept + 1)", "ann", "proj");
        assertMail(mail(), "42\n");
        assertTrue(new File(m_cwd, "jobs/proj").isDirectory());
        submit("as.character(exists('kept'))", "ann", null);
        assertMail(mail(), "FALSE\n");
    }

    /** Waits until so many jobs run and so many wait for a connection (listed after them). */
    Map waitForJobs(int nRunning, int nWaiting) throws Exception {
        assertTrue(waitFor(() -> {
            String[] astrConn = (String[]) m_mgr.getJobInfo(null).get("Connection");
            // Waiting jobs show "(waiting)" as their connection. With 2 running and 1 waiting, the
            // list must have length 3 and its first "(waiting)" at index 2.
            int nFirstWaiting = Arrays.asList(astrConn).indexOf("(waiting)");
            return astrConn.length == nRunning + nWaiting
                    && (nWaiting == 0 ? nFirstWaiting < 0 : nFirstWaiting == nRunning);
        }));
        // A short pause after the counts settle, before the table is read again and returned.
        Thread.sleep(200);
        return m_mgr.getJobInfo(null);
    }

    @Test
    public void jobsListedCanceledAndInterrupted() throws Exception {
        start(6311, 6311);
        submit("Sys.sleep(30); 'slept'", "ann", null);
        waitForJobs(1, 0);
        submit("Sys.sleep(30); 'slept'", "bob", null);
        waitForJobs(2, 0);
        submit("'third'", "ann", null);
        // IDs follow the listed order: the two running jobs first, then the waiting job at index
        // 2.
        int[] anID = (int[]) waitForJobs(2, 1).get("ID");
        assertArrayEquals(new String[] {"bob"}, (String[]) m_mgr.getJobInfo("bob").get("User"));
        assertEquals(2, ((int[]) m_mgr.getJobInfo("ann").get("ID")).length);

        // Cancelling the waiting job mails an error saying no sessions are available. Interrupting
        // ann's running job mails an interrupted error, and cancelling bob's mails a cancellation,
        // after which no jobs remain.
        m_mgr.cancelJob(anID[2]);
        assertMail(mail(), "ERROR", "No S-PLUS sessions available.");
        m_mgr.interruptJob(anID[0]);
        assertMail(mail(), "Subject: job \"job of ann\" ERROR", "interrupted");
        m_mgr.cancelJob(anID[1]);
        assertMail(mail(), "Subject: job \"job of bob\" was canceled", "Your job was canceled.");
        assertEquals(0, ((int[]) m_mgr.getJobInfo(null).get("ID")).length);
    }

    @Test
    public void connectionsListedRemovedAndFixed() throws Exception {
        // c3 points at 6312, where nothing listens yet, so it starts inactive with a connect
        // error.
        start(6311, 6311, 6312);
        Map active = m_mgr.getActiveConnectionInfo();
        assertArrayEquals(new String[] {"c1", "c2"}, (String[]) active.get("Name"));
        assertArrayEquals(new String[] {"Available", "Available"}, (String[]) active.get("Status"));
        Map inactive = m_mgr.getInactiveConnectionInfo();
        assertArrayEquals(new String[] {"c3"}, (String[]) inactive.get("Name"));
        assertTrue(((String[]) inactive.get("Last Error"))[0].contains("connect error"));
        int nFix = ((int[]) inactive.get("ID"))[0];

        // Fixing fails while nothing listens and succeeds once a server runs on 6312; the finally
        // block stops that server even if the assertion fails.
        assertFalse(m_mgr.fixConnection(nFix));
        startServer(6312);
        try {
            assertTrue(m_mgr.fixConnection(nFix));
        } finally {
            stopServer(6312);
        }
        assertEquals(3, ((int[]) m_mgr.getActiveConnectionInfo().get("ID")).length);

        int nIdle = ((int[]) active.get("ID"))[0];
        // An idle connection is removed at once, leaving c2 and c3.
        assertEquals(SpBatchManager.CONNECTION_REMOVED_NOW, m_mgr.removeConnection(nIdle));
        assertArrayEquals(new String[] {"c2", "c3"},
                (String[]) m_mgr.getActiveConnectionInfo().get("Name"));

        submit("Sys.sleep(1); 'done'", "ann", null);
        waitForJobs(1, 0);
        String strBusy = ((String[]) m_mgr.getJobInfo(null).get("Connection"))[0];
        int nBusy = ((int[]) active.get("ID"))[strBusy.equals("c2") ? 1 : 0];
        // A connection that is running a job is only flagged. It goes once the job's mail has
        // come, leaving one active connection, and removing it a second time finds nothing.
        assertEquals(SpBatchManager.CONNECTION_FLAGGED_FOR_REMOVAL, m_mgr.removeConnection(nBusy));
        assertMail(mail(), "done");
        assertTrue(waitFor(() -> ((int[]) m_mgr.getActiveConnectionInfo().get("ID")).length == 1));
        assertEquals(SpBatchManager.CONNECTION_NOT_FOUND, m_mgr.removeConnection(nBusy));
    }

    @Test
    public void maintenanceEvalRunsAsAJob() throws Exception {
        start(6311);
        // eval returns null here, and the code runs as a job in m_cwd, so the test waits for the
        // file that job writes.
        assertNull(m_mgr.eval("writeLines('done', 'maintenance.txt')", false, false, false,
                false, false));
        assertTrue(waitFor(() -> new File(m_cwd, "maintenance.txt").exists()));
    }

    @Test
    public void shutDownEndsAJobWaitingForAConnection() throws Exception {
        start(6311);
        // With one connection, bob's job waits behind ann's. shutDown lets ann's job finish but
        // ends bob's with an error, and the two mails are joined because their order is not fixed.
        submit("Sys.sleep(2); 'first'", "ann", null);
        waitForJobs(1, 0);
        submit("'second'", "bob", null);
        waitForJobs(1, 1);
        m_mgr.shutDown();
        String strMail = mail() + mail();
        assertMail(strMail, "job of bob\" ERROR", "No S-PLUS sessions available.",
                "job of ann\" completed", "first");
        assertEquals(0, ((int[]) m_mgr.getActiveConnectionInfo().get("ID")).length);
        assertEquals(0, ((int[]) m_mgr.getJobInfo(null).get("ID")).length);
    }
}
