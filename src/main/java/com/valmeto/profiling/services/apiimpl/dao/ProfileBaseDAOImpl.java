/*
 * Holds the connection and Hibernate session factory common to the profiling DAOs. The first
 * setTargetConnection builds the session factory through the injected builder and records that
 * connection as the default; later calls only change the current connection, so the factory keeps
 * pointing at the first one.
 */
package com.valmeto.profiling.services.apiimpl.dao;

import com.valmeto.profiling.services.apiimpl.HibernateSessionFactoryBuilder;
import com.valmeto.profiling.services.model.TargetConnectInfo;

import java.sql.SQLException;

import org.hibernate.SessionFactory;

public abstract class ProfileBaseDAOImpl implements ProfileBaseDAO {
	protected SessionFactory sessionFactory;
	protected TargetConnectInfo targetConnection;
	protected TargetConnectInfo defaultTargetConnection;
	protected HibernateSessionFactoryBuilder sessionBuilder;
	

	/**
	 * The builder must be set before the first call, as it is used whenever no session factory
	 * exists yet; setting a factory directly beforehand skips building.
	 */
	@Override
	public void setTargetConnection(TargetConnectInfo targetConnection)throws SQLException {
		this.targetConnection = targetConnection;
		// The first connection set becomes the default one and builds the warehouse session factory
		if (getSessionFactory() == null) {
			this.targetConnection = targetConnection;
			defaultTargetConnection = targetConnection;
			SessionFactory sessionFactory = sessionBuilder.getWarehouseSessionFactory(this.targetConnection);
			setSessionFactory(sessionFactory);
		}
	}

	@Override
	public TargetConnectInfo getTargetConnection() {
		return this.targetConnection;
	}
	
	public void setSessionFactoryBuilder(HibernateSessionFactoryBuilder sessFactBuilder) {
		sessionBuilder = sessFactBuilder;
	}

	public HibernateSessionFactoryBuilder getSessionFactoryBuilder() {
		return sessionBuilder;
	}

	@Override
	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}
	
	
	
}
