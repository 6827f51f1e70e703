/*
 * A named group of metrics inside a scorecard, with its own notification switch, alert settings
 * and threshold. The metric list comes from containment() and has no setter, so metrics are added
 * through getScores(). Score.getGroup casts its container back to this class.
 */
package com.valmeto.profiling.services.model.persist.scorecard;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;
import com.valmeto.metadata.profile.AlertConfig;

import java.util.List;

/**
 * A group of metrics of a scorecard, with its own threshold and alerts (else the scorecard's).
 */
public class ScoreGroup extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(ScoreGroup.class);

	private String name;
	private final List<Score> scores = containment();
	private boolean enableNotification;
	/**
	 * alertConfig and threshold stay null until set, and this class does not fall back to the
	 * scorecard's values itself.
	 */
	private AlertConfig alertConfig;
	private Threshold threshold;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Score> getScores() {
		return scores;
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

	/** The scorecard that contains this group. */
	public Scorecard getScorecard() {
		return (Scorecard) getContainer();
	}
}
