// Stand-in for the host's transformation engine: an output parameter of a machine, typed by the row type of the rows it streams back.
package com.valmeto.sdk.dtm;

import com.valmeto.metadata.common.typesystem.typelibrary.ComplexType;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;

public class Parameter {
	private final StructuralFeature feature;
	private final ComplexType rowType;

	Parameter(StructuralFeature feature, ComplexType rowType) {
		this.feature = feature;
		this.rowType = rowType;
	}

	/** The row type: one feature per column, in column order. */
	public Object basicType() {
		return rowType;
	}

	public StructuralFeature feature() {
		return feature;
	}
}
