package com.dorvilix.webapp;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** The tests' use of the stand-in server: a second server of their own, connection files, waits. */
public class StandIn {

    /** Starts a stand-in server on the port given (stubs/start-server.sh). */
    public static void startServer(int nPort) throws Exception {
        new ProcessBuilder("../stubs/start-server.sh", String.valueOf(nPort))
                .redirectOutput(new File("/dev/null")).start().waitFor();
    }

    /** Ends the stand-in server on the port given, with its sessions. */
    public static void stopServer(int nPort) throws Exception {
        new ProcessBuilder("pkill", "-f", "--", "RS-port " + nPort).start().waitFor();
        Thread.sleep(300);
    }

    /** Writes WEB-INF/strFile under the context's root: connections to localhost, one a port. */
    public static void connections(TestContext ctx, String strFile, File cwd, int... anPorts)
            throws Exception {
        StringBuilder xml = new StringBuilder("<splus-connections>\n");
        for (int i = 0; i < anPorts.length; i++)
            xml.append("<connection name=\"c").append(i + 1).append("\"><host>localhost</host>")
                    .append("<username>u</username><password>p</password><rmiport>")
                    .append(anPorts[i]).append("</rmiport><cwd>").append(cwd)
                    .append("</cwd></connection>\n");
        new File(ctx.root, "WEB-INF").mkdirs();
        Files.write(new File(ctx.root, "WEB-INF/" + strFile).toPath(),
                xml.append("</splus-connections>\n").toString().getBytes());
    }

    /** Waits up to ten seconds for the condition; returns whether it came. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (condition.call())
                return true;
            Thread.sleep(100);
        }
        return false;
    }
}
