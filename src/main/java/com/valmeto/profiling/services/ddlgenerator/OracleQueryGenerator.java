/*
 * Generates Oracle DDL text, one statement string per call: CREATE TABLE, table and column
 * comments, primary and foreign key constraints, and scripts that drop them. Table and column
 * names are made valid (at most 30 characters, with no double quote or NUL) and unique. The
 * renamed forms are stored in instance maps keyed by the original names, with columns keyed as
 * "table.column". Comment and key calls look names up in those maps, so createTable must run first
 * for every table they mention, and one instance should cover one whole script. Constraint names
 * are recorded with their tables so the drop methods can replay them, and column types are mapped
 * into the Oracle type system before being rendered.
 */
package com.valmeto.profiling.services.ddlgenerator;

import com.valmeto.adapters.typesystem.relational.OracleTypeSystem;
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

class OracleQueryGenerator implements QueryGenerator {

	// type system for the target
	final private static TypeSystem targetTypeSysem = OracleTypeSystem.typesystem;

	final private static String NEW_LINE = System.getProperty("line.separator");
	/**
	 * Formatter expands %n to the platform line separator, so with two columns the statement reads
	 * CREATE TABLE "T", then "(", then one line per column, each indented one space, then ");".
	 */
	final private static String CREATE_TABLE_QUERY = "CREATE TABLE \"%1$s\"%n" + "(%n" + " %2$s%n" + ");";
	final private static String DROP_CONSTRAINT_QUERY = "ALTER TABLE \"%1$s\" DROP CONSTRAINT \"%2$s\";";
	final private static String DROP_TABLE_QUERY = "DROP TABLE \"%1$s\";";
	/**
	 * Identifiers are always double-quoted, so Oracle keeps their case and special characters;
	 * comment text sits in single quotes and must first pass through escapeStringLiteral.
	 */
	final private static String CREATE_TABLE_COMMENT_QUERY = "COMMENT ON TABLE \"%1$s\" IS '%2$s';";
	final private static String CREATE_COLUMN_COMMENT_QUERY = "COMMENT ON COLUMN \"%1$s\".\"%2$s\" IS '%3$s';";
	final private static String CREATE_PRIMARY_KEY_QUERY = "ALTER TABLE \"%1$s\" ADD CONSTRAINT \"%2$s\" "
			+ "PRIMARY KEY (%3$s);";
	final private static String CREATE_FOREIGN_KEY_QUERY = "ALTER TABLE \"%1$s\" ADD CONSTRAINT \"%2$s\" "
			+ "FOREIGN KEY (%3$s) REFERENCES \"%4$s\" (%5$s);";

	final private static String SEPARATOR_WITHIN_COLUMN_DETAIL = " ";
	/**
	 * Separates column definitions in CREATE TABLE so each one starts on its own line, indented
	 * like the first.
	 */
	final private static String COLUMNS_SEPARATOR_WITHIN_TABLES = "," + NEW_LINE + " ";
	final private static String COLUMNS_SEPARATOR_WITHIN_KEYS = ", ";
	final private static String COLUMN_NAME_QUALIFICATION_SEPARATOR = ".";

	/**
	 * Enforced by isValidIdentifier and by the suffixing methods, counted in Java chars.
	 */
	final private static int MAX_IDENTIFIER_LENGTH = 30;
	/**
	 * Checked before any name is recorded, so an oversized key leaves no entry in the maps.
	 */
	final private static int MAX_COLUMNS_IN_PRIMARY_KEY = 32;
	final private static int MAX_COLUMNS_IN_FOREIGN_KEY = 32;

	final private static int STARTING_TABLE_NUMBER = 1;
	final private static int STARTING_COLUMN_NUMBER = 1;
	/**
	 * One counter feeds both generateUniquePK and generateUniqueFK.
	 */
	final private static int STARTING_CONSTRAINT_NUMBER = 1000000;

	/* Data Section */

	// Contains mapping for old table name to modified table name.
	final private Map<String, String> oldToNewTableNameMap = new LinkedHashMap<String, String>();

	// Contains mapping for old and qualified column name to modified column
	// name.
	final private Map<String, String> oldToNewColumnNameMap = new LinkedHashMap<String, String>();

	// Contains mapping of constraint name to table name
	final private Map<String, String> pKsToTable = new LinkedHashMap<String, String>();

	/**
	 * Foreign key name to renamed child table, in insertion order; dropAllConstraints walks it,
	 * while pKsToTable is only consulted for name clashes.
	 */
	final private Map<String, String> fKsToTable = new LinkedHashMap<String, String>();

	// Number generator for table names, column names and constraint names.
	final private SerialNumberGenerator tableNumberGenerator = new SerialNumberGenerator(STARTING_TABLE_NUMBER);
	/**
	 * The column counter is reset after each createTable, because column names only need to be
	 * unique within one table; the table and constraint counters run for the instance's lifetime.
	 */
	final private SerialNumberGenerator columnNumberGenerator = new SerialNumberGenerator(STARTING_COLUMN_NUMBER);
	final private SerialNumberGenerator constraintNumberGenerator = new SerialNumberGenerator(
			STARTING_CONSTRAINT_NUMBER);

	/**
	 * All maps and counters start empty, so each instance builds one independent script.
	 */
	OracleQueryGenerator() {

	}

	/**
	 * primaryKeyInfo is used here only to force its columns NOT NULL; the constraint itself comes
	 * from createPrimaryKey.
	 */
	@Override
	public String createTable(String tableName, List<ColumnInfo> columns, PrimaryKeyInfo primaryKeyInfo)
			throws QueryGenerationException {

		assert (tableName != null);
		assert (columns != null && columns.size() != 0);

		// The duplicate test is on the original name; clashes between renamed forms are resolved
		// by the loop below.
		if (oldToNewTableNameMap.containsKey(tableName)) {
			throw new QueryGenerationException(IdpMsg.getText(IdpMsg.DUPLICATE_TABLES_FOUND, tableName));
		}

		Set<String> pkColumns = null;
		if (primaryKeyInfo != null) {
			pkColumns = primaryKeyInfo.getPrimaryKeyColumns();
		}

		String modifiedTableName = tableName;

		// modify table name, if not valid identifier
		if (!isValidIdentifier(tableName)) {
			modifiedTableName = makeIdentifierValid(tableName);
		}

		// modify table name, if already exist
		while (oldToNewTableNameMap.containsValue(modifiedTableName)) {
			// Example: tables A"B and A_B. The first is cleaned to A_B; the second is valid but
			// collides, so with the table counter at 1 it becomes A_B_1. Each retry starts again
			// from the cleaned original with a fresh number, so suffixes never stack.
			modifiedTableName = modifyTableName(makeIdentifierValid(tableName));
		}

		// store version of table with original name and modified name.
		oldToNewTableNameMap.put(tableName, modifiedTableName);

		// container for the modified column names, for the current table only.
		List<String> modifiedColumnNames = new ArrayList<String>();
		String columnName;
		String modifiedColumnName;
		String qualifiedColumnName;
		List<String> individualColumnsDetail = new ArrayList<String>();

		for (ColumnInfo columnInfo : columns) {
			columnName = columnInfo.getColumnName();
			modifiedColumnName = columnName;

			if (!isValidIdentifier(columnName)) {
				modifiedColumnName = makeIdentifierValid(columnName);
			}

			// Only this table's columns are checked. Example: two 35-character names that share
			// their first 30 characters truncate to the same text, so the second becomes its first
			// 28 characters plus "_1" when the column counter is at 1.
			while (modifiedColumnNames.contains(modifiedColumnName)) {
				modifiedColumnName = modifyColumnName(makeIdentifierValid(columnName));
			}

			modifiedColumnNames.add(modifiedColumnName);

			// The key is built from the original table and column names, so later comment and key
			// lookups must pass the original names too.
			qualifiedColumnName = createQualifiedColumnName(tableName, columnName);
			// store version of column with original name and modified name.
			oldToNewColumnNameMap.put(qualifiedColumnName, modifiedColumnName);

			DataType columnDataType = columnInfo.getDataType();
			DataType targetDataType;
			TypeSystem sourceTypeSystem = TypeUtils.getTypeSystem(columnDataType);
			targetDataType = DirectMapUtils.INSTANCE.findBestDataType(sourceTypeSystem, columnDataType, targetTypeSysem);

			long precision = columnInfo.getPrecision();
			int scale = columnInfo.getScale();

			boolean isNull;

			// Primary key columns are forced non-nullable whatever the column says, because Oracle
			// primary key columns cannot hold nulls; the match is on the original column name.
			if ((pkColumns != null) && (pkColumns.contains(columnName))) {
				isNull = false;
			} else {
				isNull = columnInfo.isNull();
			}

			String isUnique;
			// This is null, not an empty string, so the skipNulls joiner drops it and a non-unique
			// column gets no trailing space.
			isUnique = columnInfo.isUnique() ? "UNIQUE" : null;

			StringJoiner ondetailJoiner = StringJoiner.on(SEPARATOR_WITHIN_COLUMN_DETAIL).skipNulls();
			String individualColumnDetail = ondetailJoiner.join(encloseInDoubleQuotes(modifiedColumnName),
					getDataTypeCreationSyntax(targetDataType, precision, scale, isNull), isUnique);

			individualColumnsDetail.add(individualColumnDetail);
		}

		Formatter formatter = new Formatter();
		String createTableQuery = formatter.format(CREATE_TABLE_QUERY, modifiedTableName,
				StringJoiner.on(COLUMNS_SEPARATOR_WITHIN_TABLES).join(individualColumnsDetail)).toString();

		formatter.close();

		// This runs only after a successful build; a thrown exception above leaves the counter
		// where it was.
		columnNumberGenerator.reset();

		return createTableQuery;
	}

	/**
	 * Appends "_n" to the cleaned name, or overwrites its tail so the result stays within 30
	 * characters. Example: with n = 7 the cut point is 28; a 35-character name becomes its first
	 * 28 characters plus "_7". With n = 10 the cut point is 27.
	 */
	private String modifyTableName(String tableName) {

		assert (tableName != null);

		StringBuilder builder = new StringBuilder(tableName);

		int digitsInNextTableNumber = String.valueOf(tableNumberGenerator.get()).length();
		int beginIndex = MAX_IDENTIFIER_LENGTH - (digitsInNextTableNumber + 1);

		if (builder.length() <= beginIndex) {
			// add table number as suffix
			builder.append("_" + tableNumberGenerator.getAndIncrement());
		} else {
			// replace last part with table number
			builder.replace(beginIndex, builder.length(), "_" + tableNumberGenerator.getAndIncrement());
		}

		String modifiedTableName = builder.toString();
		return modifiedTableName;
	}

	/**
	 * Same scheme as modifyTableName, but it uses the column counter. Example: a 29-character name
	 * with the counter at 10 has two digits, so the cut is at 27 and the result is the first 27
	 * characters plus "_10", exactly 30.
	 */
	private String modifyColumnName(String columnName) {

		assert (columnName != null);

		StringBuilder builder = new StringBuilder(columnName);

		int digitsInNextColumnNumber = String.valueOf(columnNumberGenerator.get()).length();
		int beginIndex = MAX_IDENTIFIER_LENGTH - (digitsInNextColumnNumber + 1);

		if (builder.length() <= beginIndex) {
			// add column number as suffix
			builder.append("_" + columnNumberGenerator.getAndIncrement());
		} else {
			// replace last part with column number
			builder.replace(beginIndex, builder.length(), "_" + columnNumberGenerator.getAndIncrement());
		}

		String modifiedColumnName = builder.toString();
		return modifiedColumnName;
	}

	/**
	 * The empty string counts as valid here, so createPrimaryKey and createForeignKey test for
	 * emptiness separately.
	 */
	private static boolean isValidIdentifier(String identifierName) {

		assert (identifierName != null);

		boolean isValid = true;
		if (identifierName.length() > MAX_IDENTIFIER_LENGTH || identifierName.contains("\"")
				|| identifierName.contains("\0")) {
			isValid = false;
		}

		return isValid;
	}

	/**
	 * Valid input is returned unchanged. Otherwise double quotes become underscores, NUL
	 * characters are removed, and the result is cut to its first 30 characters, so a"b becomes
	 * a_b. The result can still collide, and callers handle uniqueness.
	 */
	private static String makeIdentifierValid(String identifierName) {

		assert (identifierName != null);

		String validIdentifierName = identifierName;

		if (!isValidIdentifier(identifierName)) {

			String cleansedIdentifierName;
			cleansedIdentifierName = identifierName.replace('"', '_');
			cleansedIdentifierName = cleansedIdentifierName.replace("\0", "");

			if (cleansedIdentifierName.length() > MAX_IDENTIFIER_LENGTH) {
				validIdentifierName = cleansedIdentifierName.substring(0, MAX_IDENTIFIER_LENGTH);
			} else {
				validIdentifierName = cleansedIdentifierName;
			}
		}
		return validIdentifierName;
	}

	/**
	 * Builds the key used in oldToNewColumnNameMap, for example EMP.ID.
	 */
	private static String createQualifiedColumnName(String tableName, String columnName) {
		assert (tableName != null);
		assert (columnName != null);

		return tableName + COLUMN_NAME_QUALIFICATION_SEPARATOR + columnName;
	}

	/**
	 * The table is looked up by its original name, so createTable must already have run for it.
	 */
	@Override
	public String createTableComment(String tableName, String tableComment) {

		assert (tableName != null);
		assert (tableComment != null);

		Formatter formatter = new Formatter();
		String tableCommentQuery = formatter
				.format(CREATE_TABLE_COMMENT_QUERY, oldToNewTableNameMap.get(tableName),
						escapeStringLiteral(tableComment)).toString();

		formatter.close();

		return tableCommentQuery;
	}

	/**
	 * Both the table and the "table.column" key are looked up by original names that createTable
	 * registered.
	 */
	@Override
	public String createColumnComment(String tableName, String columnName, String columnComment) {
		assert (tableName != null);
		assert (columnName != null);
		assert (columnComment != null);

		String qualifiedColumnName = createQualifiedColumnName(tableName, columnName);

		Formatter formatter = new Formatter();
		String columnCommentQuery = formatter.format(CREATE_COLUMN_COMMENT_QUERY,
				oldToNewTableNameMap.get(tableName),
				oldToNewColumnNameMap.get(qualifiedColumnName), escapeStringLiteral(columnComment)).toString();

		formatter.close();

		return columnCommentQuery;
	}

	/**
	 * The steps run in a fixed order: column count, then name, then columns. The name is recorded
	 * before the columns are checked, so if a column is unknown, the name stays taken in
	 * pKsToTable.
	 */
	@Override
	public String createPrimaryKey(String tableName, PrimaryKeyInfo primaryKeyInfo) throws QueryGenerationException {

		assert (tableName != null);
		assert (primaryKeyInfo != null);

		Set<String> pkColumns = primaryKeyInfo.getPrimaryKeyColumns();
		if (pkColumns.size() > MAX_COLUMNS_IN_PRIMARY_KEY) {
			throw new QueryGenerationException(IdpMsg.getText(IdpMsg.INVALID_NO_OF_COLUMNS_IN_PK, tableName,
					MAX_COLUMNS_IN_PRIMARY_KEY, pkColumns.size()));
		}

		/* Process pk Name */
		String pkName = primaryKeyInfo.getPrimaryKeyName();
		String modifiedPKName = makeIdentifierValid(pkName);

		// A PrimaryKeyInfo built without a name holds the empty string, so it always receives a
		// generated name here.
		if (modifiedPKName.isEmpty() || pKsToTable.containsKey(modifiedPKName)) {
			modifiedPKName = generateUniquePK();
		}

		pKsToTable.put(modifiedPKName, oldToNewTableNameMap.get(tableName));

		/* Proces pk columns */
		List<String> modifiedPKColumns = new ArrayList<String>();
		String qualifiedColumnName;
		String modifiedColumnName;

		// Columns follow the PrimaryKeyInfo's insertion order, and each must have been registered
		// by createTable for this table.
		for (String pkColumn : pkColumns) {

			qualifiedColumnName = createQualifiedColumnName(tableName, pkColumn);
			modifiedColumnName = oldToNewColumnNameMap.get(qualifiedColumnName);

			// Modified column name should not be null.
			if (modifiedColumnName == null) {
				throw new QueryGenerationException(IdpMsg.getText(IdpMsg.INVALID_PK_COLUMN, tableName, pkColumn));
			}
			modifiedPKColumns.add(encloseInDoubleQuotes(modifiedColumnName));
		}

		Formatter formatter = new Formatter();
		String pkQuery = formatter.format(CREATE_PRIMARY_KEY_QUERY, oldToNewTableNameMap.get(tableName), modifiedPKName,
				StringJoiner.on(COLUMNS_SEPARATOR_WITHIN_KEYS).join(modifiedPKColumns)).toString();

		formatter.close();

		return pkQuery;
	}

	/**
	 * Takes the next serial number and retries until the name is free. Example: if a user-named
	 * key PK_1000000 already exists and the counter yields 1000000, the clash triggers a retry
	 * with the next number.
	 */
	private String generateUniquePK() {

		int serialNo = constraintNumberGenerator.getAndIncrement();
		String pK = "PK_" + Integer.toString(serialNo);

		if (pKsToTable.containsKey(pK)) {
			return generateUniquePK();
		} else {
			return pK;
		}
	}

	@Override
	public String createForeignKey(ForeignKeyRelationship foreignKeyRelationship) throws QueryGenerationException {

		assert (foreignKeyRelationship != null);

		/* Process foreign key tables */
		String parentTable = foreignKeyRelationship.getParentTable();
		String childTable = foreignKeyRelationship.getChildTable();

		// Both tables must have gone through createTable, because their renamed names are needed
		// for the statement and for fKsToTable.
		if (!oldToNewTableNameMap.containsKey(parentTable)) {
			throw new QueryGenerationException(IdpMsg.getText(IdpMsg.FK_TABLE_NOT_EXISTS, parentTable));
		} else if (!oldToNewTableNameMap.containsKey(childTable)) {
			throw new QueryGenerationException(IdpMsg.getText(IdpMsg.FK_TABLE_NOT_EXISTS, childTable));
		}

		/* Process foreign key columns */
		List<String> parentColumns = foreignKeyRelationship.getParentTableColumns();
		List<String> childColumns = foreignKeyRelationship.getChildTableColumns();

		if (parentColumns.size() > MAX_COLUMNS_IN_FOREIGN_KEY || childColumns.size() > MAX_COLUMNS_IN_FOREIGN_KEY) {
			throw new QueryGenerationException(IdpMsg.getText(IdpMsg.INVALID_NO_OF_COLUMNS_IN_FK, childTable,
					MAX_COLUMNS_IN_FOREIGN_KEY, parentColumns.size()));
		}

		/* Process foreign key name */
		String fkName = foreignKeyRelationship.getForeignKeyName();
		String modifiedFKName = makeIdentifierValid(fkName);

		// Oracle constraint names share one namespace per schema, so a foreign key name is also
		// checked against the primary key names.
		if (modifiedFKName.isEmpty() || fKsToTable.containsKey(modifiedFKName)
				|| pKsToTable.containsKey(modifiedFKName)) {
			modifiedFKName = generateUniqueFK();
		}

		fKsToTable.put(modifiedFKName, oldToNewTableNameMap.get(childTable));

		/* Process parent columns */
		List<String> modifiedParentColumns = new ArrayList<String>();
		String qualifiedColumnName;
		String modifiedColumnName;

		for (String parentColumn : parentColumns) {

			qualifiedColumnName = createQualifiedColumnName(parentTable, parentColumn);
			modifiedColumnName = oldToNewColumnNameMap.get(qualifiedColumnName);

			// modified column name should not be null.
			if (modifiedColumnName == null) {
				throw new QueryGenerationException(
						IdpMsg.getText(IdpMsg.FK_COLUMN_NOT_EXISTS, childTable, parentColumn, parentTable));
			}
			modifiedParentColumns.add(encloseInDoubleQuotes(modifiedColumnName));
		}

		/* Process child columns */
		List<String> modifiedChildColumns = new ArrayList<String>();

		// Child columns fill FOREIGN KEY (...) and parent columns fill REFERENCES (...), paired by
		// position, so the order of both lists matters.
		for (String childColumn : childColumns) {

			qualifiedColumnName = createQualifiedColumnName(childTable, childColumn);
			modifiedColumnName = oldToNewColumnNameMap.get(qualifiedColumnName);

			// modified column name should not be null.
			if (modifiedColumnName == null) {
				throw new QueryGenerationException(
						IdpMsg.getText(IdpMsg.FK_COLUMN_NOT_EXISTS, childTable, childColumn, childTable));
			}
			modifiedChildColumns.add(encloseInDoubleQuotes(modifiedColumnName));
		}

		Formatter formatter = new Formatter();
		String fkQuery = formatter
				.format(CREATE_FOREIGN_KEY_QUERY, oldToNewTableNameMap.get(childTable), modifiedFKName,
						StringJoiner.on(COLUMNS_SEPARATOR_WITHIN_KEYS).join(modifiedChildColumns),
						oldToNewTableNameMap.get(parentTable),
						StringJoiner.on(COLUMNS_SEPARATOR_WITHIN_KEYS).join(modifiedParentColumns))
				.toString();

		formatter.close();

		return fkQuery;
	}

	/**
	 * Same retry as generateUniquePK, but it also skips any name already held by a primary key.
	 */
	private String generateUniqueFK() {
		int serialNo = constraintNumberGenerator.getAndIncrement();
		String fK = "FK_" + Integer.toString(serialNo);

		if (fKsToTable.containsKey(fK) || pKsToTable.containsKey(fK)) {
			return generateUniqueFK();
		} else {
			return fK;
		}

	}

	/**
	 * Only foreign keys are emitted, and calling this before dropAllTables matters, because Oracle
	 * refuses to drop a table that another table's foreign key references. Each statement is
	 * wrapped in line separators, and no recorded keys give an empty string.
	 */
	@Override
	public String dropAllConstraints() {
		StringBuilder builder = new StringBuilder();
		String constraintName;
		String tableName;

		for (Map.Entry<String, String> entry : fKsToTable.entrySet()) {
			constraintName = entry.getKey();
			tableName = entry.getValue();

			Formatter formatter = new Formatter();
			builder.append(NEW_LINE);
			builder.append(formatter.format(DROP_CONSTRAINT_QUERY, tableName, constraintName).toString());
			builder.append(NEW_LINE);

			formatter.close();
		}

		return builder.toString();
	}

	/**
	 * Uses the renamed table names in creation order, because the map keeps insertion order.
	 */
	@Override
	public String dropAllTables() {
		StringBuilder builder = new StringBuilder();
		for (String tableName : oldToNewTableNameMap.values()) {
			Formatter formatter = new Formatter();
			builder.append(NEW_LINE);
			builder.append(formatter.format(DROP_TABLE_QUERY, tableName).toString());
			builder.append(NEW_LINE);

			formatter.close();
		}

		return builder.toString();
	}

	/**
	 * Inputs are already renamed identifiers, which contain no double quote, so nothing is
	 * escaped.
	 */
	private String encloseInDoubleQuotes(String value) {

		assert (value != null);

		return "\"" + value + "\"";
	}

	/**
	 * Doubles each single quote for an SQL string literal: O'Brien becomes O''Brien.
	 */
	private static String escapeStringLiteral(String value) {

		assert (value != null);

		return value.replace("'", "''");
	}

	/**
	 * Builds a temporary Column and a service description with placeholder connect info of type
	 * ORACLE, so SqlUtil renders the type in Oracle syntax.
	 */
	private static String getDataTypeCreationSyntax(DataType dataType, long precision, int scale, boolean isNullable) {

		Column column = DatarecordIFactory.I_INSTANCE.createColumn();

		column.setType(dataType);
		column.setPrecision(precision);
		column.setScale(scale);
		column.setNullable(isNullable);

		ServiceInfo serviceInfo = ServiceIFactory.I_INSTANCE.createServiceInfo();
		ConnectInfo connectInfo = ConnectinfoIFactory.I_INSTANCE.createPlaceholderConnectInfo();
		connectInfo.setConnectionType("ORACLE");
		serviceInfo.setConnectInfo(connectInfo);

		return SqlUtil.createInstance(serviceInfo).getDataTypeCreationSyntax(column);

	}

}
