package com.dorvilix.webapp;

/**
 * A task that can be scheduled for one-time or repeated
 * execution by a Timer.
 * Like
 * TimerTask in <code>java.util</code>, but run by the
 * <code>Timer</code> of this package in its own thread.
 */
abstract public class TimerTask implements Runnable
{
	/**
	 * The action to be performed by this timer task.
	 */
	abstract public void run();
} // class TimerTask
