// Stand-in for the host's mail message: headers, sender, recipients, subject and content.
package com.valmeto.ds.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EmailMessage {
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private final List<String> toRecipients = new ArrayList<String>();
	private String sender;
	private String subject;
	private String content;

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void addToRecipient(String recipient) {
		toRecipients.add(recipient);
	}

	public List<String> getToRecipients() {
		return toRecipients;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
