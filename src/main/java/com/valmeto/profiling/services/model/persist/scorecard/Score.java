package com.valmeto.profiling.services.model.persist.scorecard;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;
import com.valmeto.metadata.profile.AlertConfig;
import com.valmeto.metadata.profile.ProfileableField;

import java.util.ArrayList;
import java.util.List;

/**
 * A metric of a scorecard: a field and the values that count as valid, with its weight in the group.
 */
public class Score extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(Score.class);

	private String name;
	private int weight;
	private final List<String> listofValidValues = new ArrayList<String>();
	private boolean enableNotification;
	private AlertConfig alertConfig;
	private Threshold threshold;
	private ProfileableField scoreField;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	/** The valid values; null stands for the null value. */
	public List<String> getListofValidValues() {
		return listofValidValues;
	}

	public boolean isEnableNotification() {
		return enableNotification;
	}

	public void setEnableNotification(boolean enableNotification) {
		this.enableNotification = enableNotification;
	}

	public AlertConfig getAlertConfig() {
		return alertConfig;
	}

	public void setAlertConfig(AlertConfig alertConfig) {
		this.alertConfig = alertConfig;
	}

	public Threshold getThreshold() {
		return threshold;
	}

	public void setThreshold(Threshold threshold) {
		this.threshold = threshold;
	}

	public ProfileableField getScoreField() {
		return scoreField;
	}

	public void setScoreField(ProfileableField scoreField) {
		this.scoreField = scoreField;
	}

	/** The group that contains this metric. */
	public ScoreGroup getGroup() {
		return (ScoreGroup) getContainer();
	}
}
