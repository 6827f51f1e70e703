/*
 * Wraps the mail settings for a scorecard's notifications. The setter stores the given EmailConfig
 * reference as it is, and the field stays null until it is set.
 */
package com.valmeto.profiling.services.model.persist.scorecard;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;
import com.valmeto.metadata.profile.EmailConfig;

/**
 * How a scorecard's alerts are mailed.
 */
public class NotificationConfig extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(NotificationConfig.class);

	private EmailConfig emailConfig;

	public EmailConfig getEmailConfig() {
		return emailConfig;
	}

	public void setEmailConfig(EmailConfig emailConfig) {
		this.emailConfig = emailConfig;
	}
}
