// Stand-in for the host's catalogue service: opens catalogue sessions on the JDBC connection of a service info.
package com.valmeto.ics.services;

import com.valmeto.ics.adapters.relational.RelationalAdapter;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.jdbc.connectinfo.JDBCConnectInfo;
import com.valmeto.metadata.services.ics.service.ServiceInfo;

import java.sql.DriverManager;
import java.sql.SQLException;

public class CatalogMetadataService {
	private final RelationalAdapter adapter;

	public CatalogMetadataService(RelationalAdapter adapter) {
		this.adapter = adapter;
	}

	/** Connects to the database that the service info's JDBC connection reaches. */
	public CatalogServiceSession createSession(ServiceInfo serviceInfo) throws SQLException {
		ConnectInfo connectInfo = serviceInfo.getConnectInfo();
		if (!(connectInfo instanceof JDBCConnectInfo)) {
			throw new IllegalArgumentException("The catalogue needs a JDBC connection to read metadata");
		}
		JDBCConnectInfo jdbc = (JDBCConnectInfo) connectInfo;
		return new CatalogServiceSession(adapter,
				DriverManager.getConnection(jdbc.getConnectionString(), jdbc.getUserName(), jdbc.getPassword()));
	}
}
