package com.valmeto.profiling.services.apiimpl;

import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.relational.connectinfo.ODBCNativeConnectInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * Writes the warehouse rows that a profile run leaves, as input of the result tests, and the source
 * table customers (name, age) that was profiled. One profile version a call: a record with two fields
 * (name, a string, key r+1; age, an integer, key r+2), a value-frequency function on name (key v+1),
 * an aggregate function on age (key v+2) and a record function (key v+3); runs of these with their
 * field and record runs.
 */
final class ResultRows {
	private final Connection c;

	ResultRows(Connection connection) {
		this.c = connection;
	}

	/**
	 * Creates and fills the table customers in the warehouse database, registers that database as
	 * the source connection and returns the table's profileable record, read over JDBC.
	 */
	ProfileableRecord sourceTable(Warehouse warehouse) throws Exception {
		Statement s = c.createStatement();
		s.execute("CREATE TABLE customers (name VARCHAR(20), age INTEGER)");
		s.execute("INSERT INTO customers VALUES ('Ann', 30), ('Ann', 41), ('Ann', 30), ('Bob', 52), ('Cy', NULL)");
		s.close();
		ODBCNativeConnectInfo source = new ODBCNativeConnectInfo();
		source.setName("source");
		source.setMetadataConnectivity(warehouse.connection);
		warehouse.edr.registerConnection(source);
		return ProfileableRecordCreationUtil.constructProfileableRecord(source, "public", "customers");
	}

	/** Inserts one row; the values in the order of the columns. */
	void row(String table, String columns, Object... values) throws Exception {
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			marks.append(i == 0 ? "?" : ",?");
		}
		PreparedStatement s = c.prepareStatement("INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")");
		for (int i = 0; i < values.length; i++) {
			s.setObject(i + 1, values[i]);
		}
		s.executeUpdate();
		s.close();
	}

	/** A profile version v of task (id, name) under a parent, its record r (fields r+1, r+2) and functions. */
	void version(long v, String parent, String taskId, String taskName, long r, String dbd, String record)
			throws Exception {
		row("IDP_PROFILE_VERSION", "PROFILE_VERSION_KEY,PROFILE_ID,PARENT_ID,PROFILE_NAME,TIME_CREATED,REPO_NAME",
				v, taskId, parent, taskName, new Timestamp(System.currentTimeMillis()), taskId);
		row("IDP_RECORD_VIEW", "RECORD_KEY,RECORD_NAME,DBD_NAME,FILTER_USED,PR_ID,PR_NAME,SOURCE_TYPE,CONNECTION_NAME",
				r, record, dbd, 0L, "PR_" + record, record, "Relational", "conn");
		row("IDP_RECORD_DEFN", "PROFILE_VERSION_KEY,RECORD_KEY", v, r);
		field(v, r, r + 1, dbd, record, "name", "string");
		field(v, r, r + 2, dbd, record, "age", "integer");
		row("IDP_FUNCTION_VIEW", "PROFILE_VERSION_KEY,FUNCTION_KEY,FUNCTION_TYPE,FUNCTION_NAME,FIELD_KEY",
				v, v + 1, "CFN_DISTINCT", "Distinct NAME", r + 1);
		row("IDP_FUNCTION_VIEW", "PROFILE_VERSION_KEY,FUNCTION_KEY,FUNCTION_TYPE,FUNCTION_NAME,FIELD_KEY",
				v, v + 2, "CFN_AGGREGATE", "Aggregate AGE", r + 2);
		row("IDP_FUNCTION_VIEW", "PROFILE_VERSION_KEY,FUNCTION_KEY,FUNCTION_TYPE,FUNCTION_NAME",
				v, v + 3, "RFN_CANDIDATE_KEY_EVALUATION", "Key");
	}

	private void field(long v, long r, long f, String dbd, String record, String name, String type) throws Exception {
		row("IDP_FIELD_VIEW", "FIELD_KEY,DBD_NAME,RECORD_NAME,FIELD_NAME,FIELD_TYPE,PRECISION,SCALE",
				f, dbd, record, name, type, 10L, 0L);
		row("IDP_FIELD_DEFN", "PROFILE_VERSION_KEY,RECORD_KEY,FIELD_KEY", v, r, f);
	}

	/**
	 * Run key run of version v (record r) with a status and creation time; when it succeeded, its
	 * function results, field runs and the value-frequency summary of NAME (total rows 5).
	 */
	void run(long v, long run, long r, String status, Timestamp created) throws Exception {
		if (status.equals("Success")) {
			PreparedStatement s = c.prepareStatement("UPDATE IDP_PROFILE_RUN SET IS_LATEST = 0 WHERE PROFILE_VERSION_KEY = ?");
			s.setLong(1, v);
			s.executeUpdate();
			s.close();
		}
		row("IDP_PROFILE_RUN", "PROFILE_VERSION_KEY,PROFILE_RUN_KEY,RUN_STATUS,TIME_CREATED,IS_LATEST,PROFILE_NAME,NUM_SESSIONS",
				v, run, status, created, status.equals("Success") ? 1 : 0, "p", 1);
		String recordStatus = status.equals("Running") ? "Running" : "Success";
		for (long f = v + 1; f <= v + 2; f++) {
			row("IDP_FUNCTION_RES", "PROFILE_VERSION_KEY,PROFILE_RUN_KEY,FUNCTION_KEY,FUNC_TYPE", v, run, f, "FIELD_FUNCTION");
			row("IDP_FIELD_RUN", "PROFILE_VERSION_KEY,PROFILE_RUN_KEY,FUNCTION_KEY,RECORD_KEY,FIELD_KEY,FIELD_RUN_STATUS,TIME_CREATED",
					v, run, f, r, r + f - v, recordStatus, created);
		}
		row("IDP_FUNCTION_RES", "PROFILE_VERSION_KEY,PROFILE_RUN_KEY,FUNCTION_KEY,FUNC_TYPE", v, run, v + 3, "RECORD_FUNCTION");
		row("IDP_RECORD_RUN", "PROFILE_VERSION_KEY,PROFILE_RUN_KEY,FUNCTION_KEY,RECORD_KEY,RECORD_RUN_STATUS,TIME_CREATED",
				v, run, v + 3, r, recordStatus, created);
		row("IDP_FUNCTION_RES_SMRY", "PROFILE_VERSION_KEY,PROFILE_RUN_KEY,FUNCTION_KEY,ROW_IDENTIFIER", v, run, v + 1, 1L);
		row("IDP_DVC_RES_SMRY", "PROFILE_VERSION_KEY,PROFILE_RUN_KEY,FUNCTION_KEY,ROW_IDENTIFIER,TOTAL_ROWS,DISTINCT_VALUE,DISTINCT_PERCENT",
				v, run, v + 1, 1L, 5L, 3L, 60f);
	}

	/** A value of NAME and its frequency in the value-frequency summary of the run (verbose type 1). */
	void frequency(long v, long run, long r, String value, long count) throws Exception {
		row("IDP_FIELD_VERBOSE_SMRY_DATA", "PROFILE_VERSION_KEY,PROFILE_RUN_KEY,FUNCTION_KEY,FIELD_KEY,ROW_IDENTIFIER,VERBOSE_TYPE,FIELD_VALUE,FREQUENCY_COUNT",
				v, run, v + 1, r + 1, 1L, 1, value, count);
	}

	static Timestamp daysAgo(int days) {
		return new Timestamp(System.currentTimeMillis() - days * 86400000L);
	}
}
