package com.dorvilix.webapp.spcon;

import com.dorvilix.splus.SplusBadDataException;
import com.dorvilix.splus.SplusDataResult;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * A <code>SpBatchManager</code> represents a pool of S-PLUS batch connections.
 */
public class SpBatchManager implements SpConnectionCreator.ConnectionPool, Evaluator
{
  // object pool of available and in-use connections
  protected ObjPool m_pool           = null;

  // web application environment
  protected ServletContext m_ctx     = null;

  // running count of S-PLUS connection id's
  protected int[]          m_nConnectionIdCounter;

  // manager of CWD's for named users
  protected CWDManager     m_cwdMgr     = null;

  // batch manager controls
  protected BatchCWDManager m_cwdBatchMgr = null;

  /**
   * Servlet context key for storing the run-time created
   * <code>SpBatchManager</code> object. 
   */
  public static final String SPLUS_BATCH = "SplusBatch";

  /**
   * Result try to remove a nonexistent connection.
   */
  public static final int CONNECTION_NOT_FOUND            = 0;

  /**
   * Result of trying to remove an existing connection.
   */
  public static final int CONNECTION_REMOVED_NOW          = 1;

  /**
   * Result of trying to remove a busy connection.
   */
  public static final int CONNECTION_FLAGGED_FOR_REMOVAL  = 2;

  // list of all active jobs
  protected LinkedList     m_lstJobs = new LinkedList();

  // running count of job id's
  protected int            m_nJobIDCounter = 0;

  /**
   * Get a unique connection ID.
   * @return a new unique connection ID
   */
  protected int getNextConnectionId()
  {
    // An int cannot be locked, so the one-element array serves as both counter and monitor. The
    // array is created once in the constructor and never replaced, so every caller locks the same
    // object. IDs start at 0 and rise by one per connection.
    synchronized(m_nConnectionIdCounter)
      { return m_nConnectionIdCounter[0]++; }
  }

  /**
   * Retrieve or create a singleton <code>SpBatchManager</code>.
   * Retrieving the <code>SpBatchManager</code> for the first time
   * establishes the S-PLUS connections.  All subsequent
   * requests return the same object.
   * @param context Servlet context needed for the retrieval
   * @return the singleton <code>SpBatchManager</code>
   */
  public static SpBatchManager getManager(ServletContext context)
  {
    SpBatchManager bm;
    // Locking the context makes the check-then-set below atomic, so two first requests cannot each
    // build a manager and open every connection twice. This holds only for callers that go through
    // this method.
    synchronized(context)
    {
      bm = (SpBatchManager)context.getAttribute(SPLUS_BATCH);

      if (bm==null)
      {
        bm = new SpBatchManager(context);
        context.setAttribute(SPLUS_BATCH, bm);
      }
    }

    return bm;
  }

  /**
   * Construct and initialize an <code>SpBatchManager</code> object.
   * @param ctx Servlet context needed for configuring and logging
   */
  public SpBatchManager(ServletContext ctx)
  {
    // m_ctx is set first because log and readConnectionsFile read it. m_pool must exist before any
    // call to addNewConnection.
    m_ctx = ctx;

    // create the object pool
    m_pool = new ObjPool();

    // reset the connection id counter
    m_nConnectionIdCounter = new int[1];
    m_nConnectionIdCounter[0] = 0;

    // read the connections file and open all the connections
    readConnectionsFile();

    // set up to manage the working directories for each individual
    m_cwdMgr = CWDManager.getCWDManager(m_ctx, this);

    // set up to manage the working directories of batch jobs
    m_cwdBatchMgr = BatchCWDManager.getBatchCWDManager(m_ctx, this);
  }

  /**
   * Read the file of all connections and make the connections.
   */
  public void readConnectionsFile()
  {
    String strPath =
      m_ctx.getInitParameter("splus-batch-connections-file");

    if (strPath==null)
    {
      log("No batch connections filename provided in the web.xml file");
      strPath = "SplusBatch.xml";
    }

    // The file name is resolved against the application's WEB-INF directory, and with no init
    // parameter it falls back to SplusBatch.xml there.
    readConnectionsFile(new File(m_ctx.getRealPath("/WEB-INF/"), strPath));
  }

  /**
   * Read a file of all connections and make the connections.
   * @param f Connections file name
   */
  public void readConnectionsFile(File f)
  {
    log("Reading batch connections file \"" + f.getName() + '"');
    // The creator is handed this manager as its ConnectionPool; the count it returns is only
    // logged.
    SpConnectionCreator c = new SpConnectionCreator(this);
    int nCnxns = c.parseFile(f);
    log("Established " + nCnxns + " connections");
  }

  /**
   * Shut down this <code>SpBatchManager</code>.
   */
  public void shutDown()
  {
    disconnect();

    log("Finished disconnecting S-PLUS batch connections");
  }

  /**
   * Shut down all connections.
   */
  protected synchronized void disconnect()
  {
    // Closing the pool ends the jobs that wait for a connection; connections in use are
    // dropped when their jobs check them in.
    synchronized(m_pool)
    {
      m_pool.setClosed(true);
      Iterator itr = m_pool.getCheckedOut().iterator();

      while (itr.hasNext())
        ((PooledConnection)itr.next()).setRemove(true);
    }

    // Idle connections rest disconnected, so they are only taken out of the pool.
    while (m_pool.getAvailable().size() > 0)
      m_pool.removeObj(m_pool.getAvailable().getFirst());

    while (m_pool.getInactive().size() > 0)
      ((PooledConnection)m_pool.getInactive().removeFirst()).disconnect();

    // Wait for the running jobs; cancel their sessions if they do not finish in time.
    if (!m_pool.waitUntilEmpty(30000))
    {
      synchronized(m_pool)
      {
        Iterator itr = m_pool.getCheckedOut().iterator();

        while (itr.hasNext())
          ((PooledConnection)itr.next()).cancel();
      }

      if (!m_pool.waitUntilEmpty(30000))
        log("Failed to disconnect one or more connections");
    }
  }

  /**
   * Check out a connection.  The caller must check the connection 
   * back into this <code>SpBatchManager</code> eventually by calling
   * <code>checkInConnection()</code>.
   * @return an active <code>PooledConnection</code> or
   *    <code>null</code> if a connection could not be found or 
   *    established
   */
  protected PooledConnection checkOutConnection()
  {
    PooledConnection con = (PooledConnection)(m_pool.checkOutObjInterruptible());

    // Each connection that fails to connect or validate goes back to the pool before the next
    // checkout, so it is never held out. The loop ends only on a good connection or on a null from
    // the pool, which is then returned.
    while (con != null)
    {
      // Make sure the S-PLUS connection is still valid before returning it.
      con.onCheckOut();

      if (con.connect() && con.isValid())
      {
        // normal execution path

        break;
      }

      // couldn't connect, put it back
      checkInConnection(con, false);
      con = (PooledConnection)(m_pool.checkOutObjInterruptible());
    }

    return con;
  }

  /**
   * Check out a connection with a specified working directory.
   * @param cwd <code>CWD</code> to use, or null for none
   * @return an active <code>PooledConnection</code> or 
   *    <code>null</code> if a connection could not be found or 
   *    established
   */
  protected PooledConnection checkOutConnection(CWD cwd)
  {
    PooledConnection con = checkOutConnection();

    if (cwd==null)
      return con;

    // see if we need to change directory
    while (con != null)
    {
      // If the directory change raises RemoteException, that connection is returned and a fresh
      // one is taken, which passes the connect check again. A null from checkOutConnection ends
      // the loop and is returned.
      try
        { con.handleCWD(cwd); break; }
      catch (RemoteException e)
      {
        checkInConnection(con, false);
        con = checkOutConnection();
      }
    }

    return con;
  }

  /**
   * Check a connection into this <code>SpBatchManager</code>.
   * @param con a <code>PooledConnection</code> to be checked in
   * @param bClearError true to clear the connection's last error
   */
  protected void checkInConnection(PooledConnection con, boolean bClearError)
  {
    // bClearError comes from JobThread.checkIn as the job's canceled flag, so the connection of a
    // canceled job has its last error cleared.
    con.onCheckIn();
    if (bClearError)
      con.clearLastError();

    int nStatus = ObjPool.REMOVED;

    synchronized (m_pool)
    {
      // The status passed to checkInObj is 0 for a connection flagged by removeConnection, 1 when
      // its last evaluation worked, and -1 otherwise.
      if (con.getRemoveFlag())
      {
        // connection was already marked for removal, don't return it
        nStatus = ObjPool.REMOVED;
        log("Removed S-PLUS Connection \"" + con.getFriendlyName() +
            "\" from the pool.");
      }
      else if (con.getLastEvalWorked())
      {
        nStatus = ObjPool.AVAILABLE;
      }
      else
        nStatus = ObjPool.INACTIVE;

      // Every connection rests in the pool disconnected, and checkOutConnection reconnects it on
      // the way out. Disconnecting under the pool lock, before checkInObj, keeps another thread
      // from taking it while it is still connected.
      con.disconnect();

      m_pool.checkInObj(con, nStatus);
    }
  }

  /**
   * Get the current working directory for this user.
   * @param request Current servlet request object
   * @return the current working directory for this user,
   *    or null if there is no directory
   */
  public CWD getCWD(HttpServletRequest request)
  {
    return (m_cwdMgr!=null) ? m_cwdMgr.getCWD(request) : null;
  }

  /**
   * Get the current batch working directory.  A batch job's working
   * directory is independant of the interactive working directory.
   * @param request Current servlet request object
   * @param strWorkingDir the working directory for this batch job
   * @return the working directory for this batch job,
   *    or null if there is no directory
   */
  public CWD getCWD(HttpServletRequest request, String strWorkingDir)
  {
    if (m_cwdBatchMgr==null)
      return null;

    // set the base working directory and get the proper CWD, with no other
    // request's directory set in between
    synchronized (m_cwdBatchMgr)
    {
      m_cwdBatchMgr.setWorkingDir(strWorkingDir);
      return m_cwdBatchMgr.getCWD(request);
    }
  }

  /**
   * Add a new S-PLUS connection to this
   * <code>SpBatchManager</code>.
   * @param con <code>PooledConnection</code> to add
   * @return false if the connection is bad (in the <code>inactive</code> pool)
   */
  // TBD: Should connection creation on the fly be allowed?
  public synchronized boolean addNewConnection(PooledConnection con)
  {
    con.setServletContext(m_ctx);
    con.setID(getNextConnectionId());
    con.setMaxHitCount(0);    // TBD: make this configurable
    con.setHangTimeOut(0);

    con.setDoParseTest(false);

    // A connection that fails this test still joins the pool, but as inactive, where fixConnection
    // can retest it. A good one is disconnected before it becomes available, matching the state
    // checkInConnection leaves it in.
    boolean fConnectOK = con.connect() && con.isValid();

    if (fConnectOK)
    {
      log("Added S-PLUS Batch Connection \"" + con.getFriendlyName() +
          "\" to the pool");

      con.disconnect();

      m_pool.addObj(con);
    }
    else
    {
      log("Added inactive S-PLUS Batch Connection \"" + con.getFriendlyName() +
          "\" to the pool:\n\t" + con.getLastError());
      m_pool.addInactiveObj(con);
    }
    return fConnectOK;
  }

  /**
   * Find an available, checked out or inactive <code>PooledConnection</code>.
   * @param nConnectionID the connection ID to find
   * @return <code>null</code> if not found
   */
  protected PooledConnection findConnection(int nConnectionID)
  {
    // Holding the pool lock keeps the three queues from changing during the search. IDs come from
    // one counter, so at most one connection matches. Queues are searched in order: available,
    // checked out, then inactive.
    synchronized (m_pool)
    {
      // find in the available pool
      Iterator itr = m_pool.getAvailable().iterator();
      PooledConnection con;

      while (itr.hasNext())
      {
        con = (PooledConnection)itr.next();
        if (con.getID() == nConnectionID)
          return con;
      }

      // not in the available pool, try the checked out connections
      itr = m_pool.getCheckedOut().iterator();

      while (itr.hasNext())
      {
        con = (PooledConnection)itr.next();
        if (con.getID() == nConnectionID)
          return con;
      }

      // try the inactive pool
      itr = m_pool.getInactive().iterator();

      while (itr.hasNext())
      {
        con = (PooledConnection)itr.next();
        if (con.getID() == nConnectionID)
          return con;
      }
    }

    // not found
    return null;
  }

  /**
   * Find an inactive <code>PooledConnection</code>.
   * @param nConnectionID the connection ID to find
   * @return <code>null</code> if not found
   */
  protected PooledConnection findInactiveConnection(int nConnectionID)
  {
    synchronized (m_pool)
    {
      // try the inactive pool
      Iterator itr = m_pool.getInactive().iterator();
      PooledConnection con;

      while (itr.hasNext())
      {
        con = (PooledConnection)itr.next();
        if (con.getID() == nConnectionID)
          return con;
      }
    }

    // not found or not inactive
    return null;
  }

  /**
   * Remove an active or checked out <code>PooledConnection</code>.
   * @param nConnectionID the ID of the S-PLUS connection to remove
   * @return either <code>CONNECTION_REMOVED_NOW</code>,
   *     <code>CONNECTION_FLAGGED_FOR_REMOVAL</code>, or
   *     <code>CONNECTION_NOT_FOUND</code>
   */
  public synchronized int removeConnection(int nConnectionID)
  {
    // find the connection
    PooledConnection con = findConnection(nConnectionID);

    if (con==null)
      return CONNECTION_NOT_FOUND;

    // The connection may have been checked out after findConnection released the pool lock.
    // removeObj returning false means it is in use, and the flag makes checkInConnection drop it
    // later with a status of 0.
    synchronized (m_pool)
    {
      // remove from the queues if we can
      if (!m_pool.removeObj(con))
      {
        // connection is busy, flag it so it is dropped when checked in
        con.setRemove(true);
        return CONNECTION_FLAGGED_FOR_REMOVAL;
      }
    }

    // Entry is no longer in any queue so just drop it
    con.disconnect();

    log("Removed S-PLUS Connection \"" + con.getFriendlyName() +
        "\" on user request");

    return CONNECTION_REMOVED_NOW;
  }

  /**
   * Fix an inactive  <code>PooledConnection</code> that failed due
   * to a connect error or a failed parse test at start up.
   * @param nConnectionID int ID of the S-PLUS connection to fix
   * @return true if it checks out now and becomes active
   */
  public synchronized boolean fixConnection(int nConnectionID)
  {
    // find the connection
    PooledConnection con = findInactiveConnection(nConnectionID);

    // Only connections in the inactive queue can be fixed; an active or unknown ID returns false.
    if (con==null)
      return false;

    if (fixConnectionInternal(con))
    {
      log("Fixed S-PLUS Connection \"" + con.getFriendlyName() +
          "\" on user request");
      return true;
    }

    return false;
  }

  /**
   * Internal helper method to update and re-check a
   *  <code>PooledConnection</code> that failed due
   * to a configuration error or a failed parse test at start up.
   * @param con <code>PooledConnection</code> to fix
   * @return  true if it checks out now and becomes active
   */
  protected boolean fixConnectionInternal(PooledConnection con)
  {
    boolean fConnectOK = con.connect() && con.isValid();

    if (fConnectOK)
    {
      con.disconnect();
      m_pool.activateInactiveObj(con);
    }

    return fConnectOK;
  }

   
  /**
   * Get information about all the active connections.
   * @return information about each connection packed into a
   *    <code>Map</code> object.  The keys are
   *    <code>"ID"</code>, <code>"Name"</code>, <code>"Status"</code>,
   *    <code>"Host"</code> and <code>"Remove"</code>.  Each value is an
   *    array.
   */
  public Map getActiveConnectionInfo()
  {
    int size, i;
    int[]     anID;
    String[]  astrName;
    String[]  astrStatus;
    String[]  astrHost;
    boolean[] afRemove;

    // Sizes are read under the same lock as the iteration, so each array holds exactly one entry
    // per connection. Inactive connections are excluded. The five arrays are parallel: index i
    // describes one connection, with available ones first, then those in use.
    synchronized(m_pool)
    {
      // allocate the arrays
      size = m_pool.getAvailable().size();
      size += m_pool.getCheckedOut().size();

      anID = new int[size];
      astrName = new String[size];
      astrStatus = new String[size];
      astrHost = new String[size];
      afRemove = new boolean[size];

      i = 0;
      Iterator itr;

      // get the available queue
      itr = m_pool.getAvailable().iterator();

      while (itr.hasNext())
      {
        PooledConnection con = (PooledConnection)itr.next();
        anID[i] = con.getID();
        astrName[i] = con.getFriendlyName();
        astrStatus[i] = "Available";
        astrHost[i] = con.getHost();
        afRemove[i] = con.getRemoveFlag();
        i++;
      }

      // get the in use queue
      itr = m_pool.getCheckedOut().iterator();

      while (itr.hasNext())
      {
        PooledConnection con = (PooledConnection)itr.next();
        anID[i] = con.getID();
        astrName[i] = con.getFriendlyName();
        astrStatus[i] = "In use";
        astrHost[i] = con.getHost();
        afRemove[i] = con.getRemoveFlag();
        i++;
      }
    }

    // pack the arrays in the hash table
    Hashtable hash = new Hashtable();
    hash.put("ID",anID);
    hash.put("Name",astrName);
    hash.put("Status",astrStatus);
    hash.put("Host",astrHost);
    hash.put("Remove",afRemove);

    return hash;
  }

  /**
   * Get information about all the inactive connections.
   * @return information about each connection packed into a
   *    <code>Map</code> object.  The keys are
   *    <code>"ID"</code>, <code>"Name"</code>, <code>"Status"</code>,
   *    <code>"Host"</code>, <code>"Last Error"</code> and
   *    <code>"Remove"</code>.  Each value is an array.
   */
  public Map getInactiveConnectionInfo()
  {
    int size, i;
    int[]     anID;
    String[]  astrName;
    String[]  astrStatus;
    String[]  astrHost;
    String[]  astrLastError;
    boolean[] afRemove;

    // Same layout as getActiveConnectionInfo, for the inactive queue only, plus each connection's
    // last error.
    synchronized(m_pool)
    {
      // allocate the arrays
      size = m_pool.getInactive().size();

      anID = new int[size];
      astrName = new String[size];
      astrStatus = new String[size];
      astrHost = new String[size];
      astrLastError = new String[size];
      afRemove = new boolean[size];

      i = 0;
      Iterator itr;

      // get the inactive queue
      itr = m_pool.getInactive().iterator();

      while (itr.hasNext())
      {
        PooledConnection con = (PooledConnection)itr.next();
        anID[i] = con.getID();
        astrName[i] = con.getFriendlyName();
        astrStatus[i] = "Inactive";
        astrHost[i] = con.getHost();
        astrLastError[i] = con.getLastError();
        afRemove[i] = con.getRemoveFlag();
        i++;
      }
    }

    // pack the arrays in the hash table
    Hashtable hash = new Hashtable();
    hash.put("ID",anID);
    hash.put("Name",astrName);
    hash.put("Status",astrStatus);
    hash.put("Host",astrHost);
    hash.put("Last Error",astrLastError);
    hash.put("Remove",afRemove);

    return hash;
  }

  /**
   * Register a job with this manager so that it gets a unique job
   * number and appears in the job list.
   * @see unregister
   */
  protected void register(JobThread job)
  {
    synchronized(m_lstJobs)
    {
      m_lstJobs.add(job);
      // The ID is taken under the list lock, so concurrent registrations get distinct IDs; the
      // first job is 0.
      job.setID(m_nJobIDCounter++);
    }
  }

  /**
   * Remove a job from the job list.
   * @see register
   */
  protected void unregister(JobThread job)
  {
    synchronized(m_lstJobs)
    {
      m_lstJobs.remove(job);
    }
  }

  /**
   * Find the <code>JobThread</code> for a job ID.
   */
  protected JobThread findJob(int nJobID)
  {
    synchronized(m_lstJobs)
    {
      // find the job thread
      Iterator itr = m_lstJobs.iterator();

      while (itr.hasNext())
      {
        JobThread job = (JobThread)itr.next();

        if (job.getID()==nJobID)
          return job;
      }
    }

    return null;
  }

  /**
   * Interrupt a batch job thread and set its canceled flag.
   * @param nJobID ID of the job to interrupt
   * @see cancelJob
   */
  public void interruptJob(int nJobID)
  {
    JobThread job = findJob(nJobID);

    if (job!=null)
      job.cancel(false);
  }

  /**
   * Cancel a batch job thread and set its canceled flag.
   * @param nJobID ID of the job to cancel
   * @see interruptJob
   */
  public void cancelJob(int nJobID)
  {
    JobThread job = findJob(nJobID);

    if (job!=null)
      job.cancel(true);
  }

  /**
   * Get information about all active jobs.
   * @return information about each running job packed into a
   *    <code>Map</code> object.  The keys are
   *    <code>"ID"</code>, <code>"User"</code>, <code>"Job"</code>,
   *    <code>"UserJobId"</code>,  <code>"Connection"</code>,
   *    and <code>"Canceled"</code>.  Each value is an array.
   */
  public Map getJobInfo(String strUser)
  {
    synchronized(m_lstJobs)
    {
      // transfer to temporary LinkedLists
      LinkedList lstID = new LinkedList();
      LinkedList lstUser = new LinkedList();
      LinkedList lstDescription = new LinkedList();
      LinkedList lstUserJobId = new LinkedList();
      LinkedList lstConnection = new LinkedList();
      LinkedList lstCanceled = new LinkedList();

      // find the job thread
      Iterator itr = m_lstJobs.iterator();

      while (itr.hasNext())
      {
        JobThread job = (JobThread)itr.next();

        // copy the job info we need
        if ((strUser==null)||strUser.equals(job.getUser()))
        {
          lstID.add(new Integer(job.getID()));
          lstUser.add(job.getUser());
          lstDescription.add(job.getDescription());
          lstUserJobId.add(job.getUserJobId());
          lstConnection.add(job.getConnectionName());
          lstCanceled.add(new Boolean(job.isCanceled()));
        }
      }

      // transfer to native int[] and boolean[]
      int size = lstID.size();
      // The ID and canceled lists grow together, so both arrays have the same length and one pair
      // of iterators fills them.
      int[] anJobID = new int[size];
      boolean[] fCanceled = new boolean[lstCanceled.size()];
      int i=0;
      itr = lstID.iterator();
      Iterator itrBoolean = lstCanceled.iterator();

      while (itr.hasNext())
      {
        anJobID[i] = ((Integer)itr.next()).intValue();
        fCanceled[i] = ((Boolean)itrBoolean.next()).booleanValue();
        i++;
      }

      // pack the arrays in a Map for display
      Hashtable hash = new Hashtable();
      // The zero-length String[] makes toArray return a String[] even for an empty list, so every
      // value in the map is an array that callers can cast.
      String[] dummy = new String[0];   // this guarantees an array return
      hash.put("ID",anJobID);
      hash.put("User",lstUser.toArray(dummy));
      hash.put("Job",lstDescription.toArray(dummy));
      hash.put("UserJobId",lstUserJobId.toArray(dummy));
      hash.put("Connection",lstConnection.toArray(dummy));
      hash.put("Canceled",fCanceled);
      return hash;
    }
  }

  /**
   * Start a batch job in its own thread.
   * @param request HttpServletRequest
   * @param strSplusCode String
   * @param strDescription String
   * @param strUser String
   * @param strEmailAddress String
   * @param strWorkingDir String
   * @param strBodyOfEmail String
   * @param strUserJobId String
   * @return boolean
   */
  public boolean submitJob(HttpServletRequest request,
                           String strSplusCode,
                           String strDescription,
                           String strUser,
                           String strEmailAddress,
                           String strWorkingDir,
                           String strBodyOfEmail,
                           String strUserJobId)
  {
    CWD cwd;

    // With no request there is no CWD, as for eval(). A working directory selects the batch
    // directory manager; otherwise the user's interactive one is used.
    if (strWorkingDir!=null)
      cwd = (request==null) ? null : getCWD(request, strWorkingDir);
    else
      cwd = (request==null) ? null : getCWD(request);

    JobThread thread = new JobThread(this,
                                     cwd,
                                     strSplusCode,
                                     strDescription,
                                     strUser,
                                     strEmailAddress,
                                     strBodyOfEmail,
                                     strUserJobId);

    thread.start();
    // Always true: the job runs in its own thread, and its outcome reaches the user only by email
    // and log.
    return true;
  }

  /**
   * Helper method to email the output and interesting information about
   * a job's results.
   */
  protected void sendEmail(String strEmailAddress,
                           String strSubject,
                           String strBody)
  {
    if ((strEmailAddress==null)||(strEmailAddress.length()==0))
      return;

    // Failures are logged, not thrown, so sending mail never raises an error in the job thread.
    try
    {
      URL urlEmail = new URL("mailto:" + strEmailAddress);
      URLConnection conn = urlEmail.openConnection();

      // A mailto connection is write-only, so input is disabled and output enabled before
      // connect().
      conn.setDoInput(false);
      conn.setDoOutput(true);
      conn.connect();

      // Now open streams and send email via the SMTP mail agent of
      // the web server.
      PrintWriter os = new PrintWriter(new OutputStreamWriter(conn.getOutputStream()));

      os.println("From: \"S-PLUS Batch Job Manager (do not reply)\" <nobody>");
      // line breaks in header values would start new headers
      os.println("To: " + strEmailAddress.replace('\r', ' ').replace('\n', ' '));

      if (strSubject!=null)
        os.println("Subject: " + strSubject.replace('\r', ' ').replace('\n', ' '));

      // The blank line ends the headers; everything after it is the message body.
      os.println("");

      if (strBody!=null)
        os.println(strBody);

      os.close();
    }
    catch (MalformedURLException e)
    {
      log("Bad email address (" + strEmailAddress + "):\n\t" + e.getMessage());
    }
    catch (IOException ioe)
    {
      log("IO error sending email message:\n\t" + ioe.getMessage());
    }
  }

  /**
   * Submit an s-plus statement as a batch maintenance job.
   * @param code s-plus code to execute
   * @param bReturnOutput not used
   * @param bReturnLog not used
   * @param bReturnErrors not used
   * @param bReturnXML not used
   * @param bIgnoreError not used
   * @return always null
   * @exception RemoteException declared by <code>Evaluator</code>
   */
  public SplusDataResult eval(String code, boolean bReturnOutput, boolean bReturnLog,
      boolean bReturnErrors, boolean bReturnXML, boolean bIgnoreError) throws RemoteException
  {
    // Call submitJob, since it will turn back around and re-connect
    String strUser = "system";
    String strEmailAddress = null;
    String strDescription = "maintenance";
    String strUserJobId = null;
    String strBodyOfEmail = null;
    String strWorkingDir = null;

    // Runs the code as a job for user "system" with no email address, so its results are not
    // mailed, and the caller receives null at once.
    submitJob(null, code, strDescription, strUser, strEmailAddress,
              strWorkingDir, strBodyOfEmail, strUserJobId);

    // the job runs asynchronously, so no data is returned
    return null;
  }

  /**
   * Log a message.
   * @param strMsg String message
   */
  public void log(String strMsg)
  {
    strMsg = "S-PLUS Batch Manager:  " + strMsg;

    // Every message goes to standard output; the context log is added when a context exists.
    System.out.println(strMsg);

    if (m_ctx!=null)
      m_ctx.log(" " + strMsg);
    else
      System.out.println("(Batch Manager needs context for logging.)");
  }

  /**
   * This class runs an S-PLUS task in another thread and emails
   * the result when it finishes.
   */
  protected static class JobThread extends Thread
  {
    protected int        m_nID;
    protected CWD        m_cwd;
    protected String     m_strSplusCode;
    protected String     m_strDescription;
    protected String     m_strUser;
    protected String     m_strEmailAddress;
    protected String     m_strBodyOfEmail;
    protected String     m_strUserJobId;
    protected PooledConnection m_con;
    protected Boolean    m_bCanceled;

    private final SpBatchManager batchManager;

    protected static final int ERROR_RMI      = -3;
    protected static final int ERROR_SPLUS    = -2;
    protected static final int ERROR_CANCELED = -1;
    protected static final int OK_DATA        = 1;
    protected static final int OK_NO_DATA     = 2;

    public JobThread(SpBatchManager batchManager,
                     CWD cwd,
                     String strSplusCode,
                     String strDescription,
                     String strUser,
                     String strEmailAddress,
                     String strBodyOfEmail,
                     String strUserJobId)
    {
      this.batchManager = batchManager;
      m_con = null;
      m_bCanceled = new Boolean(false);
      m_cwd = cwd;
      m_strSplusCode = strSplusCode;
      m_strDescription = strDescription;
      m_strUser = strUser;
      m_strEmailAddress = strEmailAddress;
      m_strBodyOfEmail = strBodyOfEmail;
      m_strUserJobId = strUserJobId;
    }

    public void setID(int nJobID)
    {
      m_nID = nJobID;
    }

    public int getID()
    {
      return m_nID;
    }

    public String getUser()
    {
      return m_strUser;
    }

    public String getDescription()
    {
      return m_strDescription;
    }

    public String getUserJobId()
    {
      return m_strUserJobId;
    }

    public String getConnectionName()
    {
      return (m_con!=null) ? m_con.getFriendlyName() : "(waiting)";
    }

    protected void setCanceled(boolean fCanceled)
    {
      // The job itself is the lock, since the flag object is replaced here.
      synchronized(this)
        { m_bCanceled = new Boolean(fCanceled); }
    }

    public boolean isCanceled()
    {
      return m_bCanceled;
    }

    protected void cancel(boolean fReleaseCnxn)
    {
      // set the flag
      setCanceled(true);

      // read once, since checkIn can clear it meanwhile
      PooledConnection con = m_con;

      // A null connection means the job is still waiting in checkout, so the thread is
      // interrupted, and the flag set above makes run() report a cancel. cancelJob passes true and
      // interruptJob passes false.
      if (con==null)
      {
        // job is waiting to run
        synchronized(batchManager.m_pool)
          { this.interrupt(); }
      }
      else
      {
        // job is running
        if (fReleaseCnxn)
          con.cancel();
        else
          con.interrupt();
      }
    }

    public void run()
    {
      Date startTime = new Date();
      // Registration happens in the job's own thread, so a job has no ID and cannot be found by
      // cancelJob or interruptJob until run() starts. Registering before checkout lets a job that
      // is waiting for a session appear in getJobInfo as "(waiting)".
      batchManager.register(this);

      // check out an S-PLUS session
      m_con = batchManager.checkOutConnection(m_cwd);

      // A job canceled while waiting can still receive a connection. It then takes the else
      // branch, which returns that connection and mails the no-session message.
      if ((m_con!=null)&&!isCanceled())
      {
        // got the connection
        String strBodyOfMessage = "";
        // Every path through the try below overwrites this 0, which matches no case in
        // composeEmail.
        int nStatus = 0;
        batchManager.log("Job " + m_nID + " sent to S-PLUS");

        // If getStringData throws SplusBadDataException, the job is reported as completed without
        // data rather than as an error.
        try
        {
          // evaluate the code
          SplusDataResult sdr = m_con.eval(m_strSplusCode, false, true, true, true, false);

          if (sdr.hasError())
          {
            nStatus = ERROR_SPLUS;
            strBodyOfMessage =
                "S-PLUS error:  " + sdr.getError() + "\n";
          }
          else
          {
            try
            {
              // try to get the text output of the session
              String[] astrData = sdr.getStringData();
              nStatus = OK_DATA;

              for (int i=0; i<astrData.length; i++)
                strBodyOfMessage += astrData[i] + '\n';
            }
            catch (SplusBadDataException e)
            {
              // no data returned
              nStatus = OK_NO_DATA;
              strBodyOfMessage = "Your job completed successfully.\n";
            }
          }

          batchManager.log("Job " + m_nID + " finished in S-PLUS.");
        }
        catch (RemoteException re)
        {
          // A RemoteException after a cancel is reported as a cancel; only otherwise is it treated
          // as an RMI error.
          if (isCanceled())
          {
            strBodyOfMessage = "Your job was canceled.\n";
            nStatus = ERROR_CANCELED;
            batchManager.log("Job " + m_nID +
                        " canceled running S-PLUS");
          }
          else
          {
            // something weird happened
            strBodyOfMessage =
                "Your job encountered an RMI error and did not complete.  " +
                "Please resubmit the job.\n";
            nStatus = ERROR_RMI;
            batchManager.log("Job " + m_nID +
                        " encountered an RMI error calling S-PLUS:\n\t" +
                        re.toString() + "\n\t" + m_con.getLastError());
          }
        }

        // release the pooled session
        checkIn();

        // remove the job from the list
        batchManager.unregister(this);

        // formulate and send an email 
        composeEmail(nStatus, strBodyOfMessage, startTime);
      }
      else
      {
        batchManager.log("Job " + m_nID + 
                    (isCanceled() ? " canceled." : 
                                    " failed to get an S-PLUS session"));

        if (m_con!=null)
          checkIn();

        // remove the job from the list
        batchManager.unregister(this);

        // show that no connections are available
        composeEmail(ERROR_SPLUS,
                     "No S-PLUS sessions available.",
                     startTime);
      }
    }

    protected void composeEmail(int nStatus,
                                String strBodyOfMessage,
                                Date startTime)
    {
      // With no address no email is sent, so the job's outcome is visible only in the log.
      if ((m_strEmailAddress==null)||(m_strEmailAddress.length()==0))
        return;

      // try to email the results
      String strSubject = "job \"" + m_strDescription + "\" ";

      // For example, the description "nightly" with OK_DATA gives the subject: job "nightly"
      // completed. Both error codes give "ERROR".
      switch (nStatus)
      {
        case ERROR_SPLUS:
        case ERROR_RMI:
          strSubject += "ERROR";
          break;

        case ERROR_CANCELED:
          strSubject += "was canceled";
          break;

        case OK_DATA:
        case OK_NO_DATA:
          strSubject += "completed";
          break;
      }
      strBodyOfMessage += "\nJob ID:        " + m_nID + '\n' +
                          "Description:   " + m_strDescription + '\n' +
                          "Submitted by:  " + m_strUser + '\n' +
                          "Start Time:    " + startTime.toString() + '\n' +
                          "End Time:      " + new Date().toString() + '\n' +
                          m_strBodyOfEmail;

      batchManager.sendEmail(m_strEmailAddress, strSubject, strBodyOfMessage);
    }

    /**
     * run() calls this before unregister and composeEmail, so the session is back in the pool
     * before any email is sent. The canceled flag is passed as bClearError, and m_con is cleared so
     * that getConnectionName reports "(waiting)" afterwards.
     */
    protected void checkIn()
    {
      synchronized(this)
      {
        // release the object back to the pool
        batchManager.checkInConnection(m_con, m_bCanceled.booleanValue());

        // remove the connection.
        m_con = null;
      }
    }
  }
}
