/*
 * Substitutes one fixed schema name into query format templates through String.format, and keeps a
 * reference to a DAO implementation.
 */
package com.valmeto.profiling.services.apiimpl.dao;

class QueryGenerator
{
	private final String schemaName;
	final ProfileResultManagerDAOImpl impl;

	QueryGenerator(ProfileResultManagerDAOImpl impl,String schemaName) {
		this.impl=impl;
		this.schemaName = schemaName;
	}
	
	
	String getQuery(String query)
	{
		return String.format(query, schemaName);
	}
}
