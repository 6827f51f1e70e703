package com.valmeto.profiling.services.apiimpl;

import com.valmeto.isp.edrservice.EdrService;
import com.valmeto.metadata.common.jdbc.connectinfo.JDBCConnectInfo;
import com.valmeto.profiling.example.ProfileServiceExample;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A fresh warehouse database for one test class, made beside the database of the settings and
 * dropped at the end, and the service started on it as the host starts it. Each test class runs in
 * its own JVM (see the pom), as the service factory is a singleton.
 */
public final class Warehouse {
	private final JDBCConnectInfo admin = ProfileServiceExample.warehouseConnection();
	private final String name = "profiling_test_" + System.nanoTime();
	public final JDBCConnectInfo connection = ProfileServiceExample.warehouseConnection();
	public final EdrService edr = new EdrService();

	public Warehouse() throws Exception {
		execute(admin, "CREATE DATABASE " + name);
		String url = admin.getConnectionString();
		int query = url.indexOf('?');
		String base = query < 0 ? url : url.substring(0, query);
		connection.setConnectionString(base.substring(0, base.lastIndexOf('/') + 1) + name
				+ (query < 0 ? "" : url.substring(query)));
		ProfileServiceExample.createSchemaIfMissing(connection);
	}

	/** Sets the EDR and the target connection on the service factory. */
	public ServiceFactoryImpl start() throws Exception {
		ServiceFactoryImpl factory = (ServiceFactoryImpl) ServiceFactoryImpl.getInstance();
		factory.setEDR(edr);
		factory.setTargetConnection(ProfileServiceExample.targetConnection(connection));
		return factory;
	}

	public Connection connect() throws SQLException {
		return DriverManager.getConnection(connection.getConnectionString(), connection.getUserName(),
				connection.getPassword());
	}

	public void drop() throws SQLException {
		execute(admin, "DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
	}

	private static void execute(JDBCConnectInfo on, String sql) throws SQLException {
		Connection c = DriverManager.getConnection(on.getConnectionString(), on.getUserName(), on.getPassword());
		try {
			Statement statement = c.createStatement();
			statement.execute(sql);
			statement.close();
		} finally {
			c.close();
		}
	}
}
