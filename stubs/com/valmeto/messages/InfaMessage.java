// Stand-in for the host's message catalogue: one formatted message together with its message code.
package com.valmeto.messages;

import java.io.Serializable;

public class InfaMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String code;
	private final String message;

	public InfaMessage(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getMsgCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	/** The message preceded by its code, as in "CODE: text". */
	public String getMessageWithCode() {
		return code + ": " + message;
	}

	@Override
	public String toString() {
		return getMessageWithCode();
	}
}
