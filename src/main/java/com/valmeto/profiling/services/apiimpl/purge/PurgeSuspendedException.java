/*
 * An unchecked exception carrying no message or extra state, declared by the purge execute
 * methods.
 */
package com.valmeto.profiling.services.apiimpl.purge;

public class PurgeSuspendedException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;

}
