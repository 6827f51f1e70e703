package com.valmeto.profiling.services.ddlgenerator;

/**
 * Thrown when an operation is attempted on the closed instance of {@link DDLGenerator}.
 */
public class DDLGeneratorClosedException extends IllegalStateException {
	/**
	 * Unchecked, so methods that throw it need not declare it.
	 */
	private static final long serialVersionUID = -6851440520411095368L;
}
