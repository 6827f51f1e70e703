/*
 * Holds one lazily built purge scheduler as an enum constant. The first schedule() reads
 * PurgeSchedulerCycleTime in seconds and converts it to milliseconds. init then wraps a
 * PurgeResultSchedulerTaskImpl and a TimeIterator in a Scheduler. suspend() reads
 * PurgeSchedulerSuspendTimeout the same way, while resume and cancel do nothing until the
 * scheduler exists.
 */
package com.valmeto.profiling.services.apiimpl.scheduler;

import com.valmeto.profiling.services.apiimpl.purge.impl.PurgeResultSchedulerTaskImpl;
import com.valmeto.profiling.services.util.DPProperties;

public enum SchedulerFacadeFactoryEnum
{
	PURGE_JOB_SCHEDULER
	{
		private volatile Scheduler scheduler = null;

		@Override
		public void init(long timeCycle)
		{
			final SchedulerTask purgeTask = new PurgeResultSchedulerTaskImpl();
			ScheduleIterator it = null;
			// A missing or unparsable property leaves -1, which falls back to 60 s, i.e. 60000 ms.
			if (timeCycle < 0)
				timeCycle = DEFAULT_SCHEDULER_WAIT_TIME * 1000;
			it = new TimeIterator(timeCycle);
			this.scheduler = new Scheduler(purgeTask, it);
			// A zero cycle makes the task untimed, so it runs when the last suspension is resumed
			// instead of from the timer.
			if (timeCycle == 0)
			{
				scheduler.setTimed(false);
			}
		}

		public synchronized void schedule() throws IllegalStateException
		{
			long timeCycle = -1;
			if (scheduler == null)
			{
				// get the property from the dpprops file;
				// IF NOT FOUND THEN SET IT TO DEFAULT VALUE

				try
				{
					timeCycle = Long.parseLong(DPProperties.getInstance().getProperty(
							"PurgeSchedulerCycleTime", "-1"));
					// CONVERT THE cycleTime to millis
					if (timeCycle != -1)
					{
						// Example: 300 seconds becomes 300000 ms.
						timeCycle = timeCycle * 1000;
					}
				}
				catch (Exception e)
				{
				}
				init(timeCycle);
			}
			scheduler.schedule();
		}

		@Override
		public void suspend()
		{
			synchronized (this)
			{
				// Builds the scheduler and also arms its first run before suspending.
				if (scheduler == null)
					schedule();
			}

			long timeOut = -1;
			// get the property from the dpprops file
			try
			{
				timeOut = Long.parseLong(DPProperties.getInstance().getProperty(
						"PurgeSchedulerSuspendTimeout", "-1"));
				// CONVERT THE timeout to millis
				if (timeOut != -1)
				{
					// -1 passes through unchanged and means no timeout.
					timeOut = timeOut * 1000;
				}
			}
			catch (Exception e)
			{
			}
			scheduler.suspend(timeOut);

		}

		@Override
		public void resume()
		{
			if (scheduler != null)
				scheduler.resume();
		}

		@Override
		public void cancel()
		{
			if (scheduler != null)
				scheduler.cancel();
		}

		@Override
		public synchronized <T extends ScheduleTaskHelper> T getScheduleTaskHelper(Class<T> type)
				throws ClassCastException
		{
			if (scheduler == null)
				init(-1);
			// Throws ClassCastException if the purge task is not of the requested type.
			return type.cast(scheduler.getSchedulerTask());
		}
	};

	static long DEFAULT_SUSPEND_TIMEOUT = -1;

	static long DEFAULT_SCHEDULER_WAIT_TIME = 60;

	public abstract void schedule() throws IllegalStateException;

	public abstract void suspend();

	public abstract void resume();

	public abstract void cancel();

	public abstract void init(long waitMillis);

	public abstract <T extends ScheduleTaskHelper> T getScheduleTaskHelper(Class<T> type)
			throws ClassCastException;

}
