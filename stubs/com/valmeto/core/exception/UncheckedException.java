// Stand-in for the host's exception framework: the base of unchecked exceptions that carry a coded message.
package com.valmeto.core.exception;

import com.valmeto.messages.InfaMessage;
import com.valmeto.messages.InfaMessageEnum;

public class UncheckedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final InfaMessage infaMessage;

	public UncheckedException(InfaMessage infaMessage) {
		this(null, infaMessage);
	}

	public UncheckedException(Throwable cause, InfaMessage infaMessage) {
		super(infaMessage == null ? null : infaMessage.getMessageWithCode(), cause);
		this.infaMessage = infaMessage;
	}

	public UncheckedException(InfaMessageEnum msgEnum, Object... arguments) {
		this(null, msgEnum.getInfaMessage(arguments));
	}

	public UncheckedException(Throwable cause, InfaMessageEnum msgEnum, Object... arguments) {
		this(cause, msgEnum.getInfaMessage(arguments));
	}

	public InfaMessage getInfaMessage() {
		return infaMessage;
	}
}
