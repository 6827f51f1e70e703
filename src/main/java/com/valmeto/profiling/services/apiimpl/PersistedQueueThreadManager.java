package com.valmeto.profiling.services.apiimpl;

import com.valmeto.profiling.services.apiimpl.dao.PersistentQueueManagerDAO;
import com.valmeto.profiling.services.apiimpl.dao.ProfileResultManagerDAO;
import com.valmeto.profiling.services.util.ProfilingLogger;

/**
 * Handles the lifecycle of the persistent queue threads. 
 */
public class PersistedQueueThreadManager {
	// Whether the threads have been started or not
	private volatile boolean hasStarted = false;

	private ProfilingLogger log = ProfilingLogger.getLogger(PersistedQueueThreadManager.class);
	
	// Threads
	private RunnableProfileTaskFinder runnablePTF = null;
	private CancellableProfileTaskFinder cancellablePTF = null;
	
	private static PersistedQueueThreadManager persistedQueueThreadManager = new PersistedQueueThreadManager();
	
	private PersistedQueueThreadManager()
	{
		
	}
	
	public static PersistedQueueThreadManager getInstance()
	{
		return persistedQueueThreadManager;
	}
	
	/**
	 * Starts the PQ threads. 
	 * 
	 * @param containerDIS
	 * @param persistedQueueDAO
	 * @param resultManagerDAO
	 * @param monitoringStatsCreator MonitoringStatsCreator used for profiling stats
	 */
	public synchronized void startPQThreads (String containerDIS,
						PersistentQueueManagerDAO persistedQueueDAO,
						ProfileResultManagerDAO resultManagerDAO, MonitoringStatsCreator monitoringStatsCreator)
	{
		// Repeated calls after a successful start do nothing. If any step throws, the error is
		// only logged and hasStarted stays false, so a later call builds both finders again from
		// scratch.
		if (!hasStarted) {
			try {
				//create the runnable ProfileTaskFinder
				runnablePTF = new RunnableProfileTaskFinder();
				runnablePTF.setContainerDISName(containerDIS);
				runnablePTF.setPersistentQueueDAO(persistedQueueDAO);
				runnablePTF.setResultManagerDAO(resultManagerDAO);
				//create the cancellable ProfileTaskFinder
				cancellablePTF = new CancellableProfileTaskFinder();
				cancellablePTF.setContainerDISName(containerDIS);
				cancellablePTF.setPersistentQueueDAO(persistedQueueDAO);
				cancellablePTF.setResultManagerDAO(resultManagerDAO);
				//start threads
				runnablePTF.start(monitoringStatsCreator);
				cancellablePTF.start();
				// Set only after both start calls have returned.
				hasStarted = true;
				log.info("Successfully started profiling PQ threads");
			}
			catch (Throwable t) {
				log.error(t);
			}
		}		
	}
	
	/** Stops the PQ threads. 
	 * @param wait Whether the method should block until all the threads are guaranteed to terminate or just signal for them to stop 
	 * @throws InterruptedException
	 */
	public synchronized void stopPQThreads (boolean wait) throws InterruptedException
	{
		// Does nothing if the threads were never started. After a stop, startPQThreads may start
		// them again.
		if (hasStarted) {
			runnablePTF.stop(wait);
			cancellablePTF.stop(wait);
			hasStarted = false;			
			log.info("Successfully stopped profiling PQ threads");
		}
	}
	
	/**
	 * Not synchronized; hasStarted is volatile, so this read sees the latest value written by
	 * start or stop.
	 */
	public boolean pqThreadsStarted ()
	{
		return hasStarted;
	}
}
