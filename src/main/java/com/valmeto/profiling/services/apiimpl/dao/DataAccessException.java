/*
 * Unchecked exception for data access failures, carrying a message enum with its format arguments
 * and, in the second constructor, the underlying cause; both pass straight to UncheckedException.
 */
package com.valmeto.profiling.services.apiimpl.dao;

import com.valmeto.core.exception.UncheckedException;
import com.valmeto.messages.InfaMessageEnum;

public class DataAccessException extends UncheckedException {

	private static final long serialVersionUID = 1L;

	/**
	 * MIS messages are to be registered against this class
	 * 
	 */
	
	public DataAccessException(InfaMessageEnum msgEnum, Object... arguments)
	{
		super(msgEnum,
			  arguments);
	}

	public DataAccessException(Throwable cause, InfaMessageEnum msgEnum, Object... arguments)
	{
		super(cause, msgEnum,
			  arguments);
	}
}
