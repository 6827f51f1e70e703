// Stand-in for the host's transformation engine: the optimizer level a machine runs with.
package com.valmeto.sdk.dtm;

import java.io.Serializable;

public class OptimizerCtx implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int level;

	public OptimizerCtx(int level) {
		this.level = level;
	}

}
