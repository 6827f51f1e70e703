/*
 * Runs a dependency graph of tasks on a pool of worker threads and blocks the caller until every
 * task has finished or one fails. The constructor starts the workers, which wait on the shared
 * task queue. startWorkflow then queues the start task and waits on a separate monitor while the
 * remaining-task counter is above zero. Each worker runs a task outside the queue lock, decrements
 * the counter, and queues any child whose parents have all completed. Shared volatile flags for
 * failure and completion, together with notifyAll on both monitors, make idle workers and the
 * waiting caller leave their loops.
 */
package com.valmeto.profiling.services.apiimpl.workflow;

import com.valmeto.platform.edtm.metadata.monitoring.ExecutionState;
import com.valmeto.profiling.services.apiimpl.DTMFactoryManager;
import com.valmeto.profiling.services.apiimpl.ProfileStatusCallback;
import com.valmeto.profiling.services.apiimpl.ThreadStopListener;
import com.valmeto.profiling.services.model.ProfileMappingInfo;
import com.valmeto.profiling.services.model.Status;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public class WorkflowImpl implements Workflow {
	private static ProfilingLogger log = ProfilingLogger
			.getLogger(WorkflowImpl.class);

	/**
	 * Serves as both the pending work list and the monitor that workers wait on; every read or
	 * change of it happens while holding it.
	 */
	private final LinkedList<Task> taskQueue;

	/**
	 * Counts the tasks still to finish; startWorkflow returns once it reaches zero, and the worker
	 * whose decrement hits zero wakes everyone.
	 */
	private final AtomicInteger nTasks;

	/**
	 * Set by any worker on error or interruption, and by stopTask; once it is true, every worker
	 * loop and the caller's wait loop exit.
	 */
	private volatile boolean isFailure = false;

	private volatile boolean isAllTasksCompleted = false;

	/**
	 * Used only by the caller in startWorkflow to wait on the task counter, kept apart from the
	 * queue monitor.
	 */
	private final Object waitObject = new Object();

	/**
	 * Synchronized because stopped workers remove themselves while other threads read or copy the
	 * list.
	 */
	private final List<SessionThread> sessionThreads;

	private final ProfileStatusCallback profileStatusCallback;

	private final int numParallelSessions;

	/**
	 * Summary log opened and closed in startWorkflow; it stays null when no log name is set or
	 * opening fails, and then workers write no start and end lines.
	 */
	private Logger fileWriter = null;
	
	private Throwable excep;
	
	private ThreadStopListener threadStopListener;

	public WorkflowImpl(int nTasks,
			ProfileStatusCallback profileStatusCallback, int allocatedThreads,
			int numParallelSessions) {
		this.nTasks = new AtomicInteger(nTasks);
		this.profileStatusCallback = profileStatusCallback;
		this.sessionThreads = Collections.synchronizedList(new ArrayList<>(
				numParallelSessions));
		this.numParallelSessions = numParallelSessions;
		taskQueue = new LinkedList<Task>();
		log.info(IdpMsg.ALLOCATED_THREADS.getInfaMessage()
				.getMessageWithCode() + allocatedThreads);
		// Workers start now and block on the empty queue until startWorkflow adds the first task.
		for (int i = 0; i < allocatedThreads; i++) {
			SessionThread s = new SessionThread(
					"SessionThread_" + System.nanoTime());
			sessionThreads.add(s);
			s.start();

		}
	}

	@Override
	public void startWorkflow(Task startTask) {

		try {

			if (profileStatusCallback.getLogFileName() != null) {
				fileWriter = DTMFactoryManager.getInstance().getLogger(
						profileStatusCallback.getLogFileName());
				String logFile = DTMFactoryManager.getInstance().getLoggerName(
						fileWriter);
				profileStatusCallback.setLogFileName(logFile);

			}
		} catch (Exception e) {
			log.error(e);
			fileWriter = null;
		}
		try {
			synchronized (this.taskQueue) {
				this.taskQueue.addLast(startTask);
				this.taskQueue.notifyAll();
			}
			synchronized (this.waitObject) {
				// The loop guards against spurious wake-ups; the worker that finishes the last
				// task or records a failure wakes this monitor.
				while (nTasks.get() > 0 && !isFailure)
					this.waitObject.wait();
			}

		} catch (InterruptedException e) {
			log.error(e, e.getCause());
			// An interrupted waiter (a cancelled export, say) stops the tasks too, or they would run on.
			stopWorkflow();
		}finally {
			// Marking completion and waking the queue lets idle workers leave run; the listener is
			// cleared first, so threads that end after this skip its update.
			this.isAllTasksCompleted = true;
			this.threadStopListener = null;
			synchronized (this.taskQueue) {
				this.taskQueue.notifyAll();
			}
			
			if (fileWriter != null) {
				DTMFactoryManager.getInstance().closeLoggger(fileWriter);
				fileWriter = null;
			}
		}
	}

	@Override
	public void stopWorkflow() {
		log.debug(IdpMsg.STOPPING_WORKFLOW.getInfaMessage()
				.getMessageWithCode());
		// Works on a copy because workers remove themselves from the shared list as they exit.
		List<SessionThread> threads = new ArrayList<>(sessionThreads);
		for (int i = 0; i < threads.size(); i++) {
			// Each call also stops that worker's current task, and the first call sets the shared
			// failure flag that ends every worker loop.
			threads.get(i).stopTask();
		}
		synchronized (this.taskQueue) {
			this.taskQueue.notifyAll();
		}

		this.isAllTasksCompleted = true;
	}

	@Override
	public int getNumberofThreadsUsed() {
		if (sessionThreads != null) {
			return sessionThreads.size();
		} else {
			return 0;
		}
	}

	@Override
	public int getNumberOfParallelSessions() {
		return numParallelSessions;
	}

	@Override
	public boolean stopTasks(int nTasks) {
		log.debug(IdpMsg.STOPPING_THREADS_nTasks.getInfaMessage(nTasks)
				.getMessageWithCode());
		List<SessionThread> threads = new ArrayList<>(sessionThreads);
		// Only sets each thread's flag; a worker sees it at its next loop check and then removes
		// itself from sessionThreads.
		for (int i = 0; i < nTasks && i < threads.size(); i++) {
			threads.get(i).stopThread();
		}
		return true;
	}

	@Override
	public int addThreads(int nThreads) {
		log.debug(IdpMsg.INSIDE_ADDTHREADS.getInfaMessage()
				.getMessageWithCode());

		// Adds all or nothing: with 4 parallel sessions and 3 live threads, a request for 2 fails
		// the 4 >= 5 test, so none start and 2 is returned; 0 means every thread was added.
		if (this.numParallelSessions >= nThreads + sessionThreads.size()) {
			log.debug(IdpMsg.ADDING_THREADS_nThreads.getInfaMessage(nThreads)
					.getMessageWithCode());
			for (int i = 0; i < nThreads; i++) {
				SessionThread s = new SessionThread(
						"SessionThread_" + System.nanoTime());
				sessionThreads.add(s);
				s.start();
			}
			return 0;
		} else {
			return nThreads;
		}
	}

	/**
	 * Worker thread that takes tasks from the task queue and executes them.
	 */
	class SessionThread extends Thread {

		private volatile Task task;

		private volatile boolean stopThread;

		private String newLine = System.getProperty("line.separator");

		SessionThread(String name) {
			super(name);
			this.task = null;
			this.stopThread = false;
		}

		@Override
		public void run() {
			while (!stopThread && !isFailure && !isAllTasksCompleted) {
				synchronized (taskQueue) {
					while (taskQueue.size() == 0 && !isFailure
							&& !isAllTasksCompleted && !stopThread) {
						try {
							taskQueue.wait();

						} catch (InterruptedException e) {
							// An interrupted idle worker ends the whole workflow and wakes the
							// other workers and the caller.
							log.error(e, e.getCause());
							isFailure = true;
							notifyTaskQueue();
							notifyWaitObject();
						}
					}

					if (isFailure || isAllTasksCompleted || stopThread)
						break;

					if (taskQueue.size() > 0) {
						this.task = taskQueue.removeFirst();
					} else {
						this.task = null;
					}
				}

				// The task runs outside the queue lock, so other workers can take tasks while it
				// runs.
				if (task == null || isFailure || isAllTasksCompleted
						|| stopThread) {
					continue;
				}

				try {
					// adding logs in the log file used for mapping creation
					ExecutionState status;
					boolean isSummaryLogEnabled = false;
					String mappingName = null;
					if (task.getProfileInfo() != null
							&& task.getProfileInfo() instanceof ProfileMappingInfo) {
						Logger writer = fileWriter;
						if (writer != null) {
							writer.info(
									" Starting "+ ((ProfileMappingInfo) task.getProfileInfo()).getMappingName 
									()+ " (" +task.getLogFileName() + ")");
							isSummaryLogEnabled = true;
							mappingName = ((ProfileMappingInfo) task
									.getProfileInfo()).getMappingName();
						}
					}
					// Without the summary log, the callback's log name follows each running task,
					// except the start task.
					if(!isSummaryLogEnabled){
						if(!(task instanceof StartTaskImpl))
							profileStatusCallback.setLogFileName(task.getLogFileName());
					}
					status = task.execute();
					if (isSummaryLogEnabled && task.getProfileInfo() != null) {
						if (status != null) {
							Logger summaryWriter = fileWriter;
							if (summaryWriter != null) {
								summaryWriter.info(mappingName
										+ " "+ status.name() + " (" + task.getLogFileName() + ")");
								
							}
						}
					}

					// The count drops only after execute returns; a rejected task jumps to its
					// catch before this point, so requeueing it does not count it twice.
					if (nTasks.decrementAndGet() == 0 || isFailure) {
						this.notifyTaskQueue();
						this.notifyWaitObject();
						break;
					}

					synchronized (taskQueue) {
						if (task.getChildrenTasks().size() > 0) {
							boolean isTaskAdded = false;
							for (int i = 0; i < task.getChildrenTasks().size(); i++) {
								int j;
								for (j = 0; j < task.getChildrenTasks().get(i)
										.getParentTasks().size(); j++) {
									if (task.getChildrenTasks().get(i)
											.getParentTasks().get(j)
											.isTaskCompleted())
										continue;
									else
										break;
								}
								// A child is queued once, when its last parent completes: with
								// parents A and B, A finishing first stops j at 1, so only B's
								// completion reaches j == 2. The added flag, set under the queue
								// lock, keeps a later finisher from queueing it again.
								if (j == task.getChildrenTasks().get(i)
										.getParentTasks().size()
										&& !task.getChildrenTasks().get(i)
												.isTaskAdded()) {
									isTaskAdded = true;
									taskQueue
											.addLast(task.getChildrenTasks().get(i));
									log.debug(IdpMsg.ADDED_TASK_QUEUE
											.getInfaMessage().getMessageWithCode());
									task.getChildrenTasks().get(i)
											.taskAdded(true);
								}
							}

							if (isTaskAdded) {
								Task childTask = null;
								Task parentTask = null;
								for (int i = 0; i < task.getChildrenTasks()
										.size(); i++) {
									childTask = this.task.getChildrenTasks()
											.get(i);
									int nChild = childTask.getChildrenTasks()
											.size();
									// Detaches each child that has children of its own from all
									// its parents. Each removal shifts the lists, so j-- keeps j
									// at 0; when the removed parent is this task, the child leaves
									// this task's child list, so i-- rereads the same index.
									for (int j = 0; nChild > 0
											&& j < childTask.getParentTasks()
													.size(); j++) {
										parentTask = childTask.getParentTasks()
												.get(j);
										parentTask.getChildrenTasks().remove(
												childTask);
										childTask.getParentTasks().remove(
												parentTask);
										j--;
										if (parentTask == task) {
											i--;
										}
									}

								}

								// Wakes idle workers to take the newly queued children.
								taskQueue.notifyAll();
							}

						} else {
							// A leaf task checks the children of its first parent. Success is
							// reported only if at least one of them is synchronous and every
							// synchronous one is completed with no children left.
							boolean areFinalTasksComplete = true;
							boolean isSyncTaskPresent = false;
							if (task.getParentTasks().size() > 0) {
								List<Task> finalTasks = this.task
										.getParentTasks().get(0)
										.getChildrenTasks();
								for (Task finalTask : finalTasks) {
									if (finalTask.isSynchronousTask()) {
										isSyncTaskPresent = true;
										if (finalTask.isTaskCompleted()
												&& finalTask.getChildrenTasks()
														.size() == 0)
											continue;
										else {
											areFinalTasksComplete = false;
											break;
										}
									} else
										continue;
								}
								if (areFinalTasksComplete && isSyncTaskPresent)
									profileStatusCallback
											.updateStatus(Status.RESULT_SUCCESS);

							}

						}
					}

				} catch (RejectedExecutionException e) {
					log.debug(IdpMsg.INSIDE_REJECTED_EXCEPTION
							.getInfaMessage().getMessageWithCode());
					try {

						// Waits five seconds, then puts the task back at the head of the queue so
						// it is retried before later work.
						Thread.sleep(5 * 1000);
					} catch (InterruptedException e1) {

					}
					synchronized (taskQueue) {
						taskQueue.addFirst(task);
						taskQueue.notifyAll();
					}

				} catch (Throwable e) {

					log.error(e);
					isFailure = true;
					// Kept so that getException can return the error from the failing task.
					excep = e;
					notifyTaskQueue();
					notifyWaitObject();
					// A worker stopped through stopTask ends the run without reporting FAILURE to
					// the callback.
					if (!stopThread)
					profileStatusCallback.updateStatus(Status.FAILURE)
							.updateErrorMessage(e.getMessage());
					break;
				}

			}
			if(threadStopListener != null)
				threadStopListener.update();
			// Only a stopped worker removes itself, so the thread count and the addThreads
			// capacity reflect live workers.
			if(this.stopThread){
				sessionThreads.remove(this);
				if(sessionThreads.size()== 0){
				}
			}

		}

		public void stopTask() {
			log.debug(IdpMsg.INSIDE_STOPTASK.getInfaMessage().getMessageWithCode());
			if (!stopThread) {
				this.stopThread = true;
				isFailure = true;
				synchronized (taskQueue) {
					taskQueue.notifyAll();
				}
				if (task != null)
					task.stop();
			}
		}

		/**
		 * Unlike stopTask, this leaves the running task and the other workers alone; the worker
		 * exits at its next loop check.
		 */
		public void stopThread() {
			this.stopThread = true;

		}

		/**
		 * Wakes up the thread waiting for the workflow to finish.
		 */
		private void notifyWaitObject() {

			synchronized (waitObject) {
				waitObject.notifyAll();
			}
		}

		/**
		 * This method shall notify the waiting threads in synchronized queue
		 */
		private void notifyTaskQueue() {
			synchronized (taskQueue) {
				taskQueue.notifyAll();
			}

		}

	}

	@Override
	public Throwable getException() {
		return excep;
	}

	@Override
	public void setThreadStopListener(ThreadStopListener threadStopListener) {
		this.threadStopListener = threadStopListener;
		
	}
}
