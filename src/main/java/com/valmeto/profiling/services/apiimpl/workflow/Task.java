/*
 * Contract for a node in a graph of profiling work: run or stop it, reach its parent and child
 * tasks, and query its completion, added flag, profile info and log file.
 */
package com.valmeto.profiling.services.apiimpl.workflow;

import com.valmeto.platform.edtm.metadata.monitoring.ExecutionState;
import com.valmeto.profiling.services.model.ProfileInfo;

import java.util.List;

public interface Task {
		ExecutionState execute();
		void stop();
		List<Task> getParentTasks();
		List<Task> getChildrenTasks();
		boolean isTaskCompleted();
		boolean isSynchronousTask();
		ProfileInfo getProfileInfo();
		boolean isTaskAdded();
		void taskAdded(boolean flag);
		String getLogFileName() throws Exception;
	}
