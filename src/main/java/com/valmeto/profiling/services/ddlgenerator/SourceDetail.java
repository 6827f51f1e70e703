package com.valmeto.profiling.services.ddlgenerator;

import java.util.List;

/**
 * Relational metadata of the source.
 *
 * @param <T> Type of the source.
 */
public interface SourceDetail<T>
{
	/**
	 * Provides the information of the given source.
	 * 
	 * @param source The source.
	 * @return Information of the given source.
	 */
	TableInfo getTableInfo(T source);
	
	/**
	 * Provides the information of columns of the given source.
	 * 
	 * @param source The source.
	 * @return List of column information.
	 */
	List<ColumnInfo> getColumnsInfo(T source);
	
	/**
	 * Provides the meta data of primary key of the given source.
	 * 
	 * @param source The source.
	 * @return Meta data of the primary key.
	 */
	PrimaryKeyInfo getPrimaryKeyInfo(T source);
	
	/**
	 * List of foreign keys relations of the given source.
	 * 
	 * @param source The source.
	 * @return List of foreign keys relations.
	 */
	List<ForeignKeyRelationship> getForeignKeyRelationships(T source);
}
