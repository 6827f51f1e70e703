// Stand-in for the host's connection metadata: the factory of connect infos.
package com.valmeto.metadata.common.connectinfo;

public enum ConnectinfoIFactory {
	I_INSTANCE;

	/** A connect info that names a kind of system and reaches none. */
	public ConnectInfo createPlaceholderConnectInfo() {
		return new ConnectInfo();
	}
}
