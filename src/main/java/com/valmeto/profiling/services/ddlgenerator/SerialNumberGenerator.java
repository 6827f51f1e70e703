package com.valmeto.profiling.services.ddlgenerator;

/**
 * Provides 'serial' numbers.
 * A serial number is an integer starting from the number provided initially.
 * 
 *
 */
class SerialNumberGenerator
{
	private int nextNumber;
	
	private int initialNumber;
	
	SerialNumberGenerator(final int initialNumber)
	{
		this.initialNumber = initialNumber;
		nextNumber = initialNumber;
	}
	
	/**
	 * Returns the current number and then advances, so the first call yields initialNumber.
	 */
	int getAndIncrement()
	{
		return nextNumber++;
	}
	
	int get()
	{
		return nextNumber;
	}
	
	/**
	 * Restores the starting number; numbers handed out earlier can repeat after this.
	 */
	void reset()
	{
		nextNumber = initialNumber;
	}
	
	@Override
	public String toString()
	{
		return new StringBuilder()
			.append("Initial Number: ")
			.append(initialNumber)
			.append(",")
			.append("Next Number: ")
			.append(nextNumber)
			.toString();
	}
}
