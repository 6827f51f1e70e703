/*
 * Static database helpers. When the class loads, ide_db.properties is read through the context
 * class loader and then serves JDBC driver, URL template and Hibernate dialect entries, keyed as
 * the lower-cased database type, a dot and the property name. The class also tests a JDBC
 * connection by opening and closing it, and closes result sets, statements and Hibernate sessions
 * while skipping nulls. For SQL Server, Oracle and DB2 targets it builds a schema prefix and a
 * row-limited delete query for the verbose drill-down results.
 */
package com.valmeto.profiling.services.apiimpl;

import com.valmeto.core.exception.InfrastructureException;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.relational.connectinfo.DB2NativeConnectInfo;
import com.valmeto.metadata.relational.connectinfo.OracleNativeConnectInfo;
import com.valmeto.metadata.relational.connectinfo.SQLServerNativeConnectInfo;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.hibernate.Session;

public class DbUtil {
	private static final ProfilingLogger log = ProfilingLogger.getLogger(DbUtil.class);
	private static final String PROPERTY_FILE_NAME = "ide_db.properties";
	private static final String JDBC_URL_PROPERTY = "jdbc.url";
	private static final String JDBC_DRIVER_PROPERTY = "jdbc.driver";
	private static final String HIBERNATE_DIALECT_PROPERTY = "hibernate.dialect";

	static {
		log.info(IdpMsg.LOADING_PROPERIES.getInfaMessage().getMessageWithCode() + PROPERTY_FILE_NAME);
	}

	private static Properties dbProperties;

	static {
		dbProperties = new Properties();
		try {
			// The try-with-resources closes the stream once loading finishes or fails.
			try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(PROPERTY_FILE_NAME)) {
				dbProperties.load(in);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// These asserts fire only when assertions are enabled; otherwise the error is printed,
			// and lookups for keys that were not loaded return null.
			assert (false) : "Error " + e.getMessage() + " while loading the test property file " + PROPERTY_FILE_NAME;
		} catch (IOException e) {
			assert (false) : "Error " + e.getMessage() + " while loading the test property file " + PROPERTY_FILE_NAME;
			e.printStackTrace();
		}

		log.info(IdpMsg.LOADED_PROPERIES.getInfaMessage().getMessageWithCode() + PROPERTY_FILE_NAME);
	}

	public static String getDialectForDbType(String dbType) {
		// The key is built from the trimmed, lower-cased type; for example, " Oracle " becomes
		// "oracle.hibernate.dialect".
		String db = dbType.trim().toLowerCase();
		String dbDialectProperty = db + "." + HIBERNATE_DIALECT_PROPERTY;
		return dbProperties.getProperty(dbDialectProperty);
	}

	public static String getJDBCDriverClass(String dbType) {
		String db = dbType.trim().toLowerCase();
		String jdbcDriver = db + "." + JDBC_DRIVER_PROPERTY;
		return dbProperties.getProperty(jdbcDriver);
	}

	/**
	 * The URL property is a format template. Informix gets host, database, port and server;
	 * Teradata gets host and database; any other type gets host, database and port. The type
	 * comparison is case-sensitive, while the key lookup is lower-cased.
	 */
	public static String getConnectString(String hostname, String dbName, String dbType, String port, String serverName) {
		String db = dbType.trim().toLowerCase();
		String jdbcDriver = db + "." + JDBC_URL_PROPERTY;

		String jdbcUrl = null;

		if (dbType.equals("Informix")) {
			jdbcUrl = String.format(dbProperties.getProperty(jdbcDriver), hostname, dbName, port, serverName);
		} else if (dbType.equals("Teradata")) {
			jdbcUrl = String.format(dbProperties.getProperty(jdbcDriver), hostname, dbName);
		} else {
			jdbcUrl = String.format(dbProperties.getProperty(jdbcDriver), hostname, dbName, port);
		}
		log.info(IdpMsg.URL_CONNECT_STRING.getInfaMessage().getMessageWithCode() + jdbcUrl);
		return jdbcUrl;
	}

	public static void testConnection(String driverClass, String url, String userName, String password) throws SQLException {

		try {
			// Loading the class registers the driver; a missing class is rethrown as an
			// InfrastructureException.
			Class.forName(driverClass);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new InfrastructureException(e, IdpMsg.JDBC_DRIVER_CLASS_NOT_FOUND);
		}

		Connection con = null;

		// For this SQL Server URL form, allowPortWithNamedInstance=true is appended unless the
		// option is already there; both checks ignore case.
		if (url.toLowerCase().contains("jdbc:informatica:sqlserver")
				&& !url.toLowerCase().contains("allowportwithnamedinstance")) {
			url = url + ";allowPortWithNamedInstance=true";
		}

		try {
			// The connection is opened only to prove that the URL and credentials work. It is
			// closed in the finally block, and an SQLException reaches the caller.
			con = DriverManager.getConnection(url, userName, password);

		} catch (SQLException se) {
			throw se;
		} finally {

			if (con != null) {
				con.close();
			}
		}

	}

	/**
	 * A failed close is rethrown unchecked, as in closeStatement.
	 */
	public static void closeResultSet(ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public static void closeStatement(Statement stmt) {
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public static void closeSession(Session session) {
		
		if (session != null) {
			session.close();
		}
	}
	
	/**
	 * For example, schema "dbo" gives "dbo.", while a non-SQL Server target, a null target or a
	 * blank schema gives an empty prefix.
	 */
	public static String getPrefixWithSchemaName(TargetConnectInfo defaultTargetConnection) {
		String schemaName=getSchemaName(defaultTargetConnection);
		if(schemaName.trim().length()>0){
			schemaName+=".";
		}
		return schemaName;
	}

	private static String getSchemaName(TargetConnectInfo defaultTargetConnection) {
		String schemaName="";
		if(defaultTargetConnection!=null){
			ConnectInfo connectInfo = defaultTargetConnection.getConnectInfo();
			if (connectInfo instanceof SQLServerNativeConnectInfo) {
				SQLServerNativeConnectInfo sqlServerConnectInfo = (SQLServerNativeConnectInfo) connectInfo;
				schemaName=sqlServerConnectInfo.getSchemaName();
				// A null or blank schema name becomes an empty string, so callers never receive
				// null.
				if(schemaName==null||schemaName.trim().length()==0){
					schemaName="";
				}
			}
		}
		return schemaName;
	}

	
	/**
	 * Method to determine particular SQL query based on DBMS type
	 * 
	 * @param defaultTargetConnection target connection whose type selects the query
	 * @param noOfRows number of rows to delete, -1 for none
	 * @return the delete query, or null if no query applies
	 */
	public static String getDeleteTopNDrillDownQuery(TargetConnectInfo defaultTargetConnection, int noOfRows) {
		
		// Each query keeps a %1$s placeholder for the table prefix and one ? parameter for the
		// profile run key, so the caller must format the string and bind the key.
		String query = null;
		
		if(noOfRows != -1 && defaultTargetConnection != null){
			
			ConnectInfo connectInfo = defaultTargetConnection.getConnectInfo();
			
			if (connectInfo instanceof SQLServerNativeConnectInfo) {
				
				// SQL Server limits the delete with TOP; for example, 500 rows gives "DELETE
				// TOP(500) FROM ...".
				query = "DELETE TOP(" + noOfRows+ ") FROM %1$sIDP_VERBOSE_FIELD_DTL_RES WHERE SOURCE_ID IN (" +
						"SELECT DISTINCT SOURCE_ID FROM %1$sIDP_VERBOSE_SOURCE_MAP WHERE PROFILE_RUN_KEY = ?)";

			} else if (connectInfo instanceof OracleNativeConnectInfo) {
			
					// Oracle limits the delete with a ROWNUM <= n condition.
					query = "DELETE FROM " + "%1$sIDP_VERBOSE_FIELD_DTL_RES WHERE SOURCE_ID IN (" + 
							"SELECT DISTINCT SOURCE_ID FROM %1$sIDP_VERBOSE_SOURCE_MAP WHERE PROFILE_RUN_KEY = ?) AND " + "ROWNUM <= "
							+ noOfRows;
			
			} else if (connectInfo instanceof DB2NativeConnectInfo) {
				
				// DB2 deletes from a fullselect capped with FETCH FIRST n ROWS ONLY; any other
				// connection type leaves the query null.
				query = "DELETE FROM ("+ "SELECT * FROM %1$sIDP_VERBOSE_FIELD_DTL_RES WHERE SOURCE_ID IN (" + 
						"SELECT DISTINCT SOURCE_ID FROM %1$sIDP_VERBOSE_SOURCE_MAP WHERE PROFILE_RUN_KEY = ?) FETCH FIRST "+ noOfRows + " ROWS ONLY)";
			}
			

		}
		
		return query;
	}

}
