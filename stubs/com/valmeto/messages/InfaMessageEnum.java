// Stand-in for the host's message catalogue: an enumeration of coded messages that can be formatted with arguments.
package com.valmeto.messages;

public interface InfaMessageEnum {

	/** The message of this constant, formatted with the given arguments. */
	InfaMessage getInfaMessage(Object... arguments);
}
