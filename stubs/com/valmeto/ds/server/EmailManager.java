// Stand-in for the host's mail manager: instead of sending, it writes each message to a file in the folder that a property names.
package com.valmeto.ds.server;

import com.valmeto.ds.common.exceptions.EmailManagerException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Map;

public class EmailManager {
	/** The system property naming the folder that receives the messages. */
	public static final String FOLDER_PROPERTY = "ds.email.folder";

	/**
	 * Writes the message as a file of header lines (Date, From, To, Subject and the message's own
	 * headers), an empty line and the content.
	 */
	public void sendEmail(EmailMessage message) throws EmailManagerException {
		String folderName = System.getProperty(FOLDER_PROPERTY);
		if (folderName == null || folderName.trim().isEmpty()) {
			throw new EmailManagerException("No mail folder: the system property " + FOLDER_PROPERTY + " is not set");
		}
		if (message.getToRecipients().isEmpty()) {
			throw new EmailManagerException("The message has no recipient");
		}
		File folder = new File(folderName);
		folder.mkdirs();
		String newLine = "\r\n";
		try {
			File file = File.createTempFile("mail-", ".eml", folder);
			Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			try {
				out.write("Date: " + new Date() + newLine);
				out.write("From: " + message.getSender() + newLine);
				out.write("To: " + join(message) + newLine);
				out.write("Subject: " + message.getSubject() + newLine);
				for (Map.Entry<String, String> header : message.getHeaders().entrySet()) {
					out.write(header.getKey() + ": " + header.getValue() + newLine);
				}
				out.write(newLine);
				if (message.getContent() != null) {
					out.write(message.getContent());
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new EmailManagerException("Cannot write the message to " + folder + ": " + e.getMessage(), e);
		}
	}

	private static String join(EmailMessage message) {
		StringBuilder to = new StringBuilder();
		for (String recipient : message.getToRecipients()) {
			if (to.length() > 0) {
				to.append(", ");
			}
			to.append(recipient);
		}
		return to.toString();
	}
}
