// Stand-in for the host's transformation engine: reads back the rows a machine wrote to its output stream.
package com.valmeto.sdk.dtm;

import com.valmeto.metadata.common.types.Type;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;

import java.io.InputStream;

public class ComplexValueHandler {
	private final TransformationMachine machine;
	private InputStream inputStream;

	ComplexValueHandler(TransformationMachine machine) {
		this.machine = machine;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	/** Binds to the rows of the given output parameter feature. */
	public SerializedValueObject bindToComplexValue(StructuralFeature feature) {
		Parameter parameter = machine.outputParameters()[0];
		if (parameter.feature() != feature) {
			throw new IllegalArgumentException("Not an output parameter of this machine: " + feature.getName());
		}
		Type[] columnTypes = machine.columnTypes();
		return new SerializedValueObject(inputStream, columnTypes);
	}
}
