/*
 * Each next() adds the fixed delay to the seed and returns it, giving evenly spaced times that are
 * never null.
 */
package com.valmeto.profiling.services.apiimpl.scheduler;

import java.util.Date;

public class TimeIterator extends ScheduleIterator
{

	private long delayInMillis;

	public TimeIterator(final long delayInMillis)
	{
		this.seed = new Date();
		this.delayInMillis = delayInMillis;
	}


	@Override
	public Date next()
	{
		final long newTime = (seed.getTime() + delayInMillis);
		this.seed = new Date(newTime);
		return this.seed;
	}

}
