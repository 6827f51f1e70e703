package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.jdbc.connectinfo.JDBCConnectInfo;

/**
 * The connection to the profiling warehouse: the connection object and its JDBC details
 * (URL, user, password and database type).
 */
public class TargetConnectInfo extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass<TargetConnectInfo> ICLASS = new IClass<TargetConnectInfo>(TargetConnectInfo.class);

	private ConnectInfo connectInfo;
	private JDBCConnectInfo jdbcConnectInfo;

	public ConnectInfo getConnectInfo() {
		return connectInfo;
	}

	public void setConnectInfo(ConnectInfo connectInfo) {
		this.connectInfo = connectInfo;
	}

	public JDBCConnectInfo getJdbcConnectInfo() {
		return jdbcConnectInfo;
	}

	public void setJdbcConnectInfo(JDBCConnectInfo jdbcConnectInfo) {
		this.jdbcConnectInfo = jdbcConnectInfo;
	}
}
