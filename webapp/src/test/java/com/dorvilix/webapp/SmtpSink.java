package com.dorvilix.webapp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The tests' SMTP sink on localhost port 25, where the JDK's mailto: handler sends mail when the
 * mail.host system property is unset: it takes every message and keeps its text.
 */
public class SmtpSink extends Thread {

    protected final ServerSocket m_server;
    protected final BlockingQueue<String> m_messages = new LinkedBlockingQueue<String>();

    public SmtpSink() throws IOException {
        m_server = new ServerSocket(25, 10, InetAddress.getLoopbackAddress());
        setDaemon(true);
        start();
    }

    /** The next message (headers and body), or null when none comes within the seconds given. */
    public String next(int nSeconds) throws InterruptedException {
        return m_messages.poll(nSeconds, TimeUnit.SECONDS);
    }

    public void close() throws IOException {
        m_server.close();
    }

    /** Takes connections; each has a thread, since the mailto: handler leaves one open. */
    public void run() {
        while (!m_server.isClosed()) {
            try {
                final Socket socket = m_server.accept();
                new Thread(() -> serve(socket)).start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    protected void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            out.print("220 localhost\r\n");
            out.flush();
            StringBuilder message = null;
            for (String strLine; (strLine = in.readLine()) != null; ) {
                if (message != null) {
                    if (!strLine.equals(".")) {
                        message.append(strLine).append('\n');
                        continue;
                    }
                    m_messages.add(message.toString());
                    message = null;
                    out.print("250 OK\r\n");
                } else if (strLine.toUpperCase().startsWith("DATA")) {
                    message = new StringBuilder();
                    out.print("354 Go ahead\r\n");
                } else if (strLine.toUpperCase().startsWith("QUIT")) {
                    out.print("221 Bye\r\n");
                    out.flush();
                    break;
                } else {
                    out.print("250 OK\r\n");
                }
                out.flush();
            }
        } catch (IOException e) {
            // a client that went away
        }
    }
}
