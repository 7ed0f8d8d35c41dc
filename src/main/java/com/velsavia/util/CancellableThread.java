/*
 * Holds a cancel request in two forms: a volatile boolean that the thread's own work can poll, and
 * a Flag object that can be handed to operations it runs. cancel sets both, and nothing ever
 * clears either one.
 */
package com.velsavia.util;

/**
 * A thread that can be asked to stop: it checks {@link #stopRequested()} at points where it can stop cleanly.
 */
public class CancellableThread extends Thread
{
	/**
	 * Set when the thread is asked to stop.
	 */
	private volatile boolean cancelled = false;

	/**
	 * The flag that the thread's work watches, set when the thread is cancelled.
	 */
	protected final Flag flag = new Flag();

	/**
	 * Creates the thread.
	 */
	public CancellableThread()
	{
		super();
	}

	/**
	 * Asks this thread to stop at its next opportunity.
	 */
	public void cancel()
	{
		this.cancelled = true;
		// Setting the flag as well lets code that holds only the Flag see the request.
		this.flag.set();
	}

	/**
	 * Tells whether this thread has been asked to stop.
	 *
	 * @return true if {@link #cancel()} has been called.
	 */
	public boolean stopRequested()
	{
		return this.cancelled;
	}

	/**
	 * A flag, shared between a slow operation and whoever may cancel it.
	 */
	public static class Flag
	{
		/**
		 * Volatile, so a set made on one thread is seen by isSet on another thread without
		 * locking.
		 */
		private volatile boolean set = false;

		/**
		 * Sets the flag, asking the operation to stop.
		 */
		public void set()
		{
			this.set = true;
		}

		/**
		 * Tells whether the flag is set.
		 *
		 * @return true if the flag is set.
		 */
		public boolean isSet()
		{
			return this.set;
		}
	}
}
