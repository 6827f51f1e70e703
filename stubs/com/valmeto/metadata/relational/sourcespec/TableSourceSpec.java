// Stand-in for the host's relational metadata: a source spec that reads one relational table.
package com.valmeto.metadata.relational.sourcespec;

import com.valmeto.imf.icore.IClass;
import com.valmeto.metadata.common.sourcespec.SourceSpec;
import com.valmeto.metadata.relational.datarecord.RelationalRecord;

public class TableSourceSpec extends SourceSpec {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(TableSourceSpec.class);

	private RelationalRecord sourceTable;

	public RelationalRecord getSourceTable() {
		return sourceTable;
	}

	public void setSourceTable(RelationalRecord sourceTable) {
		this.sourceTable = sourceTable;
	}
}
