// Stand-in for the host's name resolver: a reference that cannot be resolved, or may not be used.
package com.valmeto.platform.utils.namerefresolver;

import com.valmeto.messages.InfaMessage;

public class NameResolutionException extends Exception {
	private static final long serialVersionUID = 1L;

	private final InfaMessage infaMessage;

	public NameResolutionException(String code, String message) {
		super(message);
		this.infaMessage = new InfaMessage(code, message);
	}

	public InfaMessage getInfaMessage() {
		return infaMessage;
	}
}
