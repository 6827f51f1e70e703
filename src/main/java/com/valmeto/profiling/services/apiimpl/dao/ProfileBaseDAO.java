/*
 * Base contract the profiling DAOs share: a target connection whose setting may throw
 * SQLException, and its Hibernate session factory.
 */
package com.valmeto.profiling.services.apiimpl.dao;

import com.valmeto.profiling.services.model.TargetConnectInfo;

import java.sql.SQLException;

import org.hibernate.SessionFactory;

public interface ProfileBaseDAO {
	  
	void setTargetConnection(TargetConnectInfo targetConnection)throws SQLException;

	TargetConnectInfo getTargetConnection();

	SessionFactory getSessionFactory();
}
