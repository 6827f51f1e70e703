package com.valmeto.profiling.services.ddlgenerator;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the main part of DDL generator. It contains the methods to generate the DDL queries and
 * output them to the files which are specified in the {@link DDLConfig} instance.
 *
 * @param <T> The data type of the objects for which DDL needs to be generated
 */
public class DDLGenerator<T> {

	/**
	 * Format string that is used when writing queries to the output streams.
	 */
	private static final String QUERY_OUTPUT_FORMAT_STRING = "%n%s%n";
	/**
	 * User Source details.
	 */
	private final SourceDetail<T> sourceDetail;
	/**
	 * The output file for creation scripts.
	 */
	private final PrintWriter createScriptWriter;
	/**
	 * The output file for the deletion scripts.
	 */
	private final PrintWriter dropScriptWriter;
	/**
	 * Query generator.
	 */
	private final QueryGenerator queryGenerator;
	/**
	 * The foreign key relationships collected from the added sources; they are
	 * written after all the tables.
	 */
	private final List<ForeignKeyRelationship> fKRelationShips;
	/**
	 * Indicates whether this instance of {@link DDLGenerator} is closed.
	 */
	private boolean closed;

	/**
	 * Instantiates the instance of {@link DDLGenerator}.
	 *
	 * @param ddlConfig DDL configuration details.
	 * @param sourceDetail User specifies source object details.
	 * @throws NullPointerException if {@code ddlConfig} or {@code sourceDetail} is null.
	 * @throws IOException If exception occurs while opening the files
	 */
	public DDLGenerator(final DDLConfig ddlConfig,
			final SourceDetail<T> sourceDetail) throws IOException {

		this.fKRelationShips = new ArrayList<ForeignKeyRelationship>();
		this.closed = false;

		if (ddlConfig == null) {
			throw new NullPointerException("The DDL Configuration is null.");
		}

		if (sourceDetail == null) {
			throw new NullPointerException("SourceDetail object is null.");
		}

		this.sourceDetail = sourceDetail;

		// The target type is resolved before any file is opened, so a null type fails in the
		// switch without creating files. An unsupported type leaves the query generator null.
		this.queryGenerator = getQueryGenerator(ddlConfig.getTargetDB());
		this.createScriptWriter = new PrintWriter(new BufferedWriter(
				new FileWriter(ddlConfig.getCreateScriptPath())));
		try {
			this.dropScriptWriter = new PrintWriter(new BufferedWriter(
					new FileWriter(ddlConfig.getDropScriptPath())));
		} catch (final IOException ex) {
			this.createScriptWriter.close();
			throw ex;
		}

	}

	/**
	 * Creates and returns the instance of {@link QueryGenerator} for the given database type.
	 *
	 * @param type Database type for which the queries are generated.
	 * @return {@link QueryGenerator} instance, or {@code null} for an unsupported type.
	 */
	private QueryGenerator getQueryGenerator(DBType type) {
		// Switching on a null enum throws NullPointerException. Only the three listed types
		// produce a generator.
		switch (type) {
		case ORACLE:
			return new OracleQueryGenerator();
		case DB2:
			return new DB2QueryGenerator();
		case SQLSERVER:
			return new SQLServerQueryGenerator();
		}
		return null;
	}

	/**
	 * Generates create scripts for the given objects.
	 * <p>
	 * If it is called after the invocation of {@link #generateDDL()} method, then the
	 * {@link DDLGeneratorClosedException} will be thrown.
	 *
	 * @param objs List of user specified objects for which DDL needs to be generated.
	 * @throws NullPointerException If {@code objs} is null.
	 * @throws DDLGeneratorClosedException If this instance is already closed.
	 * @throws DDLGenerationException If an exception occurs while generating queries.
	 */
	public void addSources(final List<T> objs) throws DDLGenerationException {
		this.ensureOpen();

		if (objs == null) {
			throw new NullPointerException("The list of objects is null.");
		}

		for (final T obj : objs) {
			try {
				// Objects are handled in list order, and each object's statements are written as
				// soon as it is processed.
				this.generateDDL(obj);
			} catch (final QueryGenerationException ex) {
				// A failed object closes the generator, which flushes what was already written.
				// Any later call then throws DDLGeneratorClosedException.
				this.close();
				throw new DDLGenerationException(ex.getMessage());
			}
		}
	}

	/**
	 * Generates
	 * <ol>
	 * <li>Foreign Key relationships after all the tables
	 * <li>Scripts to drop all constraints and tables
	 * </ol>
	 * and closes this instance.
	 */
	public void generateDDL() throws DDLGenerationException {

		this.ensureOpen();
		try {

			// Generate Create Foreign Key Relationships
			if (this.fKRelationShips.size() != 0) {
				for (ForeignKeyRelationship fKRelation : this.fKRelationShips) {
					// Foreign keys are written only after every table added so far, so a
					// constraint never comes before the table it refers to, whatever the source
					// order.
					this.createScriptWriter.format(
							QUERY_OUTPUT_FORMAT_STRING,
							this.queryGenerator.createForeignKey(fKRelation));
				}
			}

			this.ensureOpen();

			// Generate Scripts for deletion
			this.dropScriptWriter.write(this.queryGenerator
					.dropAllConstraints());
			// Tables are dropped after all constraints, so no foreign key still refers to a table
			// being dropped.
			this.dropScriptWriter.write(this.queryGenerator.dropAllTables());

		} catch (final QueryGenerationException ex) {
			throw new DDLGenerationException(ex.getMessage());
		} finally {
			// The generator is closed even on failure, so this method can run at most once per
			// instance.
			this.close();
		}
	}

	/**
	 * Generates the scripts to create the table, specified by the source
	 * details.
	 *
	 * @param obj User specified table details.
	 * @throws QueryGenerationException If there is an exception while generating queries.
	 */
	private void generateDDL(final T obj) throws QueryGenerationException {
		final TableInfo tableInfo = this.sourceDetail.getTableInfo(obj);
		final List<ColumnInfo> colsInfo = this.sourceDetail.getColumnsInfo(obj);
		final PrimaryKeyInfo pkInfo = this.sourceDetail.getPrimaryKeyInfo(obj);
		final List<ForeignKeyRelationship> fkRelationships = this.sourceDetail
				.getForeignKeyRelationships(obj);

		// Sources without table info or columns produce no output, and their foreign keys are not
		// collected.
		if (tableInfo == null || colsInfo == null || colsInfo.size() == 0) {
			return;
		}

		final String tableName = tableInfo.getTableName();
		// The table comment and each column comment must be non-null, since isEmpty() is called on
		// them. An empty comment just skips its statement.
		final String tableComment = tableInfo.getTableComment();

		// Generate 'CREATE TABLE' statement
		this.createScriptWriter.format(QUERY_OUTPUT_FORMAT_STRING,
				this.queryGenerator.createTable(tableName, colsInfo, pkInfo));

		// If table comment is present, generate the query for table comment.
		if (!tableComment.isEmpty()) {
			this.createScriptWriter.format(QUERY_OUTPUT_FORMAT_STRING,
					this.queryGenerator.createTableComment(tableName,
							tableComment));
		}

		// If columns have comments, generate the query for that.
		for (final ColumnInfo colInfo : colsInfo) {
			final String columnName = colInfo.getColumnName();
			final String columnComment = colInfo.getColumnComment();
			if (!columnComment.isEmpty()) {
				this.createScriptWriter.format(QUERY_OUTPUT_FORMAT_STRING,
						this.queryGenerator.createColumnComment(tableName,
								columnName, columnComment));
			}
		}

		// Generate the primary key statement
		if (pkInfo != null) {
			this.createScriptWriter.format(QUERY_OUTPUT_FORMAT_STRING,
					this.queryGenerator.createPrimaryKey(tableName, pkInfo));
		}

		// Collect the foreign key relationships; they are written after all
		// the tables.
		if (fkRelationships != null) {
			// These are held until generateDDL() is called. If the generator is closed first, they
			// are never written.
			this.fKRelationShips.addAll(fkRelationships);
		}
	}

	/**
	 * Closes this object and the files it contains. This method
	 * must be called to free the associated system resources.
	 */
	public void close() {
		// PrintWriter flush and close do not throw, and closing twice has no effect, so close()
		// may be called repeatedly. Write errors are reported only through checkError.
		this.closed = true;
		this.cleanup();
	}

	/**
	 * Returns whether this instance of DDL Generator is closed or not.
	 *
	 * @return {@code True} if it is closed, else {@code false}.
	 */
	public boolean isClosed() {
		return this.closed;
	}

	/**
	 * Tests whether this instance of DDL Generator is open or not.
	 *
	 * @throws DDLGeneratorClosedException If this instance of
	 *             {@link DDLGenerator} is closed.
	 */
	private void ensureOpen() {
		if (this.closed) {
			throw new DDLGeneratorClosedException();
		}
	}

	/**
	 * Flushes and closes both script files.
	 */
	private void cleanup() {
		this.createScriptWriter.flush();
		this.createScriptWriter.close();

		this.dropScriptWriter.flush();
		this.dropScriptWriter.close();
	}
}
