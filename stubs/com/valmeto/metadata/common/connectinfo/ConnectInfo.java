// Stand-in for the host's connection metadata: what kind of system a connection reaches.
package com.valmeto.metadata.common.connectinfo;

import com.valmeto.imf.icore.IMFObject;

public class ConnectInfo extends IMFObject {
	private static final long serialVersionUID = 1L;

	private String connectionType;

	public String getConnectionType() {
		return connectionType;
	}

	public void setConnectionType(String connectionType) {
		this.connectionType = connectionType;
	}
}
