package com.valmeto.profiling.services.ddlgenerator;

import java.util.List;

/**
 * Every method returns SQL text and executes nothing. Tables must be created before their comments
 * and keys are generated.
 */
interface QueryGenerator {
	public String createTable(String paramString, List<ColumnInfo> paramList, PrimaryKeyInfo paramPrimaryKeyInfo)
			throws QueryGenerationException;

	public String createTableComment(String paramString1, String paramString2);

	public String createColumnComment(String paramString1, String paramString2, String paramString3);

	public String createPrimaryKey(String paramString, PrimaryKeyInfo paramPrimaryKeyInfo)
			throws QueryGenerationException;

	public String createForeignKey(ForeignKeyRelationship paramForeignKeyRelationship)
			throws QueryGenerationException;

	public String dropAllConstraints();

	public String dropAllTables();
}
