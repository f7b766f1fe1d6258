/*
 * Checks that GraphsManager keeps its graphs folder under the context root. A scheduled purge two
 * seconds out removes old sp_ files, and shutDown removes newer ones while spjgraph.jar stays.
 */
package com.dorvilix.webapp;

import static com.dorvilix.webapp.StandIn.waitFor;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;

import org.junit.Test;

/** GraphsManager's graphs folder and its purge, on a ServletContext of the tests' own. */
public class GraphsManagerTest {

    @Test
    public void purgeDeletesOldGraphsOnScheduleAndAllOnShutDown() throws Exception {
        TestContext ctx = new TestContext(Files.createTempDirectory("graphs").toFile());
        ctx.params.put("graphs-delete-age-minutes", "60");
        // The time is formatted in the default locale's medium time style, so the manager is
        // expected to parse that same format.
        ctx.params.put("graphs-delete-start-time", DateFormat.getTimeInstance(DateFormat.MEDIUM)
                .format(new Date(System.currentTimeMillis() + 2000)));
        GraphsManager mgr = GraphsManager.getManager(ctx.context());
        assertEquals(new File(ctx.root, "splus").getPath(), mgr.getGraphsPath());

        File old = new File(mgr.getGraphsPath(), "sp_old.jpeg");
        File fresh = new File(mgr.getGraphsPath(), "sp_new.png");
        File jar = new File(mgr.getGraphsPath(), "spjgraph.jar");
        // Two hours is older than the 60-minute age, so both old and jar qualify by age.
        long lTwoHoursAgo = System.currentTimeMillis() - 2 * 3600 * 1000;
        for (File file : new File[] {old, fresh, jar})
            assertTrue(file.createNewFile());
        old.setLastModified(lTwoHoursAgo);
        jar.setLastModified(lTwoHoursAgo);

        assertTrue(waitFor(() -> !old.exists()));
        assertTrue(fresh.exists());
        mgr.shutDown();
        assertFalse(fresh.exists());
        // The jar, though old enough to purge, is still expected to survive both the scheduled
        // purge and shutDown.
        assertTrue(jar.exists());
    }
}
