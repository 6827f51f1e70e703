// Stand-in for the host's transformation engine: the entry point that makes engine factories.
package com.valmeto.sdk.dtm;

public final class TransformationMachines {
	private TransformationMachines() {
	}

	public static TransformationMachineFactory createFactory() {
		return new TransformationMachineFactory();
	}
}
