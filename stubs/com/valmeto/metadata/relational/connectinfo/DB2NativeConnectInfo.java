// Stand-in for the host's relational connection metadata: a native DB2 connection, with the JDBC connection that its metadata is read over.
package com.valmeto.metadata.relational.connectinfo;

import com.valmeto.imf.icore.IClass;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.jdbc.connectinfo.JDBCConnectInfo;

public class DB2NativeConnectInfo extends ConnectInfo {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(DB2NativeConnectInfo.class);

	private JDBCConnectInfo metadataConnectivity;

	public JDBCConnectInfo getMetadataConnectivity() {
		return metadataConnectivity;
	}

	public void setMetadataConnectivity(JDBCConnectInfo metadataConnectivity) {
		this.metadataConnectivity = metadataConnectivity;
	}
}
