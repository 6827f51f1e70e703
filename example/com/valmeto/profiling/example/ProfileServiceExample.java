/*
 * Profiles one database table end to end against a PostgreSQL warehouse whose address comes from
 * system properties or environment variables. main parses the table name, builds the warehouse
 * connection, creates the warehouse tables if they are missing, and registers a source connection
 * that reads metadata from that same database. It then configures the transformation factory and
 * the service factory singleton, builds a profile task for the table, runs it and polls its
 * status. The order matters: the EDR and the target connection are set on the factory before any
 * manager is fetched, and the task gets its object id before its identity is turned into the task
 * identifier. The process exits with 0 on SUCCESS and with 1 otherwise.
 */
package com.valmeto.profiling.example;

import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.imf.semanticframework.metadata.utils.ObjectUtils;
import com.valmeto.isp.edrservice.EdrService;
import com.valmeto.metadata.common.jdbc.connectinfo.JDBCConnectInfo;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.SamplingPolicy;
import com.valmeto.metadata.relational.connectinfo.ODBCNativeConnectInfo;
import com.valmeto.profiling.services.api.ExecuteManager;
import com.valmeto.profiling.services.api.ExportManager;
import com.valmeto.profiling.services.api.ProfileResultManager;
import com.valmeto.profiling.services.api.ScorecardResultManager;
import com.valmeto.profiling.services.apiimpl.DTMFactoryManager;
import com.valmeto.profiling.services.apiimpl.ProfileableRecordCreationUtil;
import com.valmeto.profiling.services.apiimpl.ServiceFactoryImpl;
import com.valmeto.profiling.services.model.ProfileContext;
import com.valmeto.profiling.services.model.ProfileStatus;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.Status;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.util.ProfileUtil;
import com.valmeto.sdk.dtm.TransformationMachines;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Does the host's part: connects the service to the warehouse named by the settings, registers the
 * source connection, profiles the table named on the command line and prints what comes back.
 * <p>
 * Usage: ProfileServiceExample [schema.]table. The warehouse and the source are the database of
 * PROFILING_WAREHOUSE_URL, PROFILING_WAREHOUSE_USER and PROFILING_WAREHOUSE_PASSWORD (system properties
 * profiling.warehouse.url, .user and .password win).
 */
public final class ProfileServiceExample {

	/** Kept so that the level set on it stays. */
	private static final Logger HIBERNATE_LOG = Logger.getLogger("org.hibernate");

	private ProfileServiceExample() {
	}

	/**
	 * When the argument count is wrong, it prints usage and exits with code 2, which keeps this
	 * case apart from the 0 and 1 of a finished run.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: ProfileServiceExample [schema.]table");
			System.exit(2);
		}
		HIBERNATE_LOG.setLevel(Level.WARNING);
		// The split has a limit of 2, so only the first dot separates schema from table:
		// "sales.orders" gives schema "sales" and table "orders", "orders" gives schema "public",
		// and "a.b.c" gives schema "a" and table "b.c".
		String[] names = args[0].split("\\.", 2);
		String schema = names.length == 2 ? names[0] : "public";
		String table = names[names.length - 1];

		JDBCConnectInfo warehouse = warehouseConnection();
		// Runs before any service object uses the warehouse, so the queue and result tables exist
		// by the time the service first touches them.
		createSchemaIfMissing(warehouse);

		EdrService edr = new EdrService();
		// The source named "source" takes the warehouse as its metadata connectivity, so the
		// profiled table is read from the same database that stores the results.
		ODBCNativeConnectInfo source = new ODBCNativeConnectInfo();
		source.setName("source");
		source.setMetadataConnectivity(warehouse);
		edr.registerConnection(source);

		DTMFactoryManager dtm = DTMFactoryManager.getInstance();
		dtm.setDTMFactory(TransformationMachines.createFactory());
		dtm.setMasterNode(true);

		// The EDR and the target connection are set before the four managers are fetched, because
		// ServiceFactory describes its managers as connected to the warehouse that
		// setTargetConnection names.
		ServiceFactoryImpl factory = (ServiceFactoryImpl) ServiceFactoryImpl.getInstance();
		factory.setEDR(edr);
		factory.setTargetConnection(targetConnection(warehouse));
		ExecuteManager executeManager = factory.getExecuteManager();
		ProfileResultManager resultManager = factory.getProfileResultManager();
		ScorecardResultManager scorecardManager = factory.getScorecardResultManager();
		ExportManager exportManager = factory.getExportManager();
		// The scorecard and export managers are only fetched and named here; the profile run
		// itself uses only the execute and result managers.
		System.out.println("Managers: " + executeManager.getClass().getSimpleName() + ", "
				+ resultManager.getClass().getSimpleName() + ", " + scorecardManager.getClass().getSimpleName()
				+ ", " + exportManager.getClass().getSimpleName());

		ProfileableRecord record = ProfileableRecordCreationUtil.constructProfileableRecord(source, schema, table);
		// The object id has to be assigned before the task is run, because the task identifier
		// used for polling is derived from the task's identity.
		ProfileTask task = (ProfileTask) ObjectUtils.createObject(ProfileTask.ICLASS);
		ObjectUtils.assignObjectId(task);
		task.setName(table + "_profile");
		task.getProfileableRecords().add(record);
		SamplingPolicy sampling = (SamplingPolicy) SamplingPolicy.ICLASS.create();
		sampling.setSamplingType("No Sampling");
		task.setSamplingPolicy(sampling);

		ProfileContext context = ProfileContext.ICLASS.create();
		context.setProfileName(table);
		// The profile identifier comes from a fresh UUID assigned to the context itself, so each
		// run of this program gets a new profile identifier.
		context.setProfileIdentifier(ProfileUtil.getProfileIdentifier(
				IMFRuntime.getInstance().identityToString(IMFRuntime.getInstance().assignUUID(context))));

		executeManager.runProfile(Collections.singletonList(task), context);
		ProfileTaskIdentifier taskId = ProfileUtil.getProfileTaskIdentifier(ObjectUtils.getIdentity(task));
		ProfileStatus status = executeManager.getProfileTaskStatus(taskId);
		System.out.println("Status: " + status.getStatus());
		// The deadline is 120000 ms, two minutes, and the loop sleeps 1 s per poll, so at most
		// about 120 polls happen. A status change is printed only when it differs from the
		// previous poll. If the deadline passes in a non-final state, the loop just ends.
		long deadline = System.currentTimeMillis() + 120000;
		while (!isFinal(status.getStatus()) && System.currentTimeMillis() < deadline) {
			Thread.sleep(1000);
			Status previous = status.getStatus();
			status = executeManager.getProfileTaskStatus(taskId);
			if (status.getStatus() != previous) {
				System.out.println("Status: " + status.getStatus());
			}
		}
		if (status.getErrorMessage() != null && !status.getErrorMessage().isEmpty()) {
			System.out.println("Error: " + status.getErrorMessage());
		}
		// Results are read whatever the status is, so a failed or timed-out run still prints
		// whatever the warehouse holds for the record's fields.
		System.out.println("Column results: "
				+ resultManager.getFieldResults(taskId, record.getProfileableFields()));
		// Only SUCCESS gives 0; FAILURE, TERMINATED and a timeout in a running state all give 1.
		System.exit(status.getStatus() == Status.SUCCESS ? 0 : 1);
	}

	/**
	 * These three states end the polling loop in main; any other status keeps it polling until the
	 * deadline.
	 */
	private static boolean isFinal(Status status) {
		return status == Status.SUCCESS || status == Status.FAILURE || status == Status.TERMINATED;
	}

	/** The warehouse connection from the settings; the default is the local server. */
	public static JDBCConnectInfo warehouseConnection() {
		// Every value goes through setting, so each one can be overridden on its own. The store
		// type is always PostgreSQL, matching the jdbc:postgresql default URL.
		JDBCConnectInfo connection = new JDBCConnectInfo();
		connection.setDataStoreType("PostgreSQL");
		connection.setConnectionString(setting("url", "jdbc:postgresql://localhost:5432/postgres"));
		connection.setUserName(setting("user", "postgres"));
		connection.setPassword(setting("password", ""));
		return connection;
	}

	/**
	 * The same warehouse object serves as both the generic and the JDBC connect info of the
	 * target.
	 */
	public static TargetConnectInfo targetConnection(JDBCConnectInfo warehouse) {
		TargetConnectInfo target = TargetConnectInfo.ICLASS.create();
		target.setConnectInfo(warehouse);
		target.setJdbcConnectInfo(warehouse);
		return target;
	}

	/**
	 * Lookup order is system property, then environment variable, then default. For name "url" it
	 * checks profiling.warehouse.url, then PROFILING_WAREHOUSE_URL.
	 */
	private static String setting(String name, String defaultValue) {
		String value = System.getProperty("profiling.warehouse." + name);
		if (value == null) {
			value = System.getenv("PROFILING_WAREHOUSE_" + name.toUpperCase());
		}
		return value == null ? defaultValue : value;
	}

	/** Runs idp_warehouse_schema.sql unless its first table exists; Hibernate adds the mapped tables. */
	public static void createSchemaIfMissing(JDBCConnectInfo warehouse) throws Exception {
		// This is a plain JDBC connection outside the service, used only for the schema check and
		// script, and it is closed in the finally block.
		Connection connection = DriverManager.getConnection(warehouse.getConnectionString(),
				warehouse.getUserName(), warehouse.getPassword());
		try {
			// Catalog and schema are null, so a table with this name in any schema counts as
			// present and the whole script is skipped.
			ResultSet tables = connection.getMetaData().getTables(null, null, "idp_pq_pt_run_info", null);
			boolean exists = tables.next();
			tables.close();
			if (!exists) {
				InputStream script = ProfileServiceExample.class.getClassLoader()
						.getResourceAsStream("idp_warehouse_schema.sql");
				Scanner scanner = new Scanner(script, "UTF-8");
				String text;
				try {
					// The "\A" delimiter makes next() return the whole stream as one token. The
					// (?m) flag then removes every line that starts with "--", before the text is
					// split.
					text = scanner.useDelimiter("\\A").next().replaceAll("(?m)^--.*$", "");
				} finally {
					scanner.close();
				}
				Statement statement = connection.createStatement();
				// Statements are separated by a semicolon followed by whitespace that reaches a
				// line end, so a semicolon inside a line does not split. Pieces that are empty or
				// only whitespace are skipped.
				for (String sql : text.split(";\\s*\n")) {
					if (!sql.trim().isEmpty()) {
						statement.execute(sql);
					}
				}
				statement.close();
			}
		} finally {
			connection.close();
		}
	}
}
