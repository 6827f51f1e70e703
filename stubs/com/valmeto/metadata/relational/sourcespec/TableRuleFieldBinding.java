// Stand-in for the host's source spec metadata: a table column bound to a rule input.
package com.valmeto.metadata.relational.sourcespec;

import com.valmeto.imf.icore.IClass;
import com.valmeto.metadata.common.sourcespec.RuleFieldBinding;
import com.valmeto.metadata.relational.datarecord.Column;

public class TableRuleFieldBinding extends RuleFieldBinding {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(TableRuleFieldBinding.class);

	private Column sourceColumn;

	public Column getSourceColumn() {
		return sourceColumn;
	}

	public void setSourceColumn(Column sourceColumn) {
		this.sourceColumn = sourceColumn;
	}
}
