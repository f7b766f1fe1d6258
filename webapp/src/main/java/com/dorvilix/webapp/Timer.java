package com.dorvilix.webapp;

import java.util.Date;
import java.util.Vector;

/**
 * A facility for scheduling tasks for future execution 
 * in a background thread.  Like Timer
 * in <code>java.util</code>,
 * but includes support for repetitive
 * tasks that do not execute overlapping.
 */
public class Timer
{
	/**
	 * The tasks to run.
	 */
	protected Vector m_vecTask = new Vector();
	
	/**
	 * The date/times that the tasks should run.
	 */
	protected Vector m_vecNextScheduledTime = new Vector();
	
	/**
	 * The frequency at which the tasks should run, in milliseconds.
	 */
	protected Vector m_vecPeriod = new Vector();
	
	/**
	 * Indicates whether this timer has been cancelled.
	 */
	protected boolean m_bCanceled = false;
	
	/**
	 * The thread in which tasks are run.
	 */
	protected TimerThread m_thdTimer = new TimerThread(this);

	public Timer()
	{
		m_thdTimer.start();
	} // Timer
	
	
	/**
	 * Stops the timer thread; no further task executions are started.
	 */
	public synchronized void cancel()
	{
		m_bCanceled = true;
		notifyAll();
	} // cancel


	/**
	 * Schedules a task for repetitive execution at fixed intervals.
	 * Same as {@link #scheduleAtFixedRate(TimerTask, Date, long)}.
	 *
	 * @param task the task to schedule
	 * @param date the time at which the task is first to be executed
	 * @param period the frequency of task execution, in milliseconds
	 */
	public void schedule(TimerTask task, Date date,
	                               long period)
	{
		scheduleAtFixedRate(task, date, period);
	} // schedule
	

	/**
	 * Schedules a task for repetitive execution at fixed intervals.
	 * 
	 * The task first runs after <i>delay</i> milliseconds and then
	 * every <i>period</i> milliseconds; a <i>period</i> of zero or less
	 * runs it only once.  The next execution
	 * does not start until the previous execution has completed; missed
	 * executions are skipped.
	 * 
	 * @param task the task to schedule
	 * @param delay the number of milliseconds prior to the first task run
	 * @param period the frequency of task execution, in milliseconds
	 */
	public synchronized void scheduleAtFixedRate(TimerTask task, 
														long delay, long period)
	{
		m_vecTask.add(task);
		m_vecNextScheduledTime.add(new Long(System.currentTimeMillis() + delay));
		m_vecPeriod.add(new Long(period));
		notifyAll();
	} // scheduleAtFixedRate
	
	
	/**
	 * Schedules a task for repetitive execution at fixed intervals.
	 * 
	 * The task first runs at <i>date</i> and then
	 * every <i>period</i> milliseconds; a <i>period</i> of zero or less
	 * runs it only once.  The next execution
	 * does not start until the previous execution has completed; missed
	 * executions are skipped.
	 * 
	 * @param task the task to schedule
	 * @param date the time at which the task is first to be executed
	 * @param period the frequency of task execution, in milliseconds
	 */
	public synchronized void scheduleAtFixedRate(TimerTask task,
															Date date, long period)
	{
		m_vecTask.add(task);
		m_vecNextScheduledTime.add(new Long(date.getTime()));
		m_vecPeriod.add(new Long(period));
		notifyAll();
	} // scheduleAtFixedRate
	
	
	/**
	 * Runs due tasks and waits for the next one until the timer is cancelled.
	 */
	protected synchronized void handleTasks()
	{
		long lDelay;
		while (!m_bCanceled)
		{
			lDelay = runTasks();
			try {
				if (lDelay < 0)
				{
					wait();
					continue;
				} // endif
				wait(lDelay + 3);			
			} catch (InterruptedException exc)
			{
			} // endtry
		} // endwhile
	} // handleTasks	
	
	
	/**
	 * Runs, in the timer thread, the earliest scheduled task if it is due,
	 * and repeats until no task is due.
	 * @return a delay prior to the next task execution, in milliseconds, or
	 *  -1 if no more task executions are pending
	 */	
	protected long runTasks()
	{
		if (m_vecTask.size() == 0)
		{
			return -1L;
		} // endif
		int nTaskToRun = 0;
		long lMinimumDelay = ((Long) m_vecNextScheduledTime.get(0)).longValue();
		for (int nTask = 1; nTask < m_vecTask.size(); ++nTask)
		{		
			long lDelay = ((Long) m_vecNextScheduledTime.get(nTask)).longValue();
			if (lDelay < lMinimumDelay)
			{
				lMinimumDelay = lDelay;
				nTaskToRun = nTask;
			} // endif
		} // endfor
		
		long lCurrentTime = System.currentTimeMillis();
		
		// return a delay value to make the next call to runTasks
		// after the scheduled execution
		if (lMinimumDelay > lCurrentTime)
		{
			return lMinimumDelay - lCurrentTime;
		} // endif

		// if we made it here, then we're going to actually run the task
		runTask(nTaskToRun);
		
		// recurse to prepare for the next task execution
		return runTasks();
	} // runTasks

	
	
	/**
	 * Calls the <code>run()</code> method for a specific task.
	 * @param nTask index of the task to run
	 */
	protected void runTask(int nTask)
	{
		TimerTask task = (TimerTask) m_vecTask.get(nTask);
		task.run();

		// remove this task from the list if it should not be rescheduled
		long lPeriod = ((Long) m_vecPeriod.get(nTask)).longValue();
		if (lPeriod <= 0)
		{
			m_vecTask.remove(nTask);
			m_vecNextScheduledTime.remove(nTask);
			m_vecPeriod.remove(nTask);
			return;
		} // endif
		
		// find the time for the next execution
		long lCurrentTime = System.currentTimeMillis();
		long lNextTime = ((Long) m_vecNextScheduledTime.get(nTask)).longValue() + lPeriod;
		if (lNextTime < lCurrentTime)
		{
			lNextTime += lPeriod * ((lCurrentTime - lNextTime) / lPeriod + 1);
		} // endif
		m_vecNextScheduledTime.set(nTask, new Long(lNextTime));
	} // runTask
	
	
	/**
	 * The thread in which tasks are run.
	 */
	protected static class TimerThread extends Thread
	{
		/**
		 * The Timer that this thread serves.
		 */
		private final Timer timer;

		protected TimerThread(final Timer timer)
		{
			this.timer = timer;
		} // TimerThread/1
		
		public void run()
		{
			timer.handleTasks();
		} // run		
	} // class TimerThread
} // class Timer
