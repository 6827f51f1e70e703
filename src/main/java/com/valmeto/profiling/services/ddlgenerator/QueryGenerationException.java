/*
 * Checked exception that carries the message explaining why a DDL statement could not be
 * generated.
 */
package com.valmeto.profiling.services.ddlgenerator;

class QueryGenerationException extends Exception {

	private static final long serialVersionUID = 6382448335954015736L;

	public QueryGenerationException(String msg) {
		super(msg);
	}
}
