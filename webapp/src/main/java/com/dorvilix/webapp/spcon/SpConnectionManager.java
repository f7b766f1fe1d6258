package com.dorvilix.webapp.spcon;

import com.dorvilix.splus.SplusDataResult;
import com.dorvilix.webapp.SpUtils;
import com.dorvilix.webapp.Timer;
import com.dorvilix.webapp.TimerTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
    This class manages the connections to S-PLUS servers and provides
    functions for checking connections in and out and for re-establishing
    dead connections.  Once created, the servlet application should obtain
    the S-PLUS connections that it uses by calling the 
    checkOutConnection() or checkOutConnectionSingleton() function.<p>

    The class includes other miscellaneous functions for controlling
    connections.  Functions exist to email notices about broken connections,
    fix broken connections, remove connections, and automatically maintain 
    connections by <EM>inspecting</EM> or by <EM>reconnecting</EM>.
    Reconnecting reconnects all active connections.  Inspecting tries to
    fix inactive connections and disconnects only connections that appear
    to be hung.
    
    @see CWDManager
    @see CWD
    @see SpConnectionCreator
    @see SpConnection
*/
public class SpConnectionManager implements SpConnectionCreator.ConnectionPool, 
                                           Evaluator
{
    /**
        A pool of S-PLUS connections.
    */
    protected ObjPool m_pool;
    
    /**
        The servlet context.  This also acts as flag for whether a valid 
        context is present.
    */
    protected ServletContext m_ctx;

    /**
        A single-threaded class for checking in objects. This is done to keep
        the servlet client busy as little as possible while hung threads 
        are finishing.
    */
    protected PoolCheckInThread m_thdCheckIn;
    
    /**
        For keeping track of when it's time to check up on S-PLUS 
        connections.
    */
    protected Timer m_timer;
    
    /**
        A counter for assigning a unique ID to each connection. The value 
        is kept in an <CODE>int[]</CODE> in order to accomplish convenient
        synchronization. 
    */
    protected int[] m_nConnectionIdCounter;
    
    /**
        Whether a shutdown has been started; once <CODE>TRUE</CODE>,
        further calls to {@link #shutDown() shutDown} are ignored.
    */
    protected Boolean m_bShuttingDown;
    
    /**
        Time out for how long a thread may be hung (minutes).
    */
    protected int m_nHangTimeOutMins = 300000;
    
    /** 
        Maximum connection hit count to allow.
    */
    protected int m_nMaxConnectionHitCount = 300;
    
    /**
        Key under which a <CODE>SpConnectionManager</CODE> may be located in
        the servlet context.
    */
    public static final String SPLUS_MANAGER = "SplusManager";
    
    /**
        The manager of context working directories.
    */
    protected CWDManager m_cwdMgr;
    
    /**
        The value returned by {@link #removeConnection(int) removeConnection}
        when for an ID provided that does not correspond to any connection.
    */
    public static final int CONNECTION_NOT_FOUND = 0;

    /**
        The value returned by {@link #removeConnection(int) removeConnection}
        when a connection is found and removed.
    */
    public static final int CONNECTION_REMOVED_NOW = 1;

    /**
        The value returned by {@link #removeConnection(int) removeConnection}
        when a connection is found and flagged for removed.  It is not
        possible to remove it immediately because it is checked out.
    */
    public static final int CONNECTION_FLAGGED_FOR_REMOVAL = 2;
    
    /**
        Whether email messages will be sent if S-PLUS connections stop 
        working.
    */
    protected boolean m_bEmailEnabled;
    
    /**
        The address to receive email messages.
    */
    protected String m_strEmailTo;

    /**
        The address from which to send email messages.
    */
    protected String m_strEmailFrom = "SpWebApp";


    /**
        Retrieves a new unique connection ID.
        @return A unique connection ID.
    */
    protected int getNextConnectionId()
    {
        // IDs start at 0 and rise by one per call. The lock is on the array because an int field
        // cannot be synchronized on, and the read and write of the post-increment must not
        // interleave between threads.
        int id;
        synchronized(m_nConnectionIdCounter) {
            id = m_nConnectionIdCounter[0]++;
        }
        return id;
    }
    
    
    /**
        Obtains the connection manager from the context.
    */
    public static SpConnectionManager getManager(ServletContext ctx)
    {
        SpConnectionManager mgr;
        // Locking the context makes the look-up and the store one step, so concurrent first
        // requests create only one manager. The constructor, which connects and reads the
        // connections file, runs while this lock is held.
        synchronized(ctx) {
            mgr = (SpConnectionManager)ctx.getAttribute(SPLUS_MANAGER);
            if (mgr == null) {
                mgr = new SpConnectionManager(ctx);
                ctx.setAttribute(SPLUS_MANAGER, mgr);
            }
        }
        return mgr;
    }
    
    
    /**
        Constructor sets the servlet context and creates an object pool.
        @param p_ctx The servlet context to make available to the S-PLUS
            connections.
    */
    public SpConnectionManager(ServletContext p_ctx)
    {
        // Order matters here: m_ctx must be set before the init-parameter readers run, and the ID
        // counter must exist before connect() adds connections. The check-in thread is started
        // before any connection can be checked in.
        m_bShuttingDown = Boolean.FALSE;
        m_ctx = p_ctx;
        m_pool = new ObjPool();
        
        m_thdCheckIn = new PoolCheckInThread(this);
        m_thdCheckIn.start();
        
        m_nConnectionIdCounter = new int[1];
        m_nConnectionIdCounter[0] = 0;
        
        // Both limits are read before connect(), which logs them and hands them to each connection
        // in addNewConnection.
        setHangTime();
        setMaxConnectionHitCount();
        
        // Establish connections according to configuration info in
        // the init parameters for the servlet context.
        connect();
        
        // The CWD manager is created last, so getCWD returns null for any request served while
        // connect() is still running.
        m_cwdMgr = CWDManager.getCWDManager(m_ctx, this);
    }
    
    
    /**
        Derives the hung-thread timeout parameter and assigns it to 
        <CODE>m_nHangTimeOutMins</CODE>.
    */
    protected void setHangTime()
    {
        // Get the hung-thread timeout value.
        String strHangTime = m_ctx.getInitParameter(
            "splus-hang-time-minutes");
        // A missing or unparsable value leaves the field at its current value. The number is in
        // minutes, is not range-checked, and is turned into milliseconds in addNewConnection.
        if (strHangTime != null) {
            try {
                m_nHangTimeOutMins = Integer.parseInt(strHangTime);
            } catch (NumberFormatException ex) {
                this.log("Unable to parse hang time:\n" + ex.getMessage());
            }
        }
    }
    
    
    /**
        Derives the maximum hit count and assigns it to 
        <CODE>m_nMaxConnectionHitCount</CODE>.
    */
    protected void setMaxConnectionHitCount()
    {
        // Get the time out hit count.
        String strMaxHitCount = m_ctx.getInitParameter(
            "splus-max-hit-count");
        // Same rule as the hang time: an absent or unparsable value keeps the current one, with no
        // range check.
        if (strMaxHitCount != null) {
            try {
                m_nMaxConnectionHitCount = Integer.parseInt(strMaxHitCount);
            } catch (NumberFormatException ex) {
                this.log("Unable to parse max hit count:\n" + ex.getMessage());
            }
        }
    }

    
    /**
        Reads information from the <CODE>web.xml</CODE> configuration file to 
        establish settings for the S-PLUS connections. The connection manager 
        continues to use these settings to maintain the connections as long 
        as it is instantiated.
    */
    protected void connect()
    {
        // How long the hung-thread inspector should wait between
        // runs:  once every five minutes by default.
        m_timer = new Timer();
        // Minutes, widened to long before the millisecond conversion; e.g. 5 gives 5 * 60 * 1000 =
        // 300000 ms. Zero or a negative value turns the inspector off.
        long lInspectInterval = 5;
        String strInspectInterval = m_ctx.getInitParameter(
            "splus-inspect-interval-minutes");
        if (strInspectInterval != null) {
            try {
                lInspectInterval = Integer.parseInt(strInspectInterval);
            } catch (NumberFormatException ex) {
                this.log("Unable to parse inspector interval:\n" + 
                    ex.getMessage());
            }
        }
        
        // Begin inspecting.
        if (lInspectInterval > 0) {
            log("Inspector will run every " + lInspectInterval +
                " minutes\n\tand kill hung connections checked out " + 
                    "longer than " + m_nHangTimeOutMins + " minutes.");
            // The first run comes one interval from now, then every interval after. Timer tasks
            // call synchronized manager methods, so an inspection waits for any disconnect, add or
            // remove in progress.
            m_timer.scheduleAtFixedRate(
                new InspectConnectionsTask(),
                lInspectInterval * 60 * 1000,
                lInspectInterval * 60 * 1000);
        } else {
            log("No Inspector set.");
        }
        
        // Reconnect every specified number of minutes;
        // the default is every 24 hours.
        long lReconnectInterval = 1440;
        // The default of 1440 minutes is 24 hours, a period of 86400000 ms. An unparsable value
        // keeps the default.
        String strReconnectInterval = m_ctx.getInitParameter(
            "splus-reconnect-interval-minutes");
        if (strReconnectInterval != null) {
            try {
                lReconnectInterval = Integer.parseInt(strReconnectInterval);
            } catch (NumberFormatException ex) {
                this.log("Unable to parse reconnect interval:\n" + 
                    ex.getMessage());
            }
        }

        // Reconnect at a specified time; 
        // the default is set to the interval from now.
        Date dRptStart = null;
        String strStart = m_ctx.getInitParameter(
            "splus-reconnect-start-time");
        if (strStart != null) {
            
            // try simple time unanchored to date
            final int[] afmtStyles = { 
                DateFormat.SHORT,
                DateFormat.MEDIUM,
                DateFormat.LONG,
                DateFormat.FULL };
            // Time-only formats of the default locale are tried from SHORT to FULL. The first one
            // that parses wins, and its time is moved to the next date at that time.
            for (int i = 0; i < afmtStyles.length; i++) {
                try {
                    dRptStart = DateFormat.getTimeInstance(afmtStyles[i]).
                        parse(strStart);
                    // anchor to a date
                    dRptStart = SpUtils.nextDateAtTime(dRptStart);
                    break;
                } catch (ParseException ex) {
                    // keep trying
                }
            }
            
            if (dRptStart == null) {
                this.log("Unable to parse reconnect start time \"" + 
                    strStart + "\"");
            }
        }
        // With no start time, or one that fails every format, the first reconnect is one interval
        // from now; e.g. 1440 minutes gives 24 hours later.
        if (dRptStart == null) {        
            dRptStart = new Date();
            dRptStart.setTime(
                dRptStart.getTime() + (lReconnectInterval * 60 * 1000));
        }
        log("Automatic reconnection every " + m_nMaxConnectionHitCount + 
            " hits,\n\tas well as every " + lReconnectInterval + 
            " minutes starting " + DateFormat.getDateTimeInstance().format(
            dRptStart) + ".");
        // Reconnects recur every interval from the start time. The hit-count limit logged above is
        // not part of this schedule; it is passed to each connection instead.
        m_timer.schedule(
            new ReconnectTask(), 
            dRptStart, 
            lReconnectInterval * 60 * 1000);
        
        // The manager must now load the S-PLUS connections and 
        // undertake to maintain them.
        readConnectionsFile();
    }
    
    
    /**
        Reads the connections file named in the servlet context.
    */
    public void readConnectionsFile()
    {
        // Guards a manager built without a context; without this check, getInitParameter below
        // would throw NullPointerException.
        if (m_ctx == null) {
            this.log("Call setContext before reading connections file.");
            return;
        }
        
        String strFilename = m_ctx.getInitParameter(
            "splus-connections-file");
        if (strFilename == null) {
            this.log("No connections filename provided in the web.xml file");
            // The default name, like a configured one, is resolved inside the application's
            // WEB-INF directory.
            strFilename = "SplusConnections.xml";
        }
        
        File fileConnections = new File(m_ctx.getRealPath("/WEB-INF/"),
            strFilename);
        readConnectionsFile(fileConnections);
    }
    
    
    /**
        Reads and parses an XML file describing S-PLUS connections.
        
        @param f_filename  The file from which to parse the connections.
    */
    public void readConnectionsFile(File f_filename)
    {
        // Parse the connections.
        log("Reading connections file \"" + f_filename.getName() + '"');
        // The creator receives this manager as its connection pool. The returned count is only
        // logged.
        SpConnectionCreator creator = new SpConnectionCreator(this);
        int iNumConnections = creator.parseFile(f_filename);
        log("Established " + iNumConnections + " connections");
    }
    

    /**
        Closes all server connections.
    */
    public void shutDown()
    {
        // Cannot start more than one.
        synchronized(m_bShuttingDown) {
            // The flag is set once and never cleared, so only the first caller goes on to
            // disconnect.
            if (m_bShuttingDown.booleanValue()) {
                return;
            }
            m_bShuttingDown = Boolean.TRUE;
        }
        
        disconnect();
        
        // Notify check-in thread it's finished and wait for it to finish.
        m_thdCheckIn.shutDown();
        try {
            // Waits at most one second, so the check-in thread may still be running when this
            // returns.
            m_thdCheckIn.join(1000l);
        } catch (InterruptedException e) {
            // don't care
        }

        log("Finished disconnecting S-PLUS connections");
    }

    
    /**
        Disconnects all S-PLUS connections.
    */
    protected synchronized void disconnect()
    {
        // The timer is cancelled first so that inspections and scheduled reconnects stop acting on
        // connections being torn down. connect() creates a new timer for this reason.
        m_timer.cancel();
        
        synchronized(m_pool) {
            // Take all as many connections offline as we can.
            m_pool.setClosed(true);
            LinkedList lstCheckedOut = m_pool.getCheckedOut();
            for (Iterator it = lstCheckedOut.iterator(); it.hasNext(); ) {
                PooledConnection conn = (PooledConnection)it.next();
                conn.setRemove(true);
            }
        }

        // Get rid of the idle connections.
        LinkedList lstAvailable = m_pool.getAvailable();
        // This loop ends only because removeObj takes the connection out of the live list returned
        // by getAvailable. Each connection leaves the pool before it is disconnected.
        while (lstAvailable.size() > 0) {
            PooledConnection conn = 
                (PooledConnection)lstAvailable.getFirst();
            
            // Remove it from the pool, then disconnect it.
            m_pool.removeObj(conn);
            log("Removed S-PLUS Connection \"" + 
                conn.getFriendlyName() + "\" from the pool.");
            conn.disconnect();
        }
        
        // Disconnect the offline connections.
        LinkedList lstInactive = m_pool.getInactive();
        // Inactive connections are taken straight off the list, then disconnected.
        while (lstInactive.size() > 0) {
            PooledConnection conn = 
                (PooledConnection)lstInactive.removeFirst();
            conn.disconnect();
        }
        
        // Wait for the checked-out connections; disconnect them if they
        // are not returned in time.
        boolean bFinished = m_pool.waitUntilEmpty(30000);
        // Connections still out after the first wait are disconnected under the pool lock,
        // followed by one more wait. A second failure is only logged.
        if (!bFinished) {
            synchronized(m_pool) {
                LinkedList lstCheckedOut = m_pool.getCheckedOut();
                for (Iterator it = lstCheckedOut.iterator(); it.hasNext(); ) {
                    PooledConnection conn = (PooledConnection)it.next();
                    conn.disconnect();
                }
            }
            bFinished = m_pool.waitUntilEmpty(30000);
            if (!bFinished) {
                log("Failed to disconnect one or more connections");
            }
        }
    }
    

    /**
        Retrieves a CWD object for a connection carrying out a particular 
        request.
        
        @param request The HTTP servlet request generated by the server
            for the servlet calling this function.
        @return The CWD associated with the request.
    */
    public CWD getCWD(HttpServletRequest request)
    {
        CWD cwd = null;
        // Null until the constructor has created the CWD manager.
        if (m_cwdMgr != null) {
            cwd = m_cwdMgr.getCWD(request);
        }
        return cwd;
    }


    /**
        Checks out an S-PLUS connection without specifying the S-PLUS 
        context working directory (CWD) in this servlet request.
        
        @return A live S-PLUS connection.
    */
    public SpConnection checkOutConnection()
    {
        SpConnection spConn = null;
        PooledConnection pConn = 
            (PooledConnection)m_pool.checkOutObj();
        // Null means the pool produced no connection. onCheckOut runs only for a real one.
        if (pConn != null) {
            pConn.onCheckOut();
            spConn = pConn;
        }
        return spConn;
    }
    
    
    /**
        Checks out an S-PLUS connection and validates the attached context 
        working directory (CWD) with that specified in the servlet request.
        
        @param request The servlet request associated with the CWD.
        @return A live S-PLUS connection.
    */
    public SpConnection checkOutConnection(HttpServletRequest request)
    {
        // Get the CWD for the request.
        CWD cwd = getCWD(request);

        // Each connection whose CWD cannot be set is checked back in and the next one tried, until
        // the pool returns null. The cwd passed may be null when there is no CWD manager.
        for (PooledConnection pConn = 
            (PooledConnection)checkOutConnection(); 
             pConn != null; 
             pConn = (PooledConnection)checkOutConnection()) {
            
            try {
                pConn.handleCWD(cwd);
                return pConn;
            } catch (RemoteException ex) {
                checkInConnection(pConn);
            }
        }
        
        // Failed to find a suitable connection.
        return null;
    }
    
    
    /**
        Checks in an S-PLUS connection to the pool. If it has issues, it
        will be checked in later by the check-in thread; otherwise it will
        be checked in immediately.
        
        @param spConn The connection to check in.
    */
    public void checkInConnection(SpConnection spConn)
    {
        // Only connections handed out by this manager can be returned here; any other SpConnection
        // fails the cast with ClassCastException.
        PooledConnection pConn = (PooledConnection)spConn;
        pConn.onCheckIn();
        
        checkInConnectionInternal(pConn);
    }
    
    
    /**
        Checks in an S-PLUS connection to the pool. If it has issues, it
        will be checked in later by the check-in thread; otherwise it will
        be checked in immediately.
        
        @param pConn The connection to check in.
    */
    protected void checkInConnectionInternal(PooledConnection pConn)
    {
        // Connections with issues are handed to the check-in thread,
        // since resolving them can take a while.
        boolean bCheckedIn = false;
        // Status codes as used in this class: 1 active, -1 inactive, 0 to be removed. The check-in
        // happens before the email, so the count reported there already reflects this connection's
        // new state.
        synchronized (m_pool) {
            if (!pConn.hasIssues()) {
                // Go ahead and check it in internally.
                int iStatus = pConn.getStatus();
                m_pool.checkInObj(pConn, iStatus);
                bCheckedIn = true;
                if (iStatus == ObjPool.INACTIVE) {
                    emailConnectionDown(pConn);
                } else if (iStatus == ObjPool.REMOVED) {
                    pConn.disconnect();
                    log("Removed S-PLUS Connection \"" + 
                        pConn.getFriendlyName() + "\" from the pool.");
                }
            }
        }
        
        // If it was checked in, we're done; otherwise, pass it off to
        // the check-in thread to take care of perhaps lengthy tasks.
        if (!bCheckedIn) {
            // The check-in thread calls resolveIssues and then this method again, so a connection
            // is queued again for as long as hasIssues stays true.
            m_thdCheckIn.processConnection(pConn);
        }
    }
    
    
    /**
        This function retrieves the single S-PLUS connection for an 
        application that one time only performs a function for which
        there should only be a single S-PLUS connection.
        
        The connection is checked out for the CWD of the incoming request
        and removed from the pool; all other connections are disconnected
        until {@link #checkInConnectionSingleton(SpConnection)} is called.
        
        @param request The context from which to derive the CWD so that
            the singleton is used for the correct context.
        @return The single S-PLUS connection.
        @see #checkInConnectionSingleton(SpConnection)
    */
    public SpConnection checkOutConnectionSingleton(HttpServletRequest request)
    {
        // Check out a connection with the CWD set.
        PooledConnection pConn = (PooledConnection)checkOutConnection(request);
        // Null when no connection could take the request's CWD; nothing else is changed in that
        // case.
        if (pConn == null) {
            return null;
        }

        // Remove it from the pool so that it's not used.
        m_pool.removeCheckedOutObj(pConn);
        log("Using S-PLUS Connection \"" + 
            pConn.getFriendlyName() + "\" as a singleton.");
        
        // The singleton was taken out of the pool before disconnect(), so it is neither flagged
        // nor force-disconnected there. disconnect() also waits for other checked-out connections
        // and cancels the timer.
        disconnect();
        return pConn;
    }
    
    
    /**
        For connections checked out using 
        {@link #checkOutConnectionSingleton(HttpServletRequest request)}, this
        function disconnects the singleton S-PLUS connection and 
        re-establishes the S-PLUS connections of the pool.
        
        @param spConn The singleton S-PLUS connection.
    */
    public void checkInConnectionSingleton(SpConnection spConn)
    {
        // The singleton is closed, not returned to the pool. connect() then starts a new timer and
        // rereads the connections file, so the rebuilt connections get new IDs.
        PooledConnection pConn = (PooledConnection)spConn;
        pConn.onCheckIn();
        pConn.disconnect();
        
        log("Disconnected singleton S-PLUS Connection \"" + 
            pConn.getFriendlyName() + "\" after use.");

        connect();
    }
    
    
    /**
        Adds an S-PLUS connection to the pool.
        Adds it as an active or inactive object depending on whether it
        could be connected.
        
        @param pConn The S-PLUS connection to add.
        @return Whether the connection was successfullly connected.
    */
    public synchronized boolean addNewConnection(PooledConnection pConn)
    {
        // Synchronized, so IDs and pool additions happen one connection at a time. The hang
        // timeout goes from minutes to milliseconds in long arithmetic; e.g. 10 minutes gives
        // 600000.
        pConn.setServletContext(m_ctx);
        pConn.setID(getNextConnectionId());
        pConn.setMaxHitCount(m_nMaxConnectionHitCount);
        pConn.setHangTimeOut(m_nHangTimeOutMins * 60L * 1000);
        pConn.setDoParseTest(false);
        boolean bConnected = pConn.connect();
        if (bConnected) {
            log("Added S-PLUS Connection \"" + 
                pConn.getFriendlyName() + "\" to the pool");
            m_pool.addObj(pConn);
        } else {
            log("Added inactive S-PLUS Connection \"" + pConn.getFriendlyName()
                + "\" to the pool:\n\t" + pConn.getLastError());
            // A connection that fails to connect is still kept, as inactive, so the inspector or
            // fixConnection can revive it later.
            m_pool.addInactiveObj(pConn);
        }
        return bConnected;
    }
    
    
    /**
        Finds the S-PLUS connection having the provided ID among all
        S-PLUS connections managed.  Both active and inactive connections
        are searched.
        
        @param nID The ID of the S-PLUS connection to find.
        @return The S-PLUS connection with the provided ID (<CODE>null</CODE>
            if none found).
    */
    protected PooledConnection findConnection(int nID)
    {
        // Lists are searched in the order available, checked out, inactive. IDs come from the
        // counter, so at most one connection matches.
        synchronized(m_pool) {
            // Check available connections.
            LinkedList lstAvailable = m_pool.getAvailable();
            for (Iterator it = lstAvailable.iterator(); it.hasNext(); ) {
                PooledConnection pConn = (PooledConnection)it.next();
                if (pConn.getID() == nID) {
                    return pConn;
                }
            }
            
            // Check checked out connections.
            LinkedList lstCheckedOut = m_pool.getCheckedOut();
            for (Iterator it = lstCheckedOut.iterator(); it.hasNext(); ) {
                PooledConnection pConn = (PooledConnection)it.next();
                if (pConn.getID() == nID) {
                    return pConn;
                }
            }
            
            // Check inactive connections.
            LinkedList lstInactive = m_pool.getInactive();
            for (Iterator it = lstInactive.iterator(); it.hasNext(); ) {
                PooledConnection pConn = (PooledConnection)it.next();
                if (pConn.getID() == nID) {
                    return pConn;
                }
            }
            
            // Didn't find it.
            return null;
        }
    }
    
    
    /**
        Finds the S-PLUS connection having the provided ID among inactive
        S-PLUS connections.
        
        @param nID The ID of the S-PLUS connection to find.
        @return The S-PLUS connection with the provided ID (<CODE>null</CODE>
            if none found).
    */
    protected PooledConnection findInactiveConnection(int nID)
    {
        synchronized(m_pool) {
            // Check inactive connections.
            LinkedList lstInactive = m_pool.getInactive();
            for (Iterator it = lstInactive.iterator(); it.hasNext(); ) {
                PooledConnection pConn = (PooledConnection)it.next();
                if (pConn.getID() == nID) {
                    return pConn;
                }
            }
            
            // Didn't find it.
            return null;
        }
    }
    
    
    /**
        Removes an S-PLUS connection from the pool.  A connection that is
        checked out is flagged for removal instead.
        
        @param nID The ID of the S-PLUS connection to remove.
        @return Information about the connection found and how it was removed.
        @see #CONNECTION_NOT_FOUND
        @see #CONNECTION_REMOVED_NOW
        @see #CONNECTION_FLAGGED_FOR_REMOVAL
        @see PooledConnection#setRemove(boolean)
    */
    public synchronized int removeConnection(int nID)
    {
        // Find the connection.
        PooledConnection pConn = findConnection(nID);
        // An unknown ID changes nothing.
        if (pConn == null) {
            return CONNECTION_NOT_FOUND;
        }
        
        // Try to remove it.
        boolean bRemoved;
        synchronized(m_pool) {
            // removeObj returns false for a checked-out connection, which is then only flagged.
            // Disconnecting happens outside the pool lock, and only for a connection actually
            // removed.
            bRemoved = m_pool.removeObj(pConn);
            if (!bRemoved) {
                pConn.setRemove(true);
                return CONNECTION_FLAGGED_FOR_REMOVAL;
            }
        }
        pConn.disconnect();
        log("Removed S-PLUS Connection \"" + 
            pConn.getFriendlyName() + "\" on user request");
        return CONNECTION_REMOVED_NOW;
    }
    
    
    /**
        Fixes an S-PLUS connection in the pool.
        
        @param nID The ID of the S-PLUS connection to fix.
        @return Whether the connection was found and fixed.
    */
    public synchronized boolean fixConnection(int nID)
    {
        // Find the connection.
        PooledConnection pConn = findInactiveConnection(nID);
        // Only inactive connections are searched, so an active or checked-out ID returns false.
        if (pConn == null) {
            return false;
        }
        
        // Try to fix it.
        boolean bFixed = fixConnectionInternal(pConn);
        if (bFixed) {
            log("Fixed S-PLUS Connection \"" +
                pConn.getFriendlyName() + "\" on user request");
        }
        
        return bFixed;
    }
    
    
    /**
        Fixes an S-PLUS connection in the pool, assuming caller already 
        checked for <CODE>null</CODE> and synchronization.
        
        @param pConn The S-PLUS connection to fix.
        @return Whether the connection was found and fixed.
        @see #fixConnection(int)
    */
    protected boolean fixConnectionInternal(PooledConnection pConn)
    {
        // A connection that reports itself valid is reactivated without reconnecting. The callers
        // hold the manager lock.
        boolean bFixed = pConn.isValid();
        if (!bFixed) {
            bFixed = pConn.reconnect();
        }
        if (bFixed) {
            m_pool.activateInactiveObj(pConn);
        }
        return bFixed;
    }
    
    
    /**
        Returns information about the active and inactive connections in 
        this pool.
        @return Information about the connections in this pool.
    */
    public SpConnectionInfo getConnectionInfo()
    {
        SpConnectionInfo connectionInfo = new SpConnectionInfo();
        synchronized(m_pool) {
            LinkedList llst = m_pool.getAvailable();
            for (Iterator it = llst.iterator(); it.hasNext(); ) {
                PooledConnection pConn = (PooledConnection)it.next();
                // Codes passed on: 1 available, 2 checked out, -1 inactive.
                connectionInfo.addConnection(pConn, ObjPool.AVAILABLE);
            }
            
            llst = m_pool.getCheckedOut();
            for (Iterator it = llst.iterator(); it.hasNext(); ) {
                PooledConnection pConn = (PooledConnection)it.next();
                connectionInfo.addConnection(pConn, ObjPool.CHECKED_OUT);
            }
            
            llst = m_pool.getInactive();
            for (Iterator it = llst.iterator(); it.hasNext(); ) {
                PooledConnection pConn = (PooledConnection)it.next();
                connectionInfo.addConnection(pConn, ObjPool.INACTIVE);
            }
        }
        return connectionInfo;
    }
    
    
    /**
        Inspects all of the inactive connections to see if any can be fixed
        and checks all checked-out connections to see if they are hung.
        Hung connections are checked back in as inactive, disconnected,
        and then reconnected if possible.
    */
    protected synchronized void inspectConnections()
    {
        // Try to fix all of the inactive connections.
        List lst = (List)m_pool.getInactive().clone();
        // This iterates over a copy because fixConnectionInternal moves entries out of the
        // inactive list. Iterating the live LinkedList would then throw
        // ConcurrentModificationException.
        for (Iterator it = lst.iterator(); it.hasNext(); ) {
            PooledConnection pConn = (PooledConnection)it.next();
            if (fixConnectionInternal(pConn)) {
                log("S-PLUS Connection \"" + 
                    pConn.getFriendlyName() + "\" fixed by inspector");
                // If the pool was closed before, this connection could
                // reopen it.
                if (m_pool.getNumObjects() == 1) {
                    // A count of one means this fix brought the pool up from no active
                    // connections.
                    emailPoolOpened();
                }
            }
        }
        
        // If a thread is hung since the last check, disconnect it.
        ArrayList lstHung = new ArrayList(3);
        // Hung connections are only collected under the pool lock. Disconnecting and reconnecting
        // them, which may be slow, happens after the lock is released.
        synchronized(m_pool) {
            // Find hung connections.
            LinkedList lstCheckedOut = m_pool.getCheckedOut();
            for (Iterator itCheckedOut = lstCheckedOut.iterator(); 
                 itCheckedOut.hasNext(); ) {
                PooledConnection pConn = (PooledConnection)
                    itCheckedOut.next();
                
                if (pConn.isHung()) {
                    lstHung.add(pConn);
                }
            }
        }
        for (Iterator itHung = lstHung.iterator(); itHung.hasNext(); ) {
            PooledConnection pConn = (PooledConnection)itHung.next();
            // Checked in with status -1 before disconnecting, so it sits with the inactive
            // connections while down. It is made active again only if it reconnects.
            m_pool.checkInObj(pConn, ObjPool.INACTIVE);
            pConn.disconnect();
            log("S-PLUS Connection \"" + 
                pConn.getFriendlyName() + 
                "\" disconnected by inspector (it was hung)");
            if (pConn.connect()) {
                m_pool.activateInactiveObj(pConn);
                log("S-PLUS Connection \"" + 
                    pConn.getFriendlyName() + "\" RECONNECTED by inspector");
            } else {
                log("S-PLUS Connection \"" + 
                    pConn.getFriendlyName() + "\" set to INACTIVE");
            }
        }
    }
    
    
    /**
        Reconnects all active S-PLUS connections. Note that this function 
        does <EMPH>not</EMPH> change the status of inactive S-PLUS 
        connections.
    */
    protected synchronized void reconnectAllActiveConnections()
    {
        List lst;
        // Checked-out connections are only flagged here, to reconnect when they come back. The
        // available ones are all taken out under the lock, so no request can use one while it
        // reconnects.
        synchronized(m_pool) {
            // Set all connections as reconnectable.
            LinkedList lstCheckedOut = m_pool.getCheckedOut();
            Iterator it = lstCheckedOut.iterator();
            while (it.hasNext()) {
                PooledConnection pConn = (PooledConnection)it.next();
                pConn.setReconnect(true);
            }
            
            // Now we must handle the available connections. Get them.
            lst = m_pool.checkOutAllAvailableObjs();
        }
        
        // We now have the available connections. Reconnect each one.
        Iterator it = lst.iterator();
        while (it.hasNext()) {
            PooledConnection pConn = (PooledConnection)it.next();
            if (pConn.reconnect()) {
                log("Reconnected S-PLUS Connection \"" + 
                    pConn.getFriendlyName() + '"');
                // Status 1 returns it as active and -1 as inactive. Inactive ones are left for the
                // inspector.
                m_pool.checkInObj(pConn, ObjPool.AVAILABLE);
            } else {
                log("Failed to reconnect S-PLUS Connection \"" + 
                    pConn.getFriendlyName() + "\":\n\t" + 
                    pConn.getLastError());
                m_pool.checkInObj(pConn, ObjPool.INACTIVE);
            }
        }
    }
    
    
    /**
        Performs a self-launched S-PLUS evaluation.
        
        @param expression The S-PLUS expression to evaluate.
        @param bReturnOutput Passed on to
            {@link SpConnection#eval SpConnection.eval}.
        @param bReturnLog Passed on to
            {@link SpConnection#eval SpConnection.eval}.
        @param bReturnErrors Passed on to
            {@link SpConnection#eval SpConnection.eval}.
        @param bReturnXML Passed on to
            {@link SpConnection#eval SpConnection.eval}.
        @param bIgnoreError Passed on to
            {@link SpConnection#eval SpConnection.eval}.
    */
    public SplusDataResult eval(
        String expression, 
        boolean bReturnOutput, 
        boolean bReturnLog, 
        boolean bReturnErrors, 
        boolean bReturnXML, 
        boolean bIgnoreError)
    {
        SpConnection c = null;
        SplusDataResult result = null;
        // A RemoteException is swallowed and the expression tried again on the next connection.
        // The finally clause returns every connection, whether it failed or not. Having no
        // connection at all yields an error result, not an exception.
        while (true) {
            c = checkOutConnection();
            if (c == null) {
                return new SplusDataResult(
                    "", 
                    "No S-PLUS connections available", 
                    expression, 
                    new String[0]);
            }
            try {
                result = c.eval(
                    expression, 
                    bReturnOutput, 
                    bReturnLog, 
                    bReturnErrors, 
                    bReturnXML, 
                    bIgnoreError);
                break;
            } catch (RemoteException e) {
            } finally {
                checkInConnection(c);
            }
        }
        
        return result;
    }
    

    /**
        Performs an S-PLUS evaluation for a given contextual servlet request.
        
        @param expression The S-PLUS expression to evaluate.
        @param request The servlet request whose S-PLUS context to use.
        @param bReturnOutput Passed on to
            {@link SpConnection#eval SpConnection.eval}.
        @param bReturnLog Passed on to
            {@link SpConnection#eval SpConnection.eval}.
        @param bReturnErrors Passed on to
            {@link SpConnection#eval SpConnection.eval}.
        @param bReturnXML Passed on to
            {@link SpConnection#eval SpConnection.eval}.
        @param bIgnoreError Passed on to
            {@link SpConnection#eval SpConnection.eval}.
    */
    public SplusDataResult eval(
        String expression, 
        HttpServletRequest request, 
        boolean bReturnOutput, 
        boolean bReturnLog, 
        boolean bReturnErrors, 
        boolean bReturnXML, 
        boolean bIgnoreError)
    {
        SpConnection c;
        SplusDataResult result = null;
        // Same retry rule as the other eval, but each connection is checked out with the request's
        // CWD.
        while (true) {
            c = checkOutConnection(request);
            if (c == null) {
                return new SplusDataResult(
                    "", 
                    "No S-PLUS connections available", 
                    expression, 
                    new String[0]);
            }
            try {
                result = c.eval(
                    expression, 
                    bReturnOutput, 
                    bReturnLog, 
                    bReturnErrors, 
                    bReturnXML, 
                    bIgnoreError);
                break;
            } catch (RemoteException e) {
            } finally {
                checkInConnection(c);
            }
        }
        
        return result;
    }
    
    
    /**
        Performs a self-launched S-PLUS snippet.
        
        @param snippet The snippet code to run.
        @exception Exception generic exception thrown by snippet.
    */
    public void runSnippet(SplusSnippet snippet)
        throws Exception
    {
        boolean bCompleted = false;
        // Unlike eval, having no connection ends in an exception. Exceptions other than
        // RemoteException from the snippet reach the caller after the connection is checked in.
        while (!bCompleted) {
            SpConnection c = checkOutConnection();
            if (c != null) {
                try {
                    snippet.run(c);
                    bCompleted = true;
                } catch (RemoteException ex) {
                    // Try again.
                } finally {
                    checkInConnection(c);
                }
            } else {
                throw new Exception("No S-PLUS connections available");
            }
        }
    }
    

    /**
        Performs an S-PLUS snippet for a given contextual servlet request.
        
        @param snippet The snippet code to run.
        @param request The HTTP servlet request whose context to use.
        @exception Exception generic exception thrown by snippet.
    */
    public void runSnippet(SplusSnippet snippet, HttpServletRequest request)
        throws Exception
    {
        boolean bCompleted = false;
        // Same rules as runSnippet(SplusSnippet), with the request's CWD set on each connection.
        while (!bCompleted) {
            SpConnection c = checkOutConnection(request);
            if (c != null) {
                try {
                    snippet.run(c);
                    bCompleted = true;
                } catch (RemoteException ex) {
                    // Try again.
                } finally {
                    checkInConnection(c);
                }
            } else {
                throw new Exception("No S-PLUS connections available");
            }
        }
    }
    
    
    /**
        Logs a message.
        
        @param strMsg The message to log.
    */
    public void log(String strMsg)
    {
        strMsg = "S-PLUS Connection Manager:  " + strMsg;
        // Always echoed to standard output; the context log is used only when a context exists.
        System.out.println(strMsg);
        if (m_ctx != null) {
            m_ctx.log(" " + strMsg);
        } else {
            System.out.println("(Manager needs context for logging.)");
        }
    }
    

    /**
        Sets whether emails will be sent when S-PLUS connections fail.
        @param bEmailEnabled Whether to email connection messages.
    */
    public void setEmailEnabled(boolean bEmailEnabled)
    {
        m_bEmailEnabled = bEmailEnabled;
    }
    

    /**
        Returns whether emails are allowed to be sent for S-PLUS problems.
        @return Whether to email connection messages.
    */
    public boolean isEmailEnabled()
    {
        return m_bEmailEnabled;
    }
    
    
    /**
        Sets the name of the SMTP (email) host.
        
        @param host The host name of the SMTP server to use for emailing 
            messages.
    */
    public void setMailHost(String host)
    {
        // This is a JVM-wide system property, so the host applies to everything in the process
        // that reads mail.host, not just this manager.
        System.getProperties().put("mail.host", host);
    }
    

    /**
        Returns the name of the SMTP (email) host.
        
        @return The host name of the SMTP server to use for emailing 
            messages.
    */
    public String getMailHost()
    {
        return (String)System.getProperties().get("mail.host");
    }
    

    /**
        Sets the address to receive email messages.
        
        @param emailTo Address to receive messages.
    */
    public void setEmailTo(String emailTo)
    {
        m_strEmailTo = emailTo;
    }
    

    /**
        Returns the address to which email messages will be sent.
        
        @return The address to receive messages.
    */
    public String getEmailTo()
    {
        return m_strEmailTo;
    }
    

    /**
        Sets the address from which email messages will be sent.
        
        @param emailFrom Address from which to send messages.
    */
    public void setEmailFrom(String emailFrom)
    {
        m_strEmailFrom = emailFrom;
    }
    

    /**
        Returns the address from which email messages will be sent.
        
        @return The address from which messages will be sent.
    */
    public String getEmailFrom()
    {
        return m_strEmailFrom;
    }
    


/////////////////////////////////////////////////////////////
//  
//  Sending Email
//
/////////////////////////////////////////////////////////////

    
    /**
        Send email concerning problems with a single S-PLUS connection.
        
        @param pConn The connection having the problem.
    */
    protected void emailConnectionDown(PooledConnection pConn)
    {
        // The count is taken after the failing connection was checked in, so zero means none
        // remain active.
        int nNumActiveConnections = m_pool.getNumObjects();
        String strSubject = nNumActiveConnections > 0 ? 
            "warning:  S-PLUS connection down" : 
            "ALL S-PLUS CONNECTIONS DOWN!";
        String strNumConnections;
        switch (nNumActiveConnections) {
            case 0:
                strNumConnections = "NO CONNECTIONS REMAIN ACTIVE; " +
                    "the application is not working.";
                break;
                
            case 1:
                strNumConnections = "One active connection remains.";
                break;
                
            default:
                strNumConnections = m_pool.getNumObjects() + 
                    " active connections remain.";
                break;
        }
        
        sendEmail(strSubject, 
            "S-PLUS connection \"" + pConn.getFriendlyName() + 
                "\" no longer works.\n\n" +
            "reason: " + pConn.getLastError() + "\n\n" +
            strNumConnections);
    }
    
    
    /**
        Send email when pool is reopened.
    */
    protected void emailPoolOpened()
    {
        sendEmail("Application restored", 
            "At least one S-PLUS session is restored, " +
            "and the application is now working again.");
    }
    
    
    /**
        Send mail about the application.
        
        @param strSubject Subject line for SMTP.
        @param strBody Message body (may be <CODE>null</CODE>).
    */
    protected void sendEmail(String strSubject, String strBody)
    {
        // Do not send message if there is no recipient.
        if (m_strEmailTo == null) {
            // With no recipient, nothing is sent and nothing is logged.
            return;
        }
        
        // Send the message.
        try {
            URL url = new URL("mailto:" + m_strEmailTo);
            URLConnection conn = url.openConnection();
            conn.setDoInput(false);
            conn.setDoOutput(true);
            conn.connect();
            PrintWriter out = new PrintWriter(
                new OutputStreamWriter(conn.getOutputStream()));
            // Headers come first and a blank line separates them from the body, as in an RFC 822
            // message. From and Subject are left out when null.
            if (m_strEmailFrom != null) {
                out.println("From: " + m_strEmailFrom);
            }
            out.println("To: " + m_strEmailTo);
            if (strSubject != null) {
                out.println("Subject: " + strSubject);
            }
            out.println("");
            if (strBody != null) {
                out.println(strBody);
            }
            out.println("");
            out.println("time: " + new Date().toString());
            out.close();
            
        } catch (MalformedURLException ex) {
            // Malformed-address and I/O failures are logged, not thrown.
            log("Bad email address (" + m_strEmailTo + "):\n\t" + 
                ex.getMessage());
        } catch (IOException ex) {
            log("IO error sending email message:\n\t" + ex.getMessage());
        }
    }
    

    /**
        Checks a connection in without taking the time required to check
        for non-working connections.  Then those connections can be checked
        for absence of problems in a separate thread for that purpose.
        This class consists of a thread started by this class and designed 
        to run as a singleton.  Once started it is waiting for connections.
        As they come in, they are checked in one-by-one.
        
        @see #checkInConnectionInternal(PooledConnection)
    */
    protected static class PoolCheckInThread extends Thread
    {
        /**
         * Queue of connections waiting for resolveIssues, guarded by this thread object's monitor.
         */
        protected LinkedList m_lstConnections;
        protected boolean m_bShutDown;
        /**
         * The class is static, so the manager is passed in explicitly.
         */
        private final SpConnectionManager m_owner;
        
        
        public PoolCheckInThread(SpConnectionManager p_owner)
        {
            m_owner = p_owner;
            m_lstConnections = new LinkedList();
            m_bShutDown = false;
        }
        
        
        public synchronized void processConnection(PooledConnection pConn)
        {
            m_lstConnections.addLast(pConn);
            // Wakes the worker if it is waiting on an empty queue.
            notify();
        }
        
        
        public synchronized void shutDown()
        {
            m_bShutDown = true;
            notify();
        }
        
        
        public void run()
        {
            // The shutdown flag is checked only after the queue has drained, so connections queued
            // before shutDown are still processed.
            while (!m_bShutDown) {
                try {
                    while (true) {
                        // Retrieve a connection to process.
                        PooledConnection pConn;
                        synchronized(this) {
                            // An empty queue throws NoSuchElementException, which is the signal to
                            // wait for processConnection or shutDown.
                            pConn = (PooledConnection)m_lstConnections.removeFirst();
                        }
                        
                        // Check it for problems and then check it back in.
                        // (It is possible it could be left out of pool if
                        // it has problems and cannot be reestablished.)
                        pConn.resolveIssues();
                        m_owner.checkInConnectionInternal(pConn);
                    }
                    
                } catch (NoSuchElementException ex) {
                    // If connections list is empty, go to sleep while
                    // we wait for a connection to process.  Once it
                    // is ready, we will wake up, process it, and
                    // re-enter the wait state.
                    synchronized(this) {
                        try {
                            // An interrupt only ends this wait; the loop stops only once
                            // m_bShutDown is set. A connection queued or a shutdown since the
                            // queue was found empty is not waited for.
                            if (m_lstConnections.isEmpty() && !m_bShutDown)
                                wait();
                        } catch (InterruptedException ex2) {
                            // end of thread
                        }
                    }
                }
            }
        }
    }
    
    
    /**
        Timer task that reconnects all active connections.
    */
    protected class ReconnectTask extends TimerTask
    {
        public void run()
        {
            // Runs on the timer's thread. The target method is synchronized on the manager, as is
            // inspectConnections, so the two tasks never overlap.
            reconnectAllActiveConnections();
        }
    }
    
    /**
        Timer task that inspects the connections.
    */
    protected class InspectConnectionsTask extends TimerTask
    {
        public void run()
        {
            // Takes the same manager lock as ReconnectTask.
            inspectConnections();
        }
    }
}
