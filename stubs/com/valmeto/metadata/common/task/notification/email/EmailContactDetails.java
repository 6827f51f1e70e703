// Stand-in for the host's notification metadata: a mail sender or recipient.
package com.valmeto.metadata.common.task.notification.email;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;
import com.valmeto.imf.icore.primitives.IString;

public class EmailContactDetails extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(EmailContactDetails.class);

	private IString emailAddress;

	public IString getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(IString emailAddress) {
		this.emailAddress = emailAddress;
	}
}
