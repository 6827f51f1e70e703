/*
 * Runs a daemon thread that polls the persistent queue about every seven seconds for profile tasks
 * marked cancellable for this container's DIS. For each such task it stops the matching in-memory
 * job if that job is still running, then marks the task terminated. start() launches the thread
 * only from its initial state. stop() sets a volatile flag that is checked at the top of each loop
 * pass and can optionally join the thread. If a poll throws and the queue tables are reported
 * missing, the loop exits and asks PersistedQueueThreadManager to stop the queue threads without
 * waiting.
 */
package com.valmeto.profiling.services.apiimpl;

import com.valmeto.profiling.services.apiimpl.dao.PersistentQueueManagerDAOImpl;
import com.valmeto.profiling.services.model.ProfileStatus;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.Status;
import com.valmeto.profiling.services.util.exception.IdpMsg;

import java.util.List;

/* 
 *  This class is responsible for looking up the db for tasks which should be
 *  cancelled. If there is any task for which this is the case, this thread
 *  stops the running job and marks the task as terminated.
 */
public class CancellableProfileTaskFinder extends ExecuteImplCmn implements Runnable {
	private volatile boolean bStopRequestReceived = false;
	private Thread thread;
	
	CancellableProfileTaskFinder() {
		super(CancellableProfileTaskFinder.class);
		// The thread is created here but not started, and it is a daemon so it cannot keep the JVM
		// alive on its own.
		thread = new Thread(this, CancellableProfileTaskFinder.class.getSimpleName());
		thread.setDaemon(true);
	}
	
	void start() {
		// A second call, or a call after the thread has ended, does nothing instead of throwing
		// IllegalThreadStateException.
		if(thread.getState() == Thread.State.NEW)
			thread.start();	
	}
	
	void stop(boolean wait) {
		try{
			// The loop sees the flag only after its current sleep and poll finish, so a joining
			// caller can wait through one seven-second sleep.
			bStopRequestReceived = true;

			if(wait)
				thread.join();
		}
		catch(Throwable t){
			getLogger().error(t);	
		}
			
	}
	
	@Override
	public void run() {
		boolean pqTablesExist = true;
		while(!bStopRequestReceived) {
			try {
				List<ProfileTaskIdentifier> ptIDs = getPersistentQueueDAO().pickCancellableProfileTasks(getContainerDISName());

				for(ProfileTaskIdentifier ptID : ptIDs) {
					ProfileExecutionJob pJob = getProfileThreadPoolExecutor().getProfileRunnable(ptID);
					if(null != pJob) {
						ProfileStatus profileStatus = getProfileThreadPoolExecutor().getProfileTaskStatus(ptID);
						// Jobs that have already finished are skipped, and their queue rows are
						// left as they are.
						if(Status.SUCCESS == profileStatus.getStatus() || 
								Status.FAILURE == profileStatus.getStatus() || 
								Status.TERMINATED == profileStatus.getStatus())  {
							continue;
						}
						getLogger().debug(IdpMsg.STOP_PROFILE_EXECUTION.getInfaMessage().getMessageWithCode());
						pJob.stop();
						Status status = getPersistentQueueDAO().getStatus(ptID);
						// The stored status changes to TERMINATED only if it is RUNNING,
						// RESULT_SUCCESS or CANCELLING.
						if(status == Status.RUNNING || status == Status.RESULT_SUCCESS || status == Status.CANCELLING){
							getPersistentQueueDAO().updateStatus(ptID, Status.TERMINATED);
						}
						continue;
					}
					else {
						// No job for this task is known to the executor, so the task is marked
						// terminated directly.
						getPersistentQueueDAO().updateStatus(ptID, Status.TERMINATED);
					}
				}

				Thread.sleep(7000);
			}
			catch(Throwable t) {
				getLogger().error(t);
				// When the tables still exist, the loop goes round again without the sleep, so it
				// retries at once.
				if(false == ((PersistentQueueManagerDAOImpl) getPersistentQueueDAO()).pqTablesExist()) {
					pqTablesExist = false;
					break; // could be happening due to table don't exist error
				}
			}
		}
		if(!pqTablesExist)
			try {
				// The false argument asks for the queue threads to be stopped without waiting for
				// them.
				PersistedQueueThreadManager.getInstance().stopPQThreads(false);
			} catch (Exception e) {
				getLogger().error(e);
			}
	}
}
