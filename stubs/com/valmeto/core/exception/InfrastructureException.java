// Stand-in for the host's exception framework: an unchecked failure of the infrastructure (database, driver, threads).
package com.valmeto.core.exception;

import com.valmeto.messages.InfaMessageEnum;

public class InfrastructureException extends UncheckedException {
	private static final long serialVersionUID = 1L;

	public InfrastructureException(InfaMessageEnum msgEnum, Object... arguments) {
		super(msgEnum, arguments);
	}

	public InfrastructureException(Throwable cause, InfaMessageEnum msgEnum, Object... arguments) {
		super(cause, msgEnum, arguments);
	}
}
