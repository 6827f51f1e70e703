// Stand-in for the host's notification metadata: the body template of a notification mail.
package com.valmeto.metadata.common.task.notification.email;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

public class EmailBody extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(EmailBody.class);

	private String content;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
