package com.dorvilix.webapp;

import java.io.File;
import java.io.FileFilter;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Maintains a repository for S-PLUS-generated graphs 
 * and removes old files from the repository.
 *
 * This class creates a folder under the web application's root directory,
 * in which the servlet stores S-PLUS-generated graphs.  Periodically, it
 * deletes files from this folder that are older than a configured age.
 */
public class GraphsManager
{
	/**
	 * Key for storing the GraphsManager in the servlet context.
	 */
	public static final String GRAPHS_MANAGER = "GraphsManager";

	/**
	 * The servlet context of the Web app.
	 */
	protected ServletContext m_ctx = null;
	
	/**
	 * Server host folder for storing SJava-generated graph images.
	 */
	protected String m_strGraphsPath = null;
	
	/**
	 * Location of the file path for storing SJava-generated 
   * graph images.
	 */
	protected String m_strGraphsUrl = "/splus/";	
	
	/**
	 * Starts a task to periodically delete old files from
	 * the directory in which SJava stores generated graph Images.
	 *
	 */
	protected Timer m_timer;
	
	public String getGraphsPath()
	{
		return m_strGraphsPath;
	} // getGraphsPath	
		
	public String getCodeBase(HttpServletRequest req)
	{
		StringBuffer buff = new StringBuffer();
		buff.append(req.getContextPath());
		buff.append(m_strGraphsUrl);
		return buff.toString();
	} // getCodeBase
	
	/**
	 * Returns the GraphsManager running in the supplied Web app, 
	 * creating one if necessary.
	 */
	public static GraphsManager getManager(ServletContext ctx)
	{
		synchronized (ctx)
		{
			GraphsManager mgr = (GraphsManager)
					ctx.getAttribute(GRAPHS_MANAGER);
			if (mgr == null)
			{
				mgr = new GraphsManager(ctx);
			 	ctx.setAttribute(GRAPHS_MANAGER, mgr);
			} // endif
			return mgr;
		} // endsync
	} // getManager


	/**
	 * Constructs the Manager for a Web app's context.
	 * @param servletContext the ServletContext of the
	 *        application
	 */
	public GraphsManager(ServletContext servletContext)
	{
	 	m_ctx = servletContext;

		// set up the graphs folder and the purge timer
		setupStorage();
		setupTimer();
	} // constructor


	/**
	 * Performs shutdown operations.
	 */
	public synchronized void shutDown()
	{
		m_timer.cancel();
		deletePageFiles(0);
	} // shutDown


	/**
	 * Checks the context's init parameters for a SJava-generated graph image
	 * folder, and if the path isn't specified then guesses one.
	 */
	protected boolean setupStorage()
	{
		String strName = m_ctx.getInitParameter("graphs-directory");		 
		if (strName != null)
		{
			// ensure that the path starts from the context root and is
			// slashified
			if (strName.length() == 0 || strName.charAt(0) != '/')
			{
				strName = new StringBuffer().append('/').append(strName).toString();
			} // endif
			if (strName.charAt(strName.length() - 1) != '/')
		 	{
				strName = new StringBuffer().append(strName).append('/').toString();
			} // endif
			if (setupStorage(strName))
			{
				return true;
			} // endif
		} else
		{
			if (setupStorage("/splus/"))
			{
				return true;
			} // endif
		} // endif

		// fall back on the context root
		if (setupStorage("/"))
		{
			return true;
		} // endif

		return false;
	} // setupStorage(ctx)


	/**
	 * Attempts to make a folder for storing SJava-generated graph images. 
	 * Called by {@link #setupStorage() setupStorage()}.
	 * @param strDirectory the path to the folder
	 * @return <b>true</b> if the folder exists as a directory or was created,
	 * <b>false</b> if it exists as a file or an error occurs
	 */
	protected boolean setupStorage(String strDirectory)
	{
		// initially assign URL and URL path
		m_strGraphsUrl = strDirectory;
		m_strGraphsPath = m_ctx.getRealPath(m_strGraphsUrl);
		
		File graphsDir = new File(m_strGraphsPath);
		boolean bUsable;
		try
		{
			if (graphsDir.exists())
			{
				bUsable = graphsDir.isDirectory();
				if (bUsable)
				{
					log("Using " + m_strGraphsPath);
				} else
				{
					log("Can't use " + m_strGraphsPath
						+ ";\n\tit already exists as a file.");
				} // endif
				return bUsable;
			} // endif
			bUsable = graphsDir.mkdirs();
			if (bUsable)
			{
				log("Using " + m_strGraphsPath);
			} else
			{
				log("Can't use " + m_strGraphsPath
					+ ";\n\tunable to create the directory.");
			} // endif
			return bUsable;
		} catch (SecurityException e)
		{
			bUsable = false;
			log("Can't access " + m_strGraphsPath
				+ "\n\tdue to security constraints.");
			return bUsable;
		} // endtry
	} // setupStorage(String directory)


	/**
	 * Sets up a repeating timer to delete old S-PLUS-generated graphs
	 * at a fixed interval.
	 */
	protected void setupTimer()
	{	
		// cleanup startup parameters	
		long lInterval = 24 * 60;	
		String strInterval = m_ctx.getInitParameter("graphs-delete-interval-minutes");
		if (strInterval != null)
		{
			try
			{
				lInterval = Integer.parseInt(strInterval);
			} catch (NumberFormatException exc)
			{
				log("Unable to parse deletion interval:\n" + exc.getMessage());
			} // endtry
		} // endif

		Date dateStart = null;
		strInterval = m_ctx.getInitParameter("graphs-delete-start-time");
		if (strInterval != null)
		{
			int nFormats[] = { DateFormat.SHORT, DateFormat.MEDIUM,
								DateFormat.LONG, DateFormat.FULL };
			for (int nF = 0; nF < nFormats.length; ++nF)
			{
				try
				{
					DateFormat dateTimeFormat = DateFormat.getTimeInstance(nFormats[nF]);
					Date dateTime = dateTimeFormat.parse(strInterval);
					dateStart = SpUtils.nextDateAtTime(dateTime);
					break;
				} catch (ParseException exc)
				{
					// try the next format
				} // endtry
			} // endfor
			if (dateStart == null)
			{
				log("Unable to parse start time \""
					+ strInterval + "\"");
			} // endif
		} // endif

		// create default start date
		if (dateStart == null)
		{
			dateStart = new Date();
			dateStart.setTime(dateStart.getTime()
				+ lInterval * 60 * 1000);
		} // endif

		// cleanup starup parameters
		long lAge = 6 * 60;
		String strAge = m_ctx.getInitParameter("graphs-delete-age-minutes");
		if (strAge != null)
		{
			try
			{
				lAge = Integer.parseInt(strAge);
			} catch (NumberFormatException exc)
			{
				log("Unable to parse deletion age:\n" + exc.getMessage());
			} // endtry
		} // endif

		// log purge schedule starting at scheduled time
		log("Deleting files at least "
			+ lAge + " minutes old"
			+ "\n\tevery " + lInterval + " minutes"
			+ " starting "
			+ DateFormat.getDateTimeInstance().format(dateStart)
			+ ".");

		// set up the timer
		m_timer = new Timer();
		m_timer.scheduleAtFixedRate(
			new DeletePageFilesTask(lAge*60*1000),		// age to purge
			dateStart, lInterval * 60 * 1000);
	} // setupTimer


	/**
	 * Deletes files from the directory in which S-PLUS-generated
	 * graph are stored.
	 * @param age delete files older than this many milliseconds.
	 */
	protected void deletePageFiles(final long age)
	{
		if (m_strGraphsUrl.equals("/"))
		{
			return;
		} // endif
		
		File dirGraphsTmp = new File(m_strGraphsPath);	
		if (!dirGraphsTmp.exists() || !dirGraphsTmp.isDirectory())
		{
			return;
		} // endif
		
		final long lThreshhold = System.currentTimeMillis() - age;
		File[] files = dirGraphsTmp.listFiles(
			new FileFilter()
			{
				public boolean accept(File pathname)
				{
					return !pathname.getName().equals("spjgraph.jar")
						&& pathname.lastModified() < lThreshhold;
				} // accept	
			});
		for (int nFile = 0; nFile < files.length; ++nFile)
		{
			files[nFile].delete();
		} // endfor
	} // deletePageFiles


	/**
	 * Logs a message indicating the results of a setup
	 * step related to this manager.
	 * The message is output to the standard output
	 * and is also available via the servlets context log.
	 * @param s the message.
	 */
	protected void log(String s)
	{
		String strFull = "Graphs Manager:  " + s;
		System.out.println(strFull);
		m_ctx.log(" " + strFull);
	} // log
	
	/**
	 * The timer task for purging old files.
	 */
	protected class DeletePageFilesTask extends TimerTask
	{
		/**
		 * Purge files this many milliseconds old.
		 */
		protected long m_nAge = 0;

		/**
		 * Sets the age of files to purge.
		 * @param age delete files older than this many milliseconds
		 */
		public void setAge(long age)
		{
			m_nAge = age;
		} // setAge
		
		/**
		 * Contructs the task for a purge of files of a particular age.
		 * @param age delete files older than this many milliseconds
		 */
		public DeletePageFilesTask(long age)
		{
			m_nAge = age;
		} // constructor

		/**
		 * Removes the S-PLUS-generated graph files.
		 */
		public void run()
		{
			deletePageFiles(m_nAge);

		} // run
	} // class DeletePageFilesTask
} // class GraphsManager
