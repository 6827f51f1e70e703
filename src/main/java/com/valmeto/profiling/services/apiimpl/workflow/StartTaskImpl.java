/*
 * A placeholder start node for a task graph: execute only logs a debug message, marks the task
 * completed and reports success. It carries no profile info or log file, since both getters return
 * null, and stop does nothing. Callers link it into the graph by filling its parent and child
 * lists, and set its added flag through taskAdded. It always reports itself as synchronous.
 */
package com.valmeto.profiling.services.apiimpl.workflow;

import com.valmeto.platform.edtm.metadata.monitoring.ExecutionState;
import com.valmeto.profiling.services.model.ProfileInfo;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;

import java.util.ArrayList;
import java.util.List;

public class StartTaskImpl implements Task{
		private List<Task> parentTask = new ArrayList<Task>(1);
		private List<Task> childrenTasks = new ArrayList<Task>(1);
		private static ProfilingLogger log = ProfilingLogger
				.getLogger(TaskImpl.class);
		private boolean taskCompleted = false;
		private boolean taskAdded;
		@Override
		public ExecutionState execute() {
			log.debug(IdpMsg.EXECUTING_DUMMY_START_TASK.getInfaMessage().getMessageWithCode());
			// Before execute runs, isTaskCompleted returns false, so the node is complete only
			// once it has been executed.
			taskCompleted  = true;
			return ExecutionState.Succeeded;
		}
		@Override
		public ProfileInfo getProfileInfo() {
			return null;
		}
		@Override
		public void stop() {
		}
		@Override
		public List<Task> getParentTasks() {
			return parentTask;
		}
		@Override
		public List<Task> getChildrenTasks() {
			return childrenTasks;
		}
		@Override
		public boolean isTaskCompleted() {
			return taskCompleted;
		}
		@Override
		public boolean isSynchronousTask() {
			return true;
		}
		@Override
		public boolean isTaskAdded() {
			return taskAdded;
		}
		@Override
		public void taskAdded(boolean flag) {
			this.taskAdded = flag;			
		}
		@Override
		public String getLogFileName() throws Exception {
			return null;
		}

	}
