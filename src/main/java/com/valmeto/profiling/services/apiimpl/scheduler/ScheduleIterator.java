package com.valmeto.profiling.services.apiimpl.scheduler;

import java.util.Date;

public abstract class ScheduleIterator 
{
	/**
	 * Stays null until a subclass constructor or setSeed sets it; next() advances from this value.
	 */
	protected Date seed = null;

	/**
	 * Returns date since the projectedDate is counted in the new seed date.
	 * 
	 * @return Date
	 */
	public abstract Date next();

	/**
	 * Set seed date used for calculation of new projectedDate.
	 * 
	 * @param date
	 *            The seed.
	 */
	public void setSeed(final Date date)
	{
		this.seed = date;
	}
}
