/*
 * Polls the persistent queue on a daemon thread and hands the profile tasks it picks to the
 * profile thread pool. start first marks zombie tasks and records monitoring stats, then launches
 * the thread. run picks at most as many tasks as the pool has free slots, then sleeps five
 * seconds. stop raises a volatile flag that is checked before each pass and each task. If a pass
 * fails and the queue tables are gone, the loop ends and PersistedQueueThreadManager is asked to
 * stop its queue threads.
 */
package com.valmeto.profiling.services.apiimpl;

import com.valmeto.profiling.services.apiimpl.dao.PersistentQueueManagerDAOImpl;
import com.valmeto.profiling.services.model.ProfileContext;

import java.util.Iterator;
import java.util.Map;

public class RunnableProfileTaskFinder extends ExecuteImplCmn implements
		Runnable {
	private volatile boolean bStopRequestReceived = false;
	private Thread thread;

	RunnableProfileTaskFinder() {
		super(RunnableProfileTaskFinder.class);

		thread = new Thread(this, "RunnableProfileTaskFinder");
		thread.setDaemon(true);
	}

	void start(MonitoringStatsCreator monitoringStatsCreator) {
		// A Thread can start only once, so a second call does nothing; startup cleanup errors are
		// logged and the thread still starts.
		if (thread.getState() == Thread.State.NEW) {
			try {
				handleZombieTasksAtStartup(monitoringStatsCreator);
			} catch (Throwable t) {
				getLogger().error(t);
			}

			thread.start();
		}
	}

	void stop(boolean wait) {
		try {
			bStopRequestReceived = true;

			// Joining can take up to one five-second sleep plus any task submission in progress.
			if (wait) {
				thread.join();
			}
		} catch (Throwable t) {
			getLogger().error(t);
		}
	}

	private void handleZombieTasksAtStartup(
			MonitoringStatsCreator monitoringStatsCreator) {
		getPersistentQueueDAO().updateZombieTasks(getContainerDISName());

		if (null != monitoringStatsCreator) {
			monitoringStatsCreator.createMonitoringStats(getPersistentQueueDAO()
					.getMonitoringStatsTaskInfo(getContainerDISName()));
		}
	}

	@Override
	public void run() {
		boolean pqTablesExist = true;
		while (!bStopRequestReceived) {
			try {
				int nMaxTaskCountToPick = getProfileThreadPoolExecutor()
						.getNumberOfFreeSlots();
				// With no free slots nothing is picked this pass; the loop just sleeps and asks
				// again.
				if (nMaxTaskCountToPick > 0) {
					Map<Object, ProfileContext> tasksMap = getPersistentQueueDAO()
							.pickProfileTasks(nMaxTaskCountToPick,
									getContainerDISName());

					Iterator<Object> itrProfileTasks = tasksMap.keySet()
							.iterator();
					while (itrProfileTasks.hasNext()) {
						if (bStopRequestReceived)
							return;

						Object obj = null;
						try {
							obj = itrProfileTasks.next();
							ProfileContext profileContext = tasksMap
									.get(obj);

							// With buffering, the key goes on the buffer queue before submitTask;
							// a failure on one task is logged and the next task is tried.
							if (getProfileThreadPoolExecutor()
									.honourMaximumExecutionPoolSize()) {
								// If buffering is enabled, add the task to
								// the buffer queue before submitting it
								getProfileThreadPoolExecutor().addToBufferQueue(
										obj);

								getProfileThreadPoolExecutor().submitTask(obj,
										profileContext);
							} else {
								// If buffering is not enabled, we are good to
								// submit the task as a thread
								getProfileThreadPoolExecutor().execute(obj,
										profileContext);
							}
						} catch (Throwable t) {
							getLogger().error(t);
						}
					}

				}

				// An interrupt during this sleep lands in the catch below like any other failure.
				Thread.sleep(5000);
			} catch (Throwable t) {
				getLogger().error(t);

				pqTablesExist = ((PersistentQueueManagerDAOImpl) getPersistentQueueDAO()).pqTablesExist();
				if (!pqTablesExist) {
					break;
				}
			}
		}

		if (!pqTablesExist) {
			try {
				PersistedQueueThreadManager.getInstance().stopPQThreads(false);
			} catch (Exception e) {
				getLogger().error(e);
			}
		}
	}

}
