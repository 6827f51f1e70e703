/*
 * Defines how DDL statements are produced as strings. Tables are created first; comments and keys
 * then refer to them by their original names, and the two drop methods return whole scripts.
 * Implementations keep state between calls.
 */
package com.valmeto.profiling.services.ddlgenerator;

import java.util.List;

interface QueryGenerator {
	public String createTable(String tableName, List<ColumnInfo> columns, PrimaryKeyInfo primaryKeyInfo)
			throws QueryGenerationException;

	public String createTableComment(String tableName, String tableComment);

	public String createColumnComment(String tableName, String columnName, String columnComment);

	public String createPrimaryKey(String tableName, PrimaryKeyInfo primaryKeyInfo)
			throws QueryGenerationException;

	public String createForeignKey(ForeignKeyRelationship foreignKeyRelationship)
			throws QueryGenerationException;

	public String dropAllConstraints();

	public String dropAllTables();
}
