package com.valmeto.profiling.services.ddlgenerator;

import com.valmeto.adapters.typesystem.relational.DB2TypeSystem;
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
 * Query Generator for IBM DB2 Database Management System.
 * <p>
 * This class handles DB2 specific constraints such as valid identifiers and no. of columns in keys.
 * <p>
 * Also, this class maps the source data types to DB2 data types.
 */
class DB2QueryGenerator implements QueryGenerator
{
    private static final TypeSystem targetTypeSysem = DB2TypeSystem.typesystem;

    // define constants for creating queries and its related details.
    private static final String NEW_LINE = System.getProperty("line.separator");
    private static final String CREATE_TABLE_QUERY =
        "CREATE TABLE \"%1$s\"%n(%n %2$s%n);";
    private static final String DROP_CONSTRAINT_QUERY =
        "ALTER TABLE \"%1$s\" DROP CONSTRAINT \"%2$s\";";
    private static final String DROP_TABLE_QUERY =
        "DROP TABLE \"%1$s\";";
    private static final String CREATE_TABLE_COMMENT_QUERY =
        "COMMENT ON TABLE \"%1$s\" IS '%2$s';";
    private static final String CREATE_COLUMN_COMMENT_QUERY =
        "COMMENT ON COLUMN \"%1$s\".\"%2$s\" IS '%3$s';";
    private static final String CREATE_PRIMARY_KEY_QUERY =
        "ALTER TABLE \"%1$s\" ADD CONSTRAINT \"%2$s\" PRIMARY KEY (%3$s);";
    private static final String CREATE_FOREIGN_KEY_QUERY =
        "ALTER TABLE \"%1$s\" ADD CONSTRAINT \"%2$s\" FOREIGN KEY (%3$s) REFERENCES \"%4$s\" (%5$s);";

    private static final String SEPARATOR_WITHIN_COLUMN_DETAIL = " ";
    private static final String COLUMNS_SEPARATOR_WITHIN_TABLES = "," + NEW_LINE + " ";
    private static final String COLUMNS_SEPARATOR_WITHIN_KEYS = ", ";
    private static final String COLUMN_NAME_QUALIFICATION_SEPARATOR = ".";
    private static final int MAX_IDENTIFIER_LENGTH = 128;
    private static final int MAX_COLUMNS_IN_PRIMARY_KEY = 8;
    private static final int MAX_COLUMNS_IN_FOREIGN_KEY = 8;

    private static final int STARTING_TABLE_NUMBER = 1;
    private static final int STARTING_COLUMN_NUMBER = 1;
    private static final int STARTING_CONSTRAINT_NUMBER = 1_000_000;

    // mappings from the original identifier names to the transformed names,
    // used when creating comments and keys for tables and columns.
    // column names are qualified with their table names.
    private final Map<String, String> oldToNewTableNameMap = new LinkedHashMap<>();
    private final Map<String, String> oldToNewColumnNameMap = new LinkedHashMap<>();
    // constraint names mapped to the transformed names of their tables.
    private final Map<String, String> pKsToTable = new LinkedHashMap<>();
    private final Map<String, String> fKsToTable = new LinkedHashMap<>();

    private final SerialNumberGenerator tableNumberGenerator = new SerialNumberGenerator(STARTING_TABLE_NUMBER);
    private final SerialNumberGenerator columnNumberGenerator = new SerialNumberGenerator(STARTING_COLUMN_NUMBER);
    private final SerialNumberGenerator constraintNumberGenerator = new SerialNumberGenerator(STARTING_CONSTRAINT_NUMBER);

    /* (non-Javadoc)
     * @see com.valmeto.profiling.services.ddlgenerator.QueryGenerator#createTable(java.lang.String, java.util.List, com.valmeto.profiling.services.ddlgenerator.PrimaryKeyInfo)
     */
    @Override
    public String createTable(String tableName, List<ColumnInfo> columns, PrimaryKeyInfo primaryKeyInfo) throws QueryGenerationException
    {
        assert (tableName != null);
        assert (columns != null && columns.size() != 0);

        // to make sure that the same table is not created twice
        if (oldToNewTableNameMap.containsKey(tableName))
            throw new QueryGenerationException(IdpMsg.getText(IdpMsg.DUPLICATE_TABLES_FOUND, new Object[]{tableName}));
        // to find the set of primary key columns if supplied
        Set<String> pkColumns = null;
        if (primaryKeyInfo != null)
            pkColumns = primaryKeyInfo.getPrimaryKeyColumns();

        // checking identifier length constraints and modifying the table name if needed...
        String modifiedTableName = tableName;
        if (!isValidIdentifier(tableName))
            modifiedTableName = makeIdentifierValid(tableName);
        // to make sure that two tables don't have the same exact name after identifier
        // transformation by repeatedly modifying the name till we find a unique name.
        // note that this is only a best attempt and if we fail, then an error will be
        // generated naturally when it is executed against target database.
        while (oldToNewTableNameMap.containsValue(modifiedTableName))
            modifiedTableName = modifyTableName(makeIdentifierValid(tableName));
        //adding identifier mappings for comments and references to this table.
        oldToNewTableNameMap.put(tableName, modifiedTableName);

        // identifiers within tables are unique and here is a list to ensure that
        // it is really unique for the current table generation only.
        List<String> modifiedColumnNames = new ArrayList<>();
        List<String> individualColumnsDetail = new ArrayList<>();
        for (ColumnInfo columnInfo : columns)
        {
            String columnName = columnInfo.getColumnName();
            String modifiedColumnName = columnName;
            // checking identifier length constraints and modifying the column name if needed...
            if (!isValidIdentifier(columnName))
                modifiedColumnName = makeIdentifierValid(columnName);
            // to make sure that two columns within the table don't
            // have the same exact name by repeatedly modifying the name till we find
            // a unique name.
            while (modifiedColumnNames.contains(modifiedColumnName))
                modifiedColumnName = modifyColumnName(makeIdentifierValid(columnName));
            modifiedColumnNames.add(modifiedColumnName);
            // to add the new column identifier name keeping track of source name for
            // comments and references to this column.
            // since there may be same column names present in two different tables, the
            // name is qualified with table name to ensure that is a unique identifier.
            String qualifiedColumnName = createQualifiedColumnName(tableName, columnName);
            oldToNewColumnNameMap.put(qualifiedColumnName, modifiedColumnName);

            DataType columnDataType = columnInfo.getDataType();
            // map the source data type to the best matching DB2 data type.
            TypeSystem sourceTypeSystem = TypeUtils.getTypeSystem(columnDataType);
            DataType targetDataType = DirectMapUtils.INSTANCE.findBestDataType(sourceTypeSystem, columnDataType,
                                                                               targetTypeSysem);
            long precision = columnInfo.getPrecision();
            int scale = columnInfo.getScale();

            // PK overrides nullability.
            boolean isNull;
            if (pkColumns != null && pkColumns.contains(columnName))
                isNull = false;
            else
                isNull = columnInfo.isNull();
            String isUnique = (columnInfo.isUnique()) ? "UNIQUE" : null;

            // ALL PARTS OF THE FORMATTED INDIVIDUAL COLUMN DETAILS ARE STRUCTURED BELOW...
            // this is done by joining the following text:
            // 1. Column Name
            // 2. Data Type Name
            // 3. is Unique
            StringJoiner columnDetailJoiner =
                StringJoiner.on(SEPARATOR_WITHIN_COLUMN_DETAIL).skipNulls();
            String individualColumnDetail =
                columnDetailJoiner.join(encloseInDoubleQuotes(modifiedColumnName),
                                        getDataTypeCreationSyntax(targetDataType, precision, scale, isNull),
                                        isUnique);
            individualColumnsDetail.add(individualColumnDetail);
        }

        // ALL PARTS OF THE FORMATTED CREATE_TABLE_QUERY ARE PREPARED BELOW...
        Formatter formatter = new Formatter();
        String createTableQuery =
            formatter.format(CREATE_TABLE_QUERY, // create table query
                             modifiedTableName, // use the modified table name
                             StringJoiner.on(COLUMNS_SEPARATOR_WITHIN_TABLES).join(individualColumnsDetail))
                     .toString();
        formatter.close();

        // once the details of current table is sent back, restart the column numbers
        // to generate a new set for the next table
        columnNumberGenerator.reset();

        return createTableQuery;
    }

    private String modifyTableName(String tableName)
    {
        assert (tableName != null);
        // create a new string builder always to ensure that existing modifications are not there.
        StringBuilder builder = new StringBuilder(tableName);
        // to get the no. of digits in the next value to be returned by table number generator
        int digitsInNextTableNumber = String.valueOf(tableNumberGenerator.get()).length();
        // to make the name unique after trimming the table name up to required length.
        // one character is reserved for the '_' separating the original name
        // and the appended serial number.
        int beginIndex = MAX_IDENTIFIER_LENGTH - (digitsInNextTableNumber + 1);
        if (builder.length() <= beginIndex)
            // the required size is still less than the actual size. hence just append
            builder.append("_" + tableNumberGenerator.getAndIncrement());
        else
            // replace the characters beyond the calculated begin index with the serial number.
            builder.replace(beginIndex, builder.length(), "_" + tableNumberGenerator.getAndIncrement());

        String modifiedTableName = builder.toString();
        return modifiedTableName;
    }

    private String modifyColumnName(String columnName)
    {
        assert (columnName != null);
        // create a new string builder always to ensure that existing modifications are not there.
        StringBuilder builder = new StringBuilder(columnName);
        // to get the no. of digits in the next value to be returned by column number generator
        int digitsInNextColumnNumber = String.valueOf(columnNumberGenerator.get()).length();
        // to make the name unique after trimming the column name up to required length.
        // one character is reserved for the '_' separating the original name
        // and the appended serial number.
        int beginIndex = MAX_IDENTIFIER_LENGTH - (digitsInNextColumnNumber + 1);
        if (builder.length() <= beginIndex)
            // the required size is still less than the actual size. hence just append
            builder.append("_" + columnNumberGenerator.getAndIncrement());
        else
            // replace the characters beyond the calculated begin index with the serial number.
            builder.replace(beginIndex, builder.length(), "_" + columnNumberGenerator.getAndIncrement());

        String modifiedColumnName = builder.toString();
        return modifiedColumnName;
    }

    private static boolean isValidIdentifier(String identifierName)
    {
        assert (identifierName != null);
        boolean isValid = true;
        // if the identifier is longer than the maximum identifier length or
        // contains double quotes or null characters, then it is not valid
        if (((identifierName.length() > MAX_IDENTIFIER_LENGTH) ||
             identifierName.contains("\"") || identifierName.contains("\u0000")))
            isValid = false;
        return isValid;
    }

    // replaces double quotes with underscore, removes null characters and truncates to the maximum length.
    private static String makeIdentifierValid(String identifierName)
    {
        assert (identifierName != null);
        String validIdentifierName = identifierName;
        if (!isValidIdentifier(identifierName))
        {
            String cleansedIdentifierName = identifierName.replace('\"', '_').replace("\u0000", "");
            if (cleansedIdentifierName.length() > MAX_IDENTIFIER_LENGTH)
                validIdentifierName = cleansedIdentifierName.substring(0, MAX_IDENTIFIER_LENGTH);
            else
                validIdentifierName = cleansedIdentifierName;
        }
        return validIdentifierName;
    }

    private static String createQualifiedColumnName(String tableName, String columnName)
    {
        assert (tableName != null);
        assert (columnName != null);
        return (tableName + COLUMN_NAME_QUALIFICATION_SEPARATOR + columnName);
    }

    /* (non-Javadoc)
     * @see com.valmeto.profiling.services.ddlgenerator.QueryGenerator#createTableComment(java.lang.String, java.lang.String)
     */
    @Override
    public String createTableComment(String tableName, String tableComment)
    {
        assert (tableName != null);
        assert (tableComment != null);
        Formatter formatter = new Formatter();
        String tableCommentQuery =
            formatter.format(CREATE_TABLE_COMMENT_QUERY, // create table comment query
                             oldToNewTableNameMap.get(tableName), // transformed table name
                             escapeStringLiteral(tableComment))
                     .toString();
        formatter.close();
        return tableCommentQuery;
    }

    /* (non-Javadoc)
     * @see com.valmeto.profiling.services.ddlgenerator.QueryGenerator#createColumnComment(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public String createColumnComment(String tableName, String columnName, String columnComment)
    {
        assert (tableName != null);
        assert (columnName != null);
        assert (columnComment != null);
        String qualifiedColumnName = createQualifiedColumnName(tableName, columnName);
        Formatter formatter = new Formatter();
        String columnCommentQuery =
            formatter.format(CREATE_COLUMN_COMMENT_QUERY, // create column comment query
                             oldToNewTableNameMap.get(tableName), // modified table name
                             // transformed column name
                             oldToNewColumnNameMap.get(qualifiedColumnName), escapeStringLiteral(columnComment))
                     .toString();
        formatter.close();
        return columnCommentQuery;
    }

    // doubles single quotes so that the text stays inside the SQL string literal.
    private static String escapeStringLiteral(String str)
    {
        return (str == null) ? null : str.replace("'", "''");
    }

    /* (non-Javadoc)
     * @see com.valmeto.profiling.services.ddlgenerator.QueryGenerator#createPrimaryKey(java.lang.String, com.valmeto.profiling.services.ddlgenerator.PrimaryKeyInfo)
     */
    @Override
    public String createPrimaryKey(String tableName, PrimaryKeyInfo primaryKeyInfo) throws QueryGenerationException
    {
        assert (tableName != null);
        assert (primaryKeyInfo != null);
        Set<String> pkColumns = primaryKeyInfo.getPrimaryKeyColumns();
        // quickly checking if the no. of primary key columns are valid or not.
        if (pkColumns.size() > MAX_COLUMNS_IN_PRIMARY_KEY)
            throw new QueryGenerationException(IdpMsg.getText(IdpMsg.INVALID_NO_OF_COLUMNS_IN_PK,
                                                              new Object[]{tableName, MAX_COLUMNS_IN_PRIMARY_KEY,
                                                                           pkColumns.size()}));
        // make the primary key constraint name valid, and generate a new one if it is empty or duplicated.
        String pkName = primaryKeyInfo.getPrimaryKeyName();
        String modifiedPKName = makeIdentifierValid(pkName);
        if (modifiedPKName.isEmpty() || pKsToTable.containsKey(modifiedPKName))
            modifiedPKName = generateUniquePK();
        pKsToTable.put(modifiedPKName, oldToNewTableNameMap.get(tableName));

        // get the modified names of the primary key columns
        List<String> modifiedPKColumns = new ArrayList<>();
        for (String pkColumn : pkColumns)
        {
            String qualifiedColumnName = createQualifiedColumnName(tableName, pkColumn);
            String modifiedColumnName = oldToNewColumnNameMap.get(qualifiedColumnName);
            // if a column included in the primary key does not exist, then the DDL is invalid!
            if (modifiedColumnName == null)
                throw new QueryGenerationException(IdpMsg.getText(IdpMsg.INVALID_PK_COLUMN,
                                                                  new Object[]{tableName, pkColumn}));
            modifiedPKColumns.add(encloseInDoubleQuotes(modifiedColumnName));
        }

        Formatter formatter = new Formatter();
        String pkQuery =
            formatter.format(CREATE_PRIMARY_KEY_QUERY, // create pri key query
                             oldToNewTableNameMap.get(tableName), // modifiedTableName
                             modifiedPKName, // modifiedPKName
                             // all modified primary key columns
                             StringJoiner.on(COLUMNS_SEPARATOR_WITHIN_KEYS).join(modifiedPKColumns))
                     .toString();
        formatter.close();

        return pkQuery;
    }

    // generates a primary key name from the constraint serial number which is not used yet.
    private String generateUniquePK()
    {
        int serialNo = constraintNumberGenerator.getAndIncrement();
        String pK = "PK_" + Integer.toString(serialNo);
        if (pKsToTable.containsKey(pK))
            return generateUniquePK();
        else
            return pK;
    }

    /* (non-Javadoc)
     * @see com.valmeto.profiling.services.ddlgenerator.QueryGenerator#createForeignKey(com.valmeto.profiling.services.ddlgenerator.ForeignKeyRelationship)
     */
    @Override
    public String createForeignKey(ForeignKeyRelationship foreignKeyRelationship) throws QueryGenerationException
    {
        assert (foreignKeyRelationship != null);
        // check that both tables present in relationship are existing or not.
        String parentTable = foreignKeyRelationship.getParentTable();
        String childTable = foreignKeyRelationship.getChildTable();
        if (!oldToNewTableNameMap.containsKey(parentTable))
            throw new QueryGenerationException(IdpMsg.getText(IdpMsg.FK_TABLE_NOT_EXISTS, new Object[]{parentTable}));
        if (!oldToNewTableNameMap.containsKey(childTable))
            throw new QueryGenerationException(IdpMsg.getText(IdpMsg.FK_TABLE_NOT_EXISTS, new Object[]{childTable}));
        
        List<String> parentColumns = foreignKeyRelationship.getParentTableColumns();
        List<String> childColumns = foreignKeyRelationship.getChildTableColumns();
        // quickly checking if the no. of foreign key columns are valid or not.
        if ((parentColumns.size() > MAX_COLUMNS_IN_FOREIGN_KEY) || (childColumns.size() > MAX_COLUMNS_IN_FOREIGN_KEY))
            throw new QueryGenerationException(IdpMsg.getText(IdpMsg.INVALID_NO_OF_COLUMNS_IN_FK,
                                                              new Object[]{childTable, MAX_COLUMNS_IN_FOREIGN_KEY,
                                                                           parentColumns.size()}));
        // make the foreign key constraint name valid, and generate a new one if it is empty or duplicated.
        String fkName = foreignKeyRelationship.getForeignKeyName();
        String modifiedFKName = makeIdentifierValid(fkName);
        if (modifiedFKName.isEmpty() || fKsToTable.containsKey(modifiedFKName) || pKsToTable.containsKey(modifiedFKName))
            modifiedFKName = generateUniqueFK();
        fKsToTable.put(modifiedFKName, oldToNewTableNameMap.get(childTable));

        List<String> modifiedParentColumns = new ArrayList<>();
        for (String parentColumn : parentColumns)
        {
            String qualifiedColumnName = createQualifiedColumnName(parentTable, parentColumn);
            String modifiedColumnName = oldToNewColumnNameMap.get(qualifiedColumnName);
            // if a column included in the foreign key does not exist, then the DDL is invalid!
            if (modifiedColumnName == null)
                throw new QueryGenerationException(IdpMsg.getText(IdpMsg.FK_COLUMN_NOT_EXISTS,
                                                                  new Object[]{childTable, parentColumn, parentTable}));
            modifiedParentColumns.add(encloseInDoubleQuotes(modifiedColumnName));
        }
        List<String> modifiedChildColumns = new ArrayList<>();
        for (String childColumn : childColumns)
        {
            String qualifiedColumnName = createQualifiedColumnName(childTable, childColumn);
            String modifiedColumnName = oldToNewColumnNameMap.get(qualifiedColumnName);
            // if a column included in the foreign key does not exist, then the DDL is invalid!
            if (modifiedColumnName == null)
                throw new QueryGenerationException(IdpMsg.getText(IdpMsg.FK_COLUMN_NOT_EXISTS,
                                                                  new Object[]{childTable, childColumn, childTable}));
            modifiedChildColumns.add(encloseInDoubleQuotes(modifiedColumnName));
        }

        Formatter formatter = new Formatter();
        String fkQuery =
            formatter.format(CREATE_FOREIGN_KEY_QUERY, // create fok query
                             oldToNewTableNameMap.get(childTable), // first table name
                             modifiedFKName, // modifiedFKName
                             // all modified child columns
                             StringJoiner.on(COLUMNS_SEPARATOR_WITHIN_KEYS).join(modifiedChildColumns),
                             oldToNewTableNameMap.get(parentTable), // second table name
                             // all modified parent columns
                             StringJoiner.on(COLUMNS_SEPARATOR_WITHIN_KEYS).join(modifiedParentColumns))
                     .toString();
        formatter.close();

        return fkQuery;
    }

    // generates a foreign key name from the constraint serial number which is not used yet.
    private String generateUniqueFK()
    {
        int serialNo = constraintNumberGenerator.getAndIncrement();
        String fK = "FK_" + Integer.toString(serialNo);
        if (fKsToTable.containsKey(fK) || pKsToTable.containsKey(fK))
            return generateUniqueFK();
        else
            return fK;
    }
    
    /* (non-Javadoc)
     * @see com.valmeto.profiling.services.ddlgenerator.QueryGenerator#dropAllConstraints()
     */
    @Override
    public String dropAllConstraints()
    {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : fKsToTable.entrySet())
        {
            String constraintName = entry.getKey();
            String tableName = entry.getValue();
            Formatter formatter = new Formatter();
            builder.append(NEW_LINE);
            builder.append(formatter.format(DROP_CONSTRAINT_QUERY, tableName, constraintName).toString());
            builder.append(NEW_LINE);
            formatter.close();
        }

        return builder.toString();
    }

    /* (non-Javadoc)
     * @see com.valmeto.profiling.services.ddlgenerator.QueryGenerator#dropAllTables()
     */
    @Override
    public String dropAllTables()
    {
        StringBuilder builder = new StringBuilder();
        // dropping all tables by their transformed names.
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

    private String encloseInDoubleQuotes(String str)
    {
        assert (str != null);
        return ("\"" + str + "\"");
    }

    private static String getDataTypeCreationSyntax(DataType dataType, long precision, int scale, boolean isNullable)
    {
        Column column = DatarecordIFactory.I_INSTANCE.createColumn();
        column.setType(dataType);
        column.setPrecision(precision);
        column.setScale(scale);
        column.setNullable(isNullable);

        ServiceInfo serviceInfo = ServiceIFactory.I_INSTANCE.createServiceInfo();
        ConnectInfo connectInfo = ConnectinfoIFactory.I_INSTANCE.createPlaceholderConnectInfo();
        connectInfo.setConnectionType("DB2"); //configuring for the target db2
        serviceInfo.setConnectInfo(connectInfo);

        return SqlUtil.createInstance(serviceInfo).getDataTypeCreationSyntax(column);
    }

}
