// Stand-in for the host's profiling SDK: one column of a profiled source, either a relational column
// or a flat-file column with its structural feature.
package com.valmeto.sdk.metadata.profiling;

import com.valmeto.metadata.flatbyte.datasourceoperation.ColumnFeature;
import com.valmeto.metadata.relational.datarecord.Column;

public final class ColFeature {
	private final Column column;
	private final ColumnFeature columnFeature;

	public ColFeature(Column column) {
		this.column = column;
		this.columnFeature = null;
	}

	public ColFeature(ColumnFeature columnFeature) {
		this.column = null;
		this.columnFeature = columnFeature;
	}

	public boolean isRelational() {
		return column != null;
	}

	public Column getColumn() {
		return column;
	}

	public ColumnFeature getColumnFeature() {
		return columnFeature;
	}
}
