/*
 * Exercises a single PooledConnection against the server on localhost port 6311, outside any pool.
 * Before each test a fresh connection connects with its own temporary working directory, and after
 * it the connection disconnects. The tests cover how eval maps S values to Java arrays, the parse
 * test for incomplete input, connect failure and file transfer both ways. They also cover
 * interrupting a running evaluation and recovery through onCheckIn and resolveIssues after the
 * session's process dies.
 */
package com.dorvilix.webapp.spcon;

import static org.junit.Assert.*;

import com.dorvilix.splus.SplusDataResult;

import java.io.File;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** SpConnection and PooledConnection against the stand-in server on localhost port 6311. */
public class SpConnectionTest {

    protected PooledConnection m_conn;

    /**
     * Builds an unconnected connection; callers set a working directory if needed and then call
     * connect.
     */
    static PooledConnection connection(String strPort) {
        PooledConnection conn = new PooledConnection("test");
        conn.setHost("localhost");
        conn.setUsername("user");
        conn.setPassword("password");
        conn.setRMIPort(strPort);
        return conn;
    }

    @Before
    public void connect() throws Exception {
        m_conn = connection("6311");
        m_conn.setWorkingDirectory(Files.createTempDirectory("spcon").toString());
        // The last error is the assertion message, so a failed connect explains itself.
        assertTrue(m_conn.getLastError(), m_conn.connect());
    }

    @After
    public void disconnect() {
        m_conn.disconnect();
    }

    static SplusDataResult eval(SpConnection conn, String strExpr) throws RemoteException {
        return conn.eval(strExpr, true, true, true, false, false);
    }

    @Test
    public void evalGivesOutputDataAndErrors() throws Exception {
        SplusDataResult res = eval(m_conn, "x <- c(1.5, 2); print('twice'); x * 2");
        assertEquals("[1] \"twice\"\n[1] 3 4\n", res.getOutput());
        // Doubles, integers, logicals, strings and raw bytes come back as double[], long[],
        // boolean[], String[] and byte[]; a list gives null data, and an assignment prints
        // nothing.
        assertArrayEquals(new double[] {3, 4}, (double[]) res.getData(), 0);
        assertFalse(res.hasError());
        // what one evaluation assigns is found by the next
        assertArrayEquals(new long[] {2, 3}, (long[]) eval(m_conn, "length(x) + 0:1").getData());
        assertArrayEquals(new boolean[] {false, true},
                (boolean[]) eval(m_conn, "x > 1.7").getData());
        assertArrayEquals(new String[] {"a", "b"}, eval(m_conn, "c('a', 'b')").getStringData());
        assertArrayEquals(new byte[] {1, (byte) 255},
                (byte[]) eval(m_conn, "as.raw(c(1, 255))").getData());
        assertNull(eval(m_conn, "list(1)").getData());
        assertEquals("", eval(m_conn, "y <- 1").getOutput());
        assertEquals(m_conn.getWorkingDirectory(), eval(m_conn, "getwd()").getStringData()[0]);

        // An S error is reported in the result instead of being thrown, so the last eval still
        // counts as having worked.
        res = eval(m_conn, "stop('no such thing')");
        assertTrue(res.hasError());
        assertTrue(res.getError(), res.getError().contains("no such thing"));
        assertTrue(m_conn.getLastEvalWorked());
    }

    @Test
    public void incompleteExpression() throws Exception {
        // The unclosed quote makes the parse test return its own message.
        SplusDataResult res = eval(m_conn, "paste('abc");
        assertTrue(res.getError().startsWith("Incomplete expression."));
        // the pool turns the parse test off: S's own error comes back
        m_conn.setDoParseTest(false);
        res = eval(m_conn, "paste('abc");
        assertTrue(res.hasError());
        assertFalse(res.getError().startsWith("Incomplete expression."));
    }

    @Test
    public void portWhereNothingListens() {
        // Nothing listens on 6399, so connect returns false with a connect error, and eval without
        // a session throws RemoteException and marks the last eval as failed.
        PooledConnection conn = connection("6399");
        assertFalse(conn.connect());
        assertTrue(conn.getLastError(), conn.getLastError().contains("connect error"));
        try {
            eval(conn, "1");
            fail("no session");
        } catch (RemoteException e) {
            assertFalse(conn.getLastEvalWorked());
        }
    }

    @Test
    public void filesMoveBothWays() throws Exception {
        // 150000 random bytes from a fixed seed, so any failure repeats with the same data.
        byte[] aBytes = new byte[150000];
        new Random(7).nextBytes(aBytes);
        File local = File.createTempFile("put", ".bin");
        File back = File.createTempFile("get", ".bin");
        Files.write(local.toPath(), aBytes);

        m_conn.putLocalFile(local.getPath(), "moved.bin");
        assertArrayEquals(new double[] {aBytes.length},
                (double[]) eval(m_conn, "file.info('moved.bin')$size").getData(), 0);
        // With false the remote file stays; with true it is removed after copying, so the third
        // get fails.
        m_conn.getRemoteFile("moved.bin", back.getPath(), false);
        assertArrayEquals(aBytes, Files.readAllBytes(back.toPath()));
        assertTrue(((boolean[]) eval(m_conn, "file.exists('moved.bin')").getData())[0]);
        m_conn.getRemoteFile("moved.bin", back.getPath(), true);
        assertArrayEquals(aBytes, Files.readAllBytes(back.toPath()));
        assertFalse(((boolean[]) eval(m_conn, "file.exists('moved.bin')").getData())[0]);

        try {
            m_conn.getRemoteFile("moved.bin", back.getPath(), false);
            fail("the file is gone");
        } catch (RemoteException e) {
            assertFalse(m_conn.getLastEvalWorked());
        }
    }

    @Test
    public void interruptEndsLongEvaluation() throws Exception {
        final SplusDataResult[] res = new SplusDataResult[1];
        // The endless loop runs on its own thread. The interrupt from the test thread must end it
        // within the join's ten seconds with an "interrupted" error, and the session must still
        // evaluate afterwards.
        Thread thread = new Thread() {
            public void run() {
                try {
                    res[0] = eval(m_conn, "repeat {}");
                } catch (RemoteException e) {
                }
            }
        };
        thread.start();
        Thread.sleep(1000);
        m_conn.interrupt();
        thread.join(10000);
        assertFalse(thread.isAlive());
        assertTrue(res[0].getError().contains("interrupted"));
        assertArrayEquals(new double[] {2}, (double[]) eval(m_conn, "1 + 1").getData(), 0);
    }

    @Test
    public void serverProcessGoneIsReported() throws Exception {
        long nPid = ((long[]) eval(m_conn, "Sys.getpid()").getData())[0];
        // A second connection kills the first one's session process by its pid.
        PooledConnection killer = connection("6311");
        assertTrue(killer.connect());
        eval(killer, "tools::pskill(" + nPid + ")");
        killer.disconnect();
        Thread.sleep(500);

        try {
            eval(m_conn, "1");
            fail("the session's process is gone");
        } catch (RemoteException e) {
        }
        // After the failed eval, the connection has dropped its session.
        assertNull(m_conn.m_session);
        // at check-in the pool sees the connection down, and its repair reconnects it
        m_conn.onCheckIn();
        assertTrue(m_conn.hasIssues());
        m_conn.resolveIssues();
        assertEquals(ObjPool.AVAILABLE, m_conn.getStatus());
        assertArrayEquals(new double[] {2}, (double[]) eval(m_conn, "1 + 1").getData(), 0);
    }
}
