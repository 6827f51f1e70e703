// Stand-in for the host's connection metadata: a connection, its name and what kind of system it reaches.
package com.valmeto.metadata.common.connectinfo;

import com.valmeto.imf.icore.IMFObject;

public class ConnectInfo extends IMFObject {
	private static final long serialVersionUID = 1L;

	private String name;
	private String connectionType;

	/** The name the connection is registered under in the model repository. */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getConnectionType() {
		return connectionType;
	}

	public void setConnectionType(String connectionType) {
		this.connectionType = connectionType;
	}
}
