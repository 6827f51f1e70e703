/*
 * Builds and caches one Hibernate SessionFactory for the warehouse database described by a
 * TargetConnectInfo. The first call maps the data store type to a dialect and driver through
 * DbUtil and tests the connection. It then merges the configured Hibernate properties with the
 * connection settings and mapping resources and builds the factory. Later calls return the cached
 * factory whatever their arguments. setHibernateProperties and setMappingResources are expected to
 * be called before the first build.
 */
package com.valmeto.profiling.services.apiimpl;

import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.relational.connectinfo.SQLServerNativeConnectInfo;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;

import java.sql.SQLException;
import java.util.Properties;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;

public class HibernateSessionFactoryBuilder {

	private final static ProfilingLogger log = ProfilingLogger.getLogger(HibernateSessionFactoryBuilder.class);
	private Properties hibernateProperties;
	private String[] mappingResources;
	private Configuration config;
	private SessionFactory factory;
	private static final String ORACLE_THIN = "jdbc:oracle:thin";
	private static final String ORACLE_THIN_DRIVER = "oracle.jdbc.OracleDriver";
	
	/**
	 * Get  the hibernate Session Factory
	 * @param connection
	 * @param createSession boolean , whether hibernate should create the schema.
	 * 
	 * @return SessionFactory
	 * @throws SQLException 
	 * @throws ExceptionInInitializerError
	 */
	public SessionFactory getWarehouseSessionFactory(TargetConnectInfo connection, boolean createSession) throws SQLException {
		try {
			// On a cache hit neither connection nor createSession is read, so the first call's
			// settings, including schema creation, stay in effect.
			if(factory != null) {
				return factory;
			}
			assert factory == null;
			String databaseType = connection.getJdbcConnectInfo().getDataStoreType();
			// Normalizes the type name; " SQLServer " becomes "mssqlserver", while any other value
			// is passed on unchanged and untrimmed.
			databaseType = getModifiedDbType(databaseType);
			String dialect = DbUtil.getDialectForDbType(databaseType);
			String driverClass = DbUtil.getJDBCDriverClass(databaseType);
			String connectString = connection.getJdbcConnectInfo()
					.getConnectionString();
			
			
			// Thin Oracle URLs override whatever driver DbUtil chose for the type.
			if(connectString.startsWith(ORACLE_THIN)) {
				driverClass=ORACLE_THIN_DRIVER;
			}
			String user = connection.getJdbcConnectInfo().getUserName();
			String  password = connection.getJdbcConnectInfo().getPassword();

            // Tested before building, so a bad connection fails here; its SQLException is rethrown
            // as is, unlike other failures.
            DbUtil.testConnection(driverClass, connectString, user, password);

			Properties props = new Properties();
			// Copied so the configured properties stay unchanged; the connection entries put next
			// override same-named configured ones.
			props.putAll(hibernateProperties);
			props.put(Environment.DIALECT, dialect);
			props.put(Environment.DRIVER, driverClass);
			props.put(Environment.URL, connectString);
			props.put(Environment.USER, user);
			props.put(Environment.PASS, password);
			
			if(createSession) {
				// Makes Hibernate create the schema from the mappings when the factory starts.
				props.put("hibernate.hbm2ddl.auto", "create");
			}
			
			ConnectInfo connectInfo = connection.getConnectInfo();
			// Only SQL Server native connections set a default schema, and only when its name is
			// non-blank.
			if(connectInfo instanceof SQLServerNativeConnectInfo) {
				String schemaName = ((SQLServerNativeConnectInfo)connectInfo).getSchemaName();
				if(schemaName != null && schemaName.trim().length() > 0 ) {
					props.put(Environment.DEFAULT_SCHEMA,schemaName);
				}
			}
				
				
			config = new Configuration();
			config.addProperties(props);
			
			for (String mappingResource : mappingResources) {
				config.addResource(mappingResource);
			}
			factory =  config.buildSessionFactory();
			log.info(IdpMsg.PWH_HIBERNATE_SESSION_CREATED.getInfaMessage().getMessageWithCode());
		}catch (SQLException se) {
		     throw se;
		}catch (Throwable ex) {
			ex.printStackTrace();
            log.error(ex);
			// Make sure you log the exception, as it might be swallowed
			throw new ExceptionInInitializerError(ex);
		}
		return factory;
	}
	private String getModifiedDbType(String databaseType) {
		String db= databaseType.trim().toLowerCase();
		if (db.equals("sqlserver")) {
			databaseType="mssqlserver";
		}
		return databaseType;
	}
	public void setHibernateProperties(Properties hibernateProperties) {
		this.hibernateProperties = hibernateProperties;
	}
	public Properties getHibernateProperties() {
		// Lazily creates an empty set so callers can add entries before the first build.
		if(hibernateProperties == null) {
			hibernateProperties = new Properties();
		}
		return hibernateProperties;
	}
	public void setMappingResources(String[] mappingResources) {
		this.mappingResources = mappingResources;
	}
	/**
	 * Get the session factory for the warehouse(staging db), the schema will not
	 * be created.
	 * @param connection
	 * @return session factory
	 * @throws SQLException 
	 * @exception ExceptionInInitializerError
	 */
	public SessionFactory getWarehouseSessionFactory(TargetConnectInfo connection) throws SQLException {
			// Requests a factory without schema creation, but a factory already cached is returned
			// as it is.
			return getWarehouseSessionFactory(connection, false);
	}

	public Configuration getConfig() {
		return config;
	}

}
