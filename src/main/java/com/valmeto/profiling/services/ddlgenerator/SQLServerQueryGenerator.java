/*
 * Generates SQL Server DDL text: CREATE TABLE statements, descriptive comments stored as extended
 * properties, primary and foreign key constraints, and the matching DROP statements. createTable
 * must run for a table before any other call that names it. It records each source table name, and
 * each table-qualified source column name, against the identifier it actually emitted. The
 * comment, key and drop methods then look names up in these maps. Identifiers containing double
 * quotes or NUL, or longer than 128 characters, are cleaned, and clashes get a serial suffix.
 * State builds up across calls on one instance.
 */
package com.valmeto.profiling.services.ddlgenerator;

import com.valmeto.adapters.typesystem.relational.SqlServerTypeSystem;
import com.valmeto.ics.adapters.relational.sqlutil.SqlUtil;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.connectinfo.ConnectinfoIFactory;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.common.typesystem.TypeSystem;
import com.valmeto.metadata.common.typesystem.directmaps.util.DirectMapUtils;
import com.valmeto.metadata.common.typesystem.typelibrary.evaluator.TypeUtils;
import com.valmeto.metadata.relational.datarecord.Column;
import com.valmeto.metadata.relational.datarecord.DatarecordIFactory;
import com.valmeto.metadata.services.ics.service.ServiceIFactory;
import com.valmeto.metadata.services.ics.service.ServiceInfo;
import com.valmeto.profiling.services.util.exception.IdpMsg;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Generates SQL Server queries.
 *
 */
class SQLServerQueryGenerator implements QueryGenerator
{
	/**
	 * Every column's source data type is mapped into this type system before its creation syntax
	 * is built.
	 */
	private final TypeSystem targetTypeSysem = SqlServerTypeSystem.typesystem; 
	
	private static final String NEW_LINE = System.getProperty("line.separator");
	
	/**
	 * Formatter replaces %n with the platform line separator; %1$s is the emitted table name and
	 * %2$s the joined column definitions.
	 */
	private static final String CREATE_TABLE_QUERY =
			"CREATE TABLE \"%1$s\"%n"
			+ "(%n %2$s%n);";
	
	private static final String DROP_CONSTRAINT_QUERY = 
			"ALTER TABLE \"%1$s\" DROP CONSTRAINT \"%2$s\";";
	
	private static final String DROP_TABLE_QUERY =
			"DROP TABLE \"%1$s\";";
	
	private static final String CURRENT_SCHEMA = "declare @CurrentSchema sysname" + NEW_LINE + 
												  "select @CurrentSchema = SCHEMA_NAME();";
	
	private static final String CREATE_TABLE_COMMENT_QUERY = 
			"EXEC sys.sp_addextendedproperty%n"
			+ "@name = N'MS_Description',%n"
			+ "@value = N'%1$s',%n"
			+ "@level0type = N'SCHEMA',%n"
			+ "@level0name = @CurrentSchema,%n"
			+ "@level1type = N'TABLE',%n"
			+ "@level1name = N'%2$s';";
	
	private static final String CREATE_COLUMN_COMMENT_QUERY = 
			"EXEC sys.sp_addextendedproperty%n"
			+ "@name = N'MS_Description',%n"
			+ "@value = N'%1$s',%n"
			+ "@level0type = N'SCHEMA',%n"
			+ "@level0name = @CurrentSchema,%n"
			+ "@level1type = N'TABLE',%n"
			+ "@level1name = N'%2$s',%n"
			+ "@level2type = N'COLUMN',%n"
			+ "@level2name = N'%3$s';";
	
	private static final String CREATE_PRIMARY_KEY_QUERY = 
			"ALTER TABLE \"%1$s\" ADD CONSTRAINT \"%2$s\" PRIMARY KEY (%3$s);";
	
	private static final String CREATE_FOREIGN_KEY_QUERY = 
			"ALTER TABLE \"%1$s\" ADD CONSTRAINT \"%2$s\" FOREIGN KEY (%3$s) REFERENCES \"%4$s\" (%5$s);";
	
	private static final String SEPARATOR_WITHIN_COLUMN_DETAIL = " ";
	
	private static final String COLUMNS_SEPARATOR_WITHIN_TABLES = "," + NEW_LINE + " ";
	
	private static final String COLUMNS_SEPARATOR_WITHIN_KEYS = ", ";
	
	private static final String COLUMN_NAME_QUALIFICATION_SEPARATOR = ".";
	
	/**
	 * Caps identifier length for the validity check, the truncation in makeIdentifierValid, and
	 * the suffixing in modifyTableName and modifyColumnName.
	 */
	private static final int MAX_IDENTIFIER_LENGTH = 128;
	
	private static final int MAX_COLUMNS_IN_PRIMARY_KEY = 16;
	
	private static final int MAX_COLUMNS_IN_FOREIGN_KEY = 16;
	
	private static final int STARTING_TABLE_NUMBER = 1;
	
	private static final int STARTING_COLUMN_NUMBER = 1;
	
	/**
	 * A single counter serves both PK_ and FK_ generated names, so a serial number is never handed
	 * out twice, whichever kind of key takes it.
	 */
	private static final int STARTING_CONSTRAINT_NUMBER = 1000000;
	
	/**
	 * Maps each source table name to its emitted name; insertion order is kept, so dropAllTables
	 * emits tables in creation order.
	 */
	private final Map<String, String> oldToNewTableNameMap = new LinkedHashMap<String, String>();
	
	/**
	 * Keyed by "sourceTable.sourceColumn", so later calls can pass the original source names.
	 */
	private final Map<String, String> oldToNewColumnNameMap = new LinkedHashMap<String, String>();
	
	/**
	 * Constraint name mapped to emitted table name. Used only to keep generated constraint names
	 * unique.
	 */
	private final Map<String, String> pKsToTable = new LinkedHashMap<String, String>();
	
	/**
	 * Maps each foreign key name to the emitted child table that owns it; dropAllConstraints walks
	 * it in insertion order.
	 */
	private final Map<String, String> fKsToTable = new LinkedHashMap<String, String>();
	
	private final SerialNumberGenerator tableNumberGenerator = 
			new SerialNumberGenerator(STARTING_TABLE_NUMBER);
	
	/**
	 * Reset at the end of every createTable, so column suffixes restart at _1 for each table.
	 */
	private final SerialNumberGenerator columnNumberGenerator = 
			new SerialNumberGenerator(STARTING_COLUMN_NUMBER);
	
	private final SerialNumberGenerator constraintNumberGenerator = 
			new SerialNumberGenerator(STARTING_CONSTRAINT_NUMBER);
	
	@Override
	public String createTable(final String tableName, 
			final List<ColumnInfo> columns, final PrimaryKeyInfo primaryKeyInfo) 
					throws QueryGenerationException
	{
		assert (tableName != null); 
		assert (columns != null && columns.size() != 0);
		
		// The same source table name may be created only once per instance.
		if (oldToNewTableNameMap.containsKey(tableName))
		{
			throw new QueryGenerationException(
					IdpMsg.getText(IdpMsg.DUPLICATE_TABLES_FOUND, new Object[]{tableName}));
		}
		
		Set<String> pkColumns = null;
		if (primaryKeyInfo != null)
		{
			pkColumns = primaryKeyInfo.getPrimaryKeyColumns();
		}
		
		String modifiedTableName = tableName;
		
		if (!isValidIdentifier(tableName)) 
		{
			modifiedTableName = makeIdentifierValid(tableName); 
		}
		// The suffix is applied to the cleaned original name on each pass, not to the previous
		// attempt, so suffixes replace rather than pile up. Example: "a\"b" becomes "a_b"; if that
		// name is taken, it becomes "a_b_1", then "a_b_2", until a name is free.
		while (oldToNewTableNameMap.containsValue(modifiedTableName)) 
		{
			modifiedTableName = modifyTableName(makeIdentifierValid(tableName)); 
		}
		
		oldToNewTableNameMap.put(tableName, modifiedTableName);
		
		List<String> modifiedColumnNames = new ArrayList<String>();
		List<String> individualColumnsDetail = new ArrayList<String>();
		
		for (ColumnInfo columnInfo : columns)
		{
			String columnName = columnInfo.getColumnName();
			
			String modifiedColumnName = columnName;
			if (!isValidIdentifier(columnName)) 
			{
				modifiedColumnName = makeIdentifierValid(columnName); 
			}
			// Uniqueness is checked only within this table. Example: columns "x\"" and "x_" both
			// clean to "x_", so the second one becomes "x__1".
			while (modifiedColumnNames.contains(modifiedColumnName)) 
			{
				modifiedColumnName = modifyColumnName(makeIdentifierValid(columnName)); 
			}
			modifiedColumnNames.add(modifiedColumnName);
			
			// The source names form the key, while the value is the name that was actually
			// emitted.
			String qualifiedColumnName = createQualifiedColumnName(tableName, columnName);
			oldToNewColumnNameMap.put(qualifiedColumnName, modifiedColumnName);
			
			DataType columnDataType = columnInfo.getDataType();
			TypeSystem sourceTypeSystem = TypeUtils.getTypeSystem(columnDataType);
			DataType targetDataType = DirectMapUtils.INSTANCE.findBestDataType(
					sourceTypeSystem, columnDataType, targetTypeSysem);
			
			long precision = columnInfo.getPrecision();
			int scale = columnInfo.getScale();
			
			boolean isNull;
			// Primary key columns are always emitted as non-nullable, whatever the column info
			// says.
			if (pkColumns != null && pkColumns.contains(columnName)) {
				isNull = false;
			}else{
				isNull = columnInfo.isNull();
			}
			// A null value here lets the skipNulls joiner drop the word, rather than leave an
			// empty gap.
			String isUnique = columnInfo.isUnique() ? "UNIQUE" : null;
			
			StringJoiner columnDetailJoiner = 
					StringJoiner.on(SEPARATOR_WITHIN_COLUMN_DETAIL).skipNulls();
			
			// Produces, for example, "\"id\" <type syntax> UNIQUE", or just the quoted name and
			// type when the column is not unique.
			String individualColumnDetail = columnDetailJoiner.join(
					encloseInDoubleQuotes(modifiedColumnName),
					getDataTypeCreationSyntax(targetDataType, precision, scale, isNull),
					isUnique);
			individualColumnsDetail.add(individualColumnDetail);
		}
		
		// A Formatter created without a destination writes into its own StringBuilder; toString
		// returns the text, and close releases it.
		Formatter formatter = new Formatter();
		String createTableQuery = formatter.format(CREATE_TABLE_QUERY, modifiedTableName,
				StringJoiner.on(COLUMNS_SEPARATOR_WITHIN_TABLES).join(individualColumnsDetail))
				.toString();
		formatter.close();
		// Must follow the column loop, so the next table's column suffixes start again from the
		// initial number.
		columnNumberGenerator.reset();
		
		return createTableQuery;
	}
	
	/** Appends the next table serial number, truncating the name to the maximum identifier length if needed. */
	private String modifyTableName(final String tableName)
	{
		assert(tableName != null);
		
		StringBuilder builder = new StringBuilder(tableName);
		// The suffix length depends on how many digits the next number has. Example: with next
		// number 7, beginIndex is 128 - 2 = 126. A 10-character name just gets "_7" appended,
		// while a 128-character name keeps its first 126 characters plus "_7", staying within 128.
		int digitsInNextTableNumber = String.valueOf(tableNumberGenerator.get()).length();
		int beginIndex = MAX_IDENTIFIER_LENGTH - (digitsInNextTableNumber + 1);
		
		if (builder.length() <= beginIndex)
		{
			builder.append("_" + tableNumberGenerator.getAndIncrement());
		}
		else
		{
			builder.replace(beginIndex, builder.length(), 
					"_" + tableNumberGenerator.getAndIncrement());
		}
		String modifiedTableName = builder.toString();
		
		return modifiedTableName;
	}
	
	/** Appends the next column serial number, truncating the name to the maximum identifier length if needed. */
	private String modifyColumnName(final String columnName)
	{
		assert(columnName != null);
		
		StringBuilder builder = new StringBuilder(columnName);
		int digitsInNextColumnNumber = String.valueOf(columnNumberGenerator.get()).length();
		int beginIndex = MAX_IDENTIFIER_LENGTH - (digitsInNextColumnNumber + 1);
		
		if (builder.length() <= beginIndex)
		{
			builder.append("_" + columnNumberGenerator.getAndIncrement());
		}
		else
		{
			builder.replace(beginIndex, builder.length(), 
					"_" + columnNumberGenerator.getAndIncrement());
		}
		String modifiedColumnName = builder.toString();
		
		return modifiedColumnName;
	}


	/** Checks that the given identifier is acceptable. */
	private static boolean isValidIdentifier(final String identifierName)
	{
		assert(identifierName != null);
		
		boolean isValid = true;
		
		// A name is rejected if it is longer than 128 characters, or contains a double quote or a
		// NUL character; an empty name passes.
		if (   identifierName.length() > MAX_IDENTIFIER_LENGTH 
			|| identifierName.contains("\"") 
			|| identifierName.contains("\0"))
		{
			isValid = false;
		}
		
		return isValid;
	}

	/** Modifies the identifier if it is not an acceptable identifier. */
	private static String makeIdentifierValid(final String identifierName)
	{
		assert(identifierName != null);
		
		String validIdentifierName = identifierName;
		
		if (!isValidIdentifier(identifierName))
		{
			// Double quotes become underscores and NULs are removed, and only then is the length
			// cut to 128, so removed NULs do not count against the limit.
			String cleansedIdentifierName = 
					identifierName.replace('"', '_').replace("\0", "");
			if (cleansedIdentifierName.length() > MAX_IDENTIFIER_LENGTH)
			{
				validIdentifierName = 
						cleansedIdentifierName.substring(0, MAX_IDENTIFIER_LENGTH);
			}
			else
			{
				validIdentifierName = cleansedIdentifierName;
			}
		}
		
		return validIdentifierName;
	}
	
	private static String createQualifiedColumnName(
			final String tableName, final String columnName)
	{
		assert(tableName != null);
		assert(columnName != null);
		
		// Example: "orders" and "id" give "orders.id".
		return tableName + COLUMN_NAME_QUALIFICATION_SEPARATOR + columnName;
	}
	
	/** Doubles single quotes so the text can be placed inside a string literal. */
	private static String escapeSingleQuotes(final String text)
	{
		// A null value passes through unchanged, as happens when a map lookup finds no entry.
		return text == null ? null : text.replace("'", "''");
	}
	
	@Override
	public String createTableComment(final String tableName, final String tableComment)
	{
		assert(tableName != null);
		assert(tableComment != null);
		
		Formatter formatter = new Formatter();
		// The values go inside N'...' literals, hence the quote doubling; the emitted table name
		// is used, not the source name.
		String tableCommentQuery = (CURRENT_SCHEMA + NEW_LINE)
				+ formatter.format(CREATE_TABLE_COMMENT_QUERY, escapeSingleQuotes(tableComment),
						escapeSingleQuotes(oldToNewTableNameMap.get(tableName)))
				.toString();
		formatter.close();
		
		return tableCommentQuery;
	}

	@Override
	public String createColumnComment(final String tableName, final String columnName, 
			final String columnComment)
	{
		assert(tableName != null);
		assert(columnName != null);
		assert(columnComment != null);
		
		String qualifiedColumnName = createQualifiedColumnName(tableName, columnName);
		
		Formatter formatter = new Formatter();
		// Both the table and the column are looked up by source name, in the maps filled by
		// createTable.
		String columnCommentQuery = (CURRENT_SCHEMA + NEW_LINE)
				+ formatter.format(CREATE_COLUMN_COMMENT_QUERY, escapeSingleQuotes(columnComment),
						escapeSingleQuotes(oldToNewTableNameMap.get(tableName)), 
						escapeSingleQuotes(oldToNewColumnNameMap.get(qualifiedColumnName)))
				.toString();
		formatter.close();
		
		return columnCommentQuery;
	}

	@Override
	public String createPrimaryKey(final String tableName,
			final PrimaryKeyInfo primaryKeyInfo) throws QueryGenerationException
	{
		assert(tableName != null);
		assert(primaryKeyInfo != null);
		
		Set<String> pkColumns = primaryKeyInfo.getPrimaryKeyColumns();
		// More than 16 key columns is rejected before anything is recorded.
		if (pkColumns.size() > MAX_COLUMNS_IN_PRIMARY_KEY)
		{
			throw new QueryGenerationException(
					IdpMsg.getText(IdpMsg.INVALID_NO_OF_COLUMNS_IN_PK, 
							new Object[]{tableName, MAX_COLUMNS_IN_PRIMARY_KEY, pkColumns.size()}));
		}
		
		String pkName = primaryKeyInfo.getPrimaryKeyName();
		// After cleaning, an empty name, or one already used by another primary key, is replaced
		// by a generated PK_<serial> name.
		String modifiedPKName = makeIdentifierValid(pkName);
		if (modifiedPKName.isEmpty() || pKsToTable.containsKey(modifiedPKName))
		{
			modifiedPKName = generateUniquePK();
		}
		// Records the name before the column checks below, so a failing column lookup still leaves
		// the name reserved.
		pKsToTable.put(modifiedPKName, oldToNewTableNameMap.get(tableName));
		
		List<String> modifiedPKColumns = new ArrayList<String>();
		
		for (String pkColumn : pkColumns)
		{
			String qualifiedColumnName = createQualifiedColumnName(tableName, pkColumn);
			// Each key column must have been registered by createTable for this same table;
			// otherwise generation fails.
			String modifiedColumnName = oldToNewColumnNameMap.get(qualifiedColumnName);
			
			if (modifiedColumnName == null)
			{
				throw new QueryGenerationException(
						IdpMsg.getText(IdpMsg.INVALID_PK_COLUMN, new Object[]{tableName, pkColumn}));
			}
			
			modifiedPKColumns.add(encloseInDoubleQuotes(modifiedColumnName));
		}
		
		Formatter formatter = new Formatter();
		String pkQuery = formatter.format(CREATE_PRIMARY_KEY_QUERY, 
				oldToNewTableNameMap.get(tableName), modifiedPKName,
				StringJoiner.on(COLUMNS_SEPARATOR_WITHIN_KEYS).join(modifiedPKColumns))
				.toString();
		formatter.close();
		
		return pkQuery;
	}
	
	private String generateUniquePK()
	{
		// Recurses until it reaches a serial whose PK_ name is unused. Example: if a supplied key
		// was named "PK_1000000", the first call skips it and returns PK_1000001.
		int serialNo = constraintNumberGenerator.getAndIncrement(); 
		String uniquePKName =  "PK_" + Integer.toString(serialNo);
		
		if (pKsToTable.containsKey(uniquePKName))
		{
			return generateUniquePK();
		}
		
		return uniquePKName;
	}

	@Override
	public String createForeignKey(final ForeignKeyRelationship foreignKeyRelationship)
			throws QueryGenerationException
	{
		assert(foreignKeyRelationship != null);
		
		String parentTable = foreignKeyRelationship.getParentTable();
		String childTable = foreignKeyRelationship.getChildTable();
		
		// Both the parent and the child table must already have been created by this instance.
		if (!oldToNewTableNameMap.containsKey(parentTable))
		{
			throw new QueryGenerationException(
					IdpMsg.getText(IdpMsg.FK_TABLE_NOT_EXISTS, new Object[]{parentTable}));
		}
		if (!oldToNewTableNameMap.containsKey(childTable))
		{
			throw new QueryGenerationException(
					IdpMsg.getText(IdpMsg.FK_TABLE_NOT_EXISTS, new Object[]{childTable}));
		}
		
		List<String> parentColumns = foreignKeyRelationship.getParentTableColumns();
		List<String> childColumns = foreignKeyRelationship.getChildTableColumns();
		if (parentColumns.size() > MAX_COLUMNS_IN_FOREIGN_KEY 
				|| childColumns.size() > MAX_COLUMNS_IN_FOREIGN_KEY)
		{
			throw new QueryGenerationException(
					IdpMsg.getText(IdpMsg.INVALID_NO_OF_COLUMNS_IN_FK, 
							new Object[]{childTable, MAX_COLUMNS_IN_FOREIGN_KEY, parentColumns.size()}));
		}
		
		String fkName = foreignKeyRelationship.getForeignKeyName();
		String modifiedFKName = makeIdentifierValid(fkName);
		// A foreign key name must also differ from every recorded primary key name, because both
		// kinds of constraint share one namespace here.
		if (modifiedFKName.isEmpty() || fKsToTable.containsKey(modifiedFKName)
				|| pKsToTable.containsKey(modifiedFKName))
		{
			modifiedFKName = generateUniqueFK();
		}
		// Keyed to the child table, because the constraint is added to the child table and must be
		// dropped from it.
		fKsToTable.put(modifiedFKName, oldToNewTableNameMap.get(childTable));
		
		List<String> modifiedParentColumns = new ArrayList<String>();
		// Parent columns are resolved against the parent table's registrations; the loop below
		// does the same for the child columns against the child table.
		for (String parentColumn : parentColumns)
		{
			String qualifiedColumnName = createQualifiedColumnName(parentTable, parentColumn);
			String modifiedColumnName = oldToNewColumnNameMap.get(qualifiedColumnName);
			
			if (modifiedColumnName == null)
			{
				throw new QueryGenerationException(
						IdpMsg.getText(IdpMsg.FK_COLUMN_NOT_EXISTS, new Object[]{childTable, 
								parentColumn, parentTable}));
			}
			
			modifiedParentColumns.add(encloseInDoubleQuotes(modifiedColumnName));
		}
		
		List<String> modifiedChildColumns = new ArrayList<String>();
		for (String childColumn : childColumns)
		{
			String qualifiedColumnName = createQualifiedColumnName(childTable, childColumn);
			String modifiedColumnName = oldToNewColumnNameMap.get(qualifiedColumnName);
			
			if (modifiedColumnName == null)
			{
				throw new QueryGenerationException(
						IdpMsg.getText(IdpMsg.FK_COLUMN_NOT_EXISTS, new Object[]{childTable, 
								childColumn, childTable}));
			}
			
			modifiedChildColumns.add(encloseInDoubleQuotes(modifiedColumnName));
		}
		
		Formatter formatter = new Formatter();
		// The template's arguments, in order, are the child table, the constraint name, the child
		// columns, the parent table and the parent columns.
		String fkQuery = formatter.format(
				CREATE_FOREIGN_KEY_QUERY, oldToNewTableNameMap.get(childTable), modifiedFKName,
				StringJoiner.on(COLUMNS_SEPARATOR_WITHIN_KEYS).join(modifiedChildColumns),
				oldToNewTableNameMap.get(parentTable),
				StringJoiner.on(COLUMNS_SEPARATOR_WITHIN_KEYS).join(modifiedParentColumns))
				.toString();
		formatter.close();
		
		return fkQuery;
	}

	private String generateUniqueFK()
	{
		int serialNo = constraintNumberGenerator.getAndIncrement(); 
		String uniqueFKName =  "FK_" + Integer.toString(serialNo);
		
		// Checks both maps, so a generated FK_ name cannot equal any recorded key name.
		if (fKsToTable.containsKey(uniqueFKName) || pKsToTable.containsKey(uniqueFKName))
		{
			return generateUniqueFK();
		}
		
		return uniqueFKName;
	}

	@Override
	public String dropAllConstraints()
	{
		StringBuilder builder = new StringBuilder();
		
		/* Only the foreign key constraints are dropped. */
		for (Map.Entry<String, String> entry : fKsToTable.entrySet())
		{
			// Each statement is wrapped in line separators, and the table name is the emitted
			// child table stored with the key.
			String constraintName = entry.getKey();
			String tableName = entry.getValue();
			
			Formatter formatter = new Formatter();
			builder.append(NEW_LINE);
			builder.append(formatter.format(DROP_CONSTRAINT_QUERY, tableName, constraintName)
					.toString());
			builder.append(NEW_LINE);
			formatter.close();
		}
		
		return builder.toString();
	}
	
	@Override
	public String dropAllTables() 
	{
		StringBuilder builder = new StringBuilder();
		
		// Emits one DROP per created table, in the order the tables were created, using their
		// emitted names.
		for (String tableName : oldToNewTableNameMap.values())
		{
			Formatter formatter = new Formatter();
			builder.append(NEW_LINE);
			builder.append(formatter.format(DROP_TABLE_QUERY, tableName).toString());
			builder.append(NEW_LINE);
			formatter.close();
		}
		
		return builder.toString();
	}

	/**
	 * Embedded double quotes are not escaped here; the names that createTable emits have already
	 * passed isValidIdentifier, which excludes them.
	 */
	private String encloseInDoubleQuotes(final String text) 
	{
		assert(text != null);
		
		return "\"" + text + "\"";
	}

	/**
	 * Builds a temporary Column carrying the mapped type, precision, scale and nullability, and
	 * asks SqlUtil for the type clause of that column.
	 */
	private static String getDataTypeCreationSyntax(final DataType dataType,
			final long precision, final int scale, final boolean isNullable){
		Column column = DatarecordIFactory.I_INSTANCE.createColumn();
		column.setType(dataType);
		column.setPrecision(precision);
		column.setScale(scale);
		column.setNullable(isNullable);
		//unique is yet to implement
		
		ServiceInfo serviceInfo = ServiceIFactory.I_INSTANCE.createServiceInfo();
		// The placeholder connection only carries the "SQLSERVER" connection type, which selects
		// the SQL Server variant of SqlUtil.
		ConnectInfo connectInfo = ConnectinfoIFactory.I_INSTANCE.createPlaceholderConnectInfo();
		connectInfo.setConnectionType("SQLSERVER");
		serviceInfo.setConnectInfo(connectInfo);
		
		return SqlUtil.createInstance(serviceInfo).getDataTypeCreationSyntax(column);
	}
}
