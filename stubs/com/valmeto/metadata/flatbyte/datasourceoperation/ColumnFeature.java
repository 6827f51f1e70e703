// Stand-in for the host's flat-file metadata: a flat-file column with the structural feature it feeds.
package com.valmeto.metadata.flatbyte.datasourceoperation;

import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.flatbyte.datarecord.FlatByteColumn;

public final class ColumnFeature {
	private final FlatByteColumn column;
	private final StructuralFeature feature;

	public ColumnFeature(FlatByteColumn column, StructuralFeature feature) {
		this.column = column;
		this.feature = feature;
	}

	public FlatByteColumn getColumn() {
		return column;
	}

	public StructuralFeature getFeature() {
		return feature;
	}
}
