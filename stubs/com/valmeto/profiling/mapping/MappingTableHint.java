// Stand-in for the host's mapping generator: what is known of a source (row count, column hints) before its mappings are made.
package com.valmeto.profiling.mapping;

import java.util.ArrayList;
import java.util.List;

public class MappingTableHint {
	private final String sourceId;
	private final String name;
	private long rowCount = -1;
	private final List<MappingColumnHint> fieldHints = new ArrayList<MappingColumnHint>();

	public MappingTableHint(String sourceId, String name) {
		this.sourceId = sourceId;
		this.name = name;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setRowCount(long rowCount) {
		this.rowCount = rowCount;
	}

	public void addFieldHint(MappingColumnHint hint) {
		fieldHints.add(hint);
	}

	/** The hint of the named column, or null. */
	public MappingColumnHint getFieldHint(String columnName) {
		for (MappingColumnHint hint : fieldHints) {
			if (hint.getName().equals(columnName)) {
				return hint;
			}
		}
		return null;
	}
}
