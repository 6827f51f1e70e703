// Stand-in for the host's connection metadata: a JDBC connection to a database: its URL, user, password and kind of database (such as "PostgreSQL" or "Oracle").
package com.valmeto.metadata.common.jdbc.connectinfo;

import com.valmeto.imf.icore.IClass;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;

public class JDBCConnectInfo extends ConnectInfo {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(JDBCConnectInfo.class);

	private String connectionString;
	private String userName;
	private String password;
	private String dataStoreType;

	public String getConnectionString() {
		return connectionString;
	}

	public void setConnectionString(String connectionString) {
		this.connectionString = connectionString;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDataStoreType() {
		return dataStoreType;
	}

	public void setDataStoreType(String dataStoreType) {
		this.dataStoreType = dataStoreType;
	}
}
