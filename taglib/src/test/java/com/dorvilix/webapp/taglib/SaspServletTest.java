/*
 * Starts SaspServlet on a TestContext whose WEB-INF holds the web app's connection and batch
 * files. It then checks which managers init stores as context attributes and what destroy
 * releases. Without the start parameter, init stores nothing.
 */
package com.dorvilix.webapp.taglib;

import static org.junit.Assert.*;

import com.dorvilix.webapp.GraphsManager;
import com.dorvilix.webapp.TestContext;
import com.dorvilix.webapp.spcon.SpBatchManager;
import com.dorvilix.webapp.spcon.SpConnectionManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** SaspServlet starting and stopping the managers, with the web app's connections file. */
public class SaspServletTest {

    /**
     * The XML files are copied from a path relative to the working directory, so the test must run
     * from the module folder.
     */
    static TestContext context() throws Exception {
        TestContext ctx = new TestContext(Files.createTempDirectory("webapp").toFile());
        new File(ctx.root, "WEB-INF").mkdir();
        for (String strFile : new String[] {"SplusConnections.xml", "SplusBatch.xml"})
            Files.copy(Paths.get("src/main/webapp/WEB-INF", strFile),
                    new File(ctx.root, "WEB-INF/" + strFile).toPath());
        return ctx;
    }

    @Test
    public void managersStartWithTheContextAndStopWithIt() throws Exception {
        TestContext ctx = context();
        ctx.params.put("splus-start-managers", "true");
        SaspServlet servlet = new SaspServlet();
        servlet.init(ctx.config());

        SpConnectionManager mgr = (SpConnectionManager) ctx.attributes.get("SplusManager");
        // Two active connections are expected, as set up by the copied SplusConnections.xml.
        assertEquals(2, mgr.getConnectionInfo().getActiveConnectionCount());
        assertNotNull(ctx.attributes.get("CWDManager"));
        GraphsManager graphs = (GraphsManager) ctx.attributes.get("GraphsManager");
        // A graph file made here shows whether destroy clears the graphs folder.
        File graph = new File(graphs.getGraphsPath(), "sp_1.jpeg");
        assertTrue(graph.createNewFile());
        // the batch manager starts with the first batch job
        SpBatchManager batch = SpBatchManager.getManager(ctx.context());
        // The ID entry is an int[] of the batch manager's active connection ids.
        assertEquals(2, ((int[]) batch.getActiveConnectionInfo().get("ID")).length);

        servlet.destroy();
        // After destroy, no connection is left or can be checked out, and the batch connections
        // are gone.
        assertEquals(0, mgr.getConnectionInfo().getTotalConnectionCount());
        assertNull(mgr.checkOutConnection());
        assertFalse(graph.exists());
        assertEquals(0, ((int[]) batch.getActiveConnectionInfo().get("ID")).length);
    }

    @Test
    public void managersWaitWithoutTheParameter() throws Exception {
        TestContext ctx = context();
        SaspServlet servlet = new SaspServlet();
        servlet.init(ctx.config());
        assertTrue(ctx.attributes.isEmpty());
        servlet.destroy();
    }
}
