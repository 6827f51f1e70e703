/*
 * Mutable holder for one alert: the field it applies to, whether that field is virtual, the rule
 * name and type, the threshold and the alert configuration. Each member is a plain getter and
 * setter with no validation. Every reference field stays null until it is set, and isVirtual
 * starts false.
 */
package com.valmeto.profiling.services.apiimpl;

import com.valmeto.metadata.profile.AlertConfig;
import com.valmeto.profiling.services.model.persist.scorecard.Threshold;

public class AlertInfo{
	
	private String fieldName;
	private boolean isVirtual;
	private String ruleName;
	private String ruleType;
	private Threshold threshold;
	private AlertConfig alertConfig;
	
	public String getRuleName() {
		return ruleName;
	}
	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}
	public String getRuleType() {
		return ruleType;
	}
	public void setRuleType(String ruleType) {
		this.ruleType = ruleType;
	}
	public AlertConfig getAlertConfig() {
		return alertConfig;
	}
	public void setAlertConfig(AlertConfig alertConfig) {
		this.alertConfig = alertConfig;
	}
	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public boolean isVirtual() {
		return isVirtual;
	}
	public void setVirtual(boolean isVirtual) {
		this.isVirtual = isVirtual;
	}	
	public Threshold getThreshold() {
		return threshold;
	}	
	public void setThreshold(Threshold threshold) {
		this.threshold = threshold;
	}	
}
