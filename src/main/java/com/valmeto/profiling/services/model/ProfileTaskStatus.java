/*
 * Keeps the queue's record of one profile task as plain mutable fields with paired getters and
 * setters and no logic. The task is named by a ProfileTaskIdentifier, whose equality rests on its
 * ID string alone, and its state by a Status constant. Nothing here checks or defaults values:
 * reference fields stay null and taskPriority stays 0 until set.
 */
package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.Date;

/**
 * The status of one profile task as the persistent queue keeps it.
 */
public class ProfileTaskStatus extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass<ProfileTaskStatus> ICLASS = new IClass<ProfileTaskStatus>(ProfileTaskStatus.class);

	private ProfileTaskIdentifier profileTaskIdentifier;
	private String profileTaskName;
	/**
	 * Null until set; no starting state is assigned, so a new status has no Status at all.
	 */
	private Status taskStatus;
	private String errorMessage;
	/**
	 * A plain int with no range check; it reads 0 when never set.
	 */
	private int taskPriority;
	private String executorDISName;
	/**
	 * Held by reference: the setter stores the caller's Date and the getter hands back that same
	 * object, so changing it later also changes this status.
	 */
	private Date taskEnqueueTimestamp;

	public ProfileTaskIdentifier getProfileTaskIdentifier() {
		return profileTaskIdentifier;
	}

	public void setProfileTaskIdentifier(ProfileTaskIdentifier profileTaskIdentifier) {
		this.profileTaskIdentifier = profileTaskIdentifier;
	}

	public String getProfileTaskName() {
		return profileTaskName;
	}

	public void setProfileTaskName(String profileTaskName) {
		this.profileTaskName = profileTaskName;
	}

	public Status getTaskStatus() {
		return taskStatus;
	}

	public void setTaskStatus(Status taskStatus) {
		this.taskStatus = taskStatus;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public int getTaskPriority() {
		return taskPriority;
	}

	public void setTaskPriority(int taskPriority) {
		this.taskPriority = taskPriority;
	}

	public String getExecutorDISName() {
		return executorDISName;
	}

	public void setExecutorDISName(String executorDISName) {
		this.executorDISName = executorDISName;
	}

	public Date getTaskEnqueueTimestamp() {
		return taskEnqueueTimestamp;
	}

	public void setTaskEnqueueTimestamp(Date taskEnqueueTimestamp) {
		this.taskEnqueueTimestamp = taskEnqueueTimestamp;
	}
}
