// Stand-in for the host's parameter utilities: a model reference that cannot be resolved.
package com.valmeto.common.paramutils;

public class ModelResolverException extends Exception {
	private static final long serialVersionUID = 1L;

	public ModelResolverException(String message) {
		super(message);
	}
}
