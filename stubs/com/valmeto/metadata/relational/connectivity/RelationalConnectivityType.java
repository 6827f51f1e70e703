// Stand-in for the host's relational metadata: a kind of relational connection, its connection type name and the type system of its databases.
package com.valmeto.metadata.relational.connectivity;

import com.valmeto.metadata.common.typesystem.TypeSystem;

public final class RelationalConnectivityType {
	private final String connectionType;
	private final TypeSystem typeSystem;

	public RelationalConnectivityType(String connectionType, TypeSystem typeSystem) {
		this.connectionType = connectionType;
		this.typeSystem = typeSystem;
	}

	public String getConnectionType() {
		return connectionType;
	}

	public TypeSystem getTypeSystem() {
		return typeSystem;
	}
}
