// Stand-in for the host's relational connection metadata: a native SQL Server connection, with its schema and the JDBC connection that its metadata is read over.
package com.valmeto.metadata.relational.connectinfo;

import com.valmeto.imf.icore.IClass;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.jdbc.connectinfo.JDBCConnectInfo;

public class SQLServerNativeConnectInfo extends ConnectInfo {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(SQLServerNativeConnectInfo.class);

	private JDBCConnectInfo metadataConnectivity;
	private String schemaName;

	public JDBCConnectInfo getMetadataConnectivity() {
		return metadataConnectivity;
	}

	public void setMetadataConnectivity(JDBCConnectInfo metadataConnectivity) {
		this.metadataConnectivity = metadataConnectivity;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}
}
