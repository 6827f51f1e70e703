package com.valmeto.profiling.services.apiimpl;

/**
 * This interface provides a way for one part of the application
 * to tell a waiting thread that it should be stopping
 *
 */
public interface ThreadStopListener {
	
	/**
	 * This notification is send whenever the state of the 
	 * ThreadStopper changes.
	 */
	void update();

}
