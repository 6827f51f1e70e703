// Stand-in for the host's relational metadata: the factory of relational record parts.
package com.valmeto.metadata.relational.datarecord;

public enum DatarecordIFactory {
	I_INSTANCE;

	public Column createColumn() {
		return new Column();
	}
}
