// Stand-in for the host's exception framework: the base of checked exceptions that carry a coded message.
package com.valmeto.core.exception;

import com.valmeto.messages.InfaMessage;
import com.valmeto.messages.InfaMessageEnum;

public class CheckedException extends Exception {
	private static final long serialVersionUID = 1L;

	private final InfaMessage infaMessage;

	public CheckedException(InfaMessage infaMessage) {
		this(null, infaMessage);
	}

	public CheckedException(Throwable cause, InfaMessage infaMessage) {
		super(infaMessage == null ? null : infaMessage.getMessageWithCode(), cause);
		this.infaMessage = infaMessage;
	}

	public CheckedException(InfaMessageEnum msgEnum, Object... arguments) {
		this(null, msgEnum.getInfaMessage(arguments));
	}

	public CheckedException(Throwable cause, InfaMessageEnum msgEnum, Object... arguments) {
		this(cause, msgEnum.getInfaMessage(arguments));
	}

	public InfaMessage getInfaMessage() {
		return infaMessage;
	}
}
