/*
 * The root of the scorecard model: a name, a threshold, a global notification config, and three
 * lists. Profile tasks and groups are created with containment(), while profileableRecords is a
 * plain ArrayList instead. None of the lists has a setter, so callers change them through the
 * getters.
 */
package com.valmeto.profiling.services.model.persist.scorecard;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileableRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * A scorecard: metric groups over the columns of profiled records, run through its profile task.
 * The profile tasks and groups are contained in it.
 */
public class Scorecard extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(Scorecard.class);

	private String name;
	private final List<ProfileTask> profileTasks = containment();
	private final List<ScoreGroup> groups = containment();
	private final List<ProfileableRecord> profileableRecords = new ArrayList<ProfileableRecord>();
	/**
	 * The scorecard-wide threshold; ScoreGroup and Score each have a Threshold field of their own.
	 */
	private Threshold threshold;
	/**
	 * Stays null until set; nothing here creates a default.
	 */
	private NotificationConfig globalNotificationConfig;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<ProfileTask> getProfileTasks() {
		return profileTasks;
	}

	public List<ScoreGroup> getGroups() {
		return groups;
	}

	public List<ProfileableRecord> getProfileableRecords() {
		return profileableRecords;
	}

	public Threshold getThreshold() {
		return threshold;
	}

	public void setThreshold(Threshold threshold) {
		this.threshold = threshold;
	}

	public NotificationConfig getGlobalNotificationConfig() {
		return globalNotificationConfig;
	}

	public void setGlobalNotificationConfig(NotificationConfig globalNotificationConfig) {
		this.globalNotificationConfig = globalNotificationConfig;
	}
}
