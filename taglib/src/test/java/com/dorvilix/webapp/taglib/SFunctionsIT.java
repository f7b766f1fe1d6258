/*
 * Requests test JSP pages of the running web app through WebAppIT's helpers and checks what the S
 * tags wrote. Results are read from a page's bracketed text, from files on the local disk, or by
 * evaluating S on the server through result.jsp. Session tests keep a cookie in a one-element
 * array that fetch updates between requests.
 */
package com.dorvilix.webapp.taglib;

import static com.dorvilix.webapp.taglib.WebAppIT.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The tags and working-directory policies that rest on the stand-in's S functions. */
public class SFunctionsIT {

    @Test
    public void imgDrawsJpegAndPng() throws Exception {
        // The pattern captures each img tag's src and its remaining attributes; the two find calls
        // expect a jpeg image before a png one.
        Matcher img = Pattern.compile("<img src=\"([^\"]+)\"([^>]*)>").matcher(page("/img.jsp"));
        assertTrue(img.find());
        assertTrue(img.group(1), img.group(1).matches("/splus/sp_\\w+\\.jpeg"));
        assertTrue(img.group(2), img.group(2).contains("width=\"300\"")
                && img.group(2).contains("alt=\"line\""));
        // fetch reads the body as ISO-8859-1, one char per byte, so an image's leading bytes can
        // be compared as a string.
        assertTrue(fetch(img.group(1))[2].startsWith("\u00ff\u00d8\u00ff"));
        assertTrue(img.find());
        assertTrue(img.group(1), img.group(1).matches("/splus/sp_\\w+\\.png"));
        assertTrue(fetch(img.group(1))[2].startsWith("\u0089PNG"));
    }

    @Test
    public void imgStaticFileIsDrawnOnce() throws Exception {
        // The test reads the printed graphs folder directly, so it must share a disk with the
        // server.
        File file = new File(fetch("/graphsPath.jsp")[2].trim(), "static.jpeg");
        file.delete();
        assertEquals("<img src=\"/splus/static.jpeg\">", page("/imgStatic.jsp"));
        assertTrue(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1")
                .startsWith("\u00ff\u00d8\u00ff"));
        // With the image replaced by text, a second request must leave the file untouched and
        // still write the same tag.
        Files.write(file.toPath(), "not drawn".getBytes());
        assertEquals("<img src=\"/splus/static.jpeg\">", page("/imgStatic.jsp"));
        assertEquals("not drawn", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void graphletWritesAppletAndSpjFile() throws Exception {
        String strApplet = page("/graphlet.jsp");
        assertTrue(strApplet, strApplet.startsWith("<applet code=\"spjgraph.class\" archive="
                + "\"spjgraph.jar\"\n    codebase=\"/splus/\" width=\"400\" height=\"300\"\n"
                + "     name=\"sales\">"));
        assertTrue(strApplet, strApplet.contains("<param name=\"title\" value=\"Sales\" >"));
        assertTrue(strApplet, strApplet.contains("<param name=\"color\" value=\"blue\" >"));
        // The spj file's name is taken from a param value, and the file is then fetched from the
        // graphs folder.
        Matcher file = Pattern.compile("value=\"(sp_\\w+\\.spj)\"").matcher(strApplet);
        assertTrue(file.find());
        assertTrue(fetch("/splus/" + file.group(1))[2].contains("<svg"));
    }

    @Test
    public void fileTagPutsAndGets() throws Exception {
        File dir = Files.createTempDirectory("filetag").toFile();
        File local = new File(dir, "copied.txt");
        Files.write(local.toPath(), "put text\n".getBytes());
        String strDir = URLEncoder.encode(dir.getPath(), "UTF-8");
        page("/fileCopy.jsp?command=put&dir=" + strDir);
        assertEquals("put text", result("readLines('copied.txt')"));
        // With the local copy gone, only get can restore it; the server's copy is then expected to
        // be removed.
        local.delete();
        page("/fileCopy.jsp?command=get&dir=" + strDir);
        assertEquals("put text\n", new String(Files.readAllBytes(local.toPath())));
        assertEquals("false", result("file.exists('copied.txt')"));
    }

    @Test
    public void connectAttachesADatabaseForItsBody() throws Exception {
        assertEquals("false", page("/makeDb.jsp"));
        String[] attached = page("/attachDb.jsp").trim().split(" ");
        assertEquals("99", attached[0]);
        // the connection that attached the database has detached it again
        String strAfter = "";
        // result may reach any pooled connection, so it retries up to four times until attachDb's
        // process answers; e.g. with attached[1] 4321, "FALSE 4321" ends with " 4321" and ends the
        // loop.
        for (int i = 0; i < 4 && !strAfter.endsWith(" " + attached[1]); i++)
            strAfter = result("paste('testdb' %in% search(), Sys.getpid())");
        assertEquals("FALSE " + attached[1], strAfter);
    }

    @Test
    public void sessionPolicyKeepsObjectsPerSession() throws Exception {
        String[] session = new String[1];
        String[] other = new String[1];
        String[] first = page("/session/session.jsp?v=alpha", session).split(" ");
        assertEquals("alpha", first[0]);
        assertEquals("session-cwd/d1", first[2]);
        Set<String> pids = new HashSet<String>();
        for (int i = 0; i < 3; i++) {
            String[] next = page("/session/session.jsp", session).split(" ");
            assertEquals("alpha", next[0]);
            pids.add(next[1]);
        }
        // Three requests spread over exactly two R processes must all see alpha, so the value
        // outlives a change of process.
        assertEquals(2, pids.size());
        assertEquals("none", page("/session/session.jsp", other).split(" ")[0]);

        assertEquals("true", result("dir.exists('" + first[2] + "')"));
        fetch("/session/session.jsp?end=1", session);
        assertEquals("false", result("dir.exists('" + first[2] + "')"));
    }

    @Test
    public void policyByClassNameOrFallback() throws Exception {
        // The output ends with the working folder and the CWD manager class chosen for the page's
        // path; an unknown path falls back.
        assertTrue(page("/byclass/session.jsp").endsWith(
                " byclass-cwd/d1 com.dorvilix.webapp.spcon.SessionCWDManager"));
        assertTrue(page("/unknown/session.jsp").endsWith(
                " null com.dorvilix.webapp.spcon.NullCWDManager"));
    }
}
