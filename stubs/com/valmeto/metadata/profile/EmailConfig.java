// Stand-in for the host's profile model: the notification mail of a scorecard, its sender, recipients, subject and body template.
package com.valmeto.metadata.profile;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;
import com.valmeto.metadata.common.task.notification.email.EmailBody;
import com.valmeto.metadata.common.task.notification.email.EmailContactDetails;

import java.util.List;

public class EmailConfig extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(EmailConfig.class);

	private EmailContactDetails sender;
	private String emailSubject;
	private EmailBody emailBody;
	private final List<EmailContactDetails> toRecipients = containment();

	public EmailContactDetails getSender() {
		return sender;
	}

	public void setSender(EmailContactDetails sender) {
		this.sender = sender;
	}

	public List<EmailContactDetails> getToRecipients() {
		return toRecipients;
	}

	public String getEmailSubject() {
		return emailSubject;
	}

	public void setEmailSubject(String emailSubject) {
		this.emailSubject = emailSubject;
	}

	public EmailBody getEmailBody() {
		return emailBody;
	}

	public void setEmailBody(EmailBody emailBody) {
		this.emailBody = emailBody;
	}
}
