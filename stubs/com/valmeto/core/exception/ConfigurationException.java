// Stand-in for the host's exception framework: an unchecked error in the configuration of a component.
package com.valmeto.core.exception;

import com.valmeto.messages.InfaMessageEnum;

public class ConfigurationException extends UncheckedException {
	private static final long serialVersionUID = 1L;

	public ConfigurationException(InfaMessageEnum msgEnum, Object... arguments) {
		super(msgEnum, arguments);
	}

	public ConfigurationException(Throwable cause, InfaMessageEnum msgEnum, Object... arguments) {
		super(cause, msgEnum, arguments);
	}
}
