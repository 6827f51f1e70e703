/*
 * Runs the execute manager end to end against a fresh warehouse and checks its queue tables, the
 * statuses it returns and what its listeners hear. The static setup starts the warehouse,
 * registers a connection named "source", creates two tables, injects an engine factory that
 * records each run, and starts the persisted queue threads. Tests queue tasks through the manager,
 * poll the task status with waitFor until it is final, and read the run-info row with row. The
 * lists heard, runs and monitored are shared by every test, so assertions look for entries rather
 * than positions, and tests that stop the queue threads start them again before they end.
 */
package com.valmeto.profiling.services.apiimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.imf.io.IMFBinaryOutputStream;
import com.valmeto.imf.semanticframework.metadata.utils.ObjectUtils;
import com.valmeto.metadata.common.session.Session;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.SamplingPolicy;
import com.valmeto.metadata.profile.VirtualProfileTask;
import com.valmeto.metadata.relational.connectinfo.ODBCNativeConnectInfo;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.services.api.ServiceFactory;
import com.valmeto.profiling.services.model.BatchProfile;
import com.valmeto.profiling.services.model.ProfileContext;
import com.valmeto.profiling.services.model.ProfileIdentifier;
import com.valmeto.profiling.services.model.ProfileInfo;
import com.valmeto.profiling.services.model.ProfileMappingInfo;
import com.valmeto.profiling.services.model.ProfileStatus;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.SourceInfo;
import com.valmeto.profiling.services.model.Status;
import com.valmeto.profiling.services.model.persist.scorecard.Scorecard;
import com.valmeto.profiling.services.util.ProfileUtil;
import com.valmeto.profiling.services.util.exception.IdpMsg;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.sdk.dtm.ParameterBinding;
import com.valmeto.sdk.dtm.TransformationMachine;
import com.valmeto.sdk.dtm.TransformationMachineConfiguration;
import com.valmeto.sdk.dtm.TransformationMachineFactory;
import com.valmeto.sdk.dtm.TransformationMachineLicense;
import com.valmeto.sdk.dtm.TransformationMachines;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the execute manager, from the service factory on a fresh warehouse: the queue
 * tables, the returned status and what the listeners heard.
 */
public class ExecuteManagerTest {
	/**
	 * Started once for the class and dropped after the last test; every helper opens its own
	 * connection to it.
	 */
	private static Warehouse warehouse;
	/**
	 * The manager from the service factory, cast to the implementation so the tests can reach its
	 * queue DAO and the queue thread calls.
	 */
	private static ExecuteManagerImpl manager;
	/**
	 * The connection that every test task and SourceInfo reads from, under schema "public".
	 */
	private static ODBCNativeConnectInfo source;
	/** "task id status" for each status change, "mapping name task id status" for each mapping one. */
	private static final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
	/** Each run the engine was asked for: the mapping name and the names of its parameter bindings. */
	private static final List<String> runs = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Filled only by the creator passed in startService; the restart test and the ordering test
	 * pass other creators, so this list keeps its single entry whatever order the tests run in.
	 */
	private static final List<String> monitored = new ArrayList<String>();

	/**
	 * The steps run in order: the warehouse before the connection that uses it, and the recording
	 * factory before the queue threads start, so every run that any test queues is recorded in
	 * runs.
	 */
	@BeforeClass
	public static void startService() throws Exception {
		warehouse = new Warehouse();
		warehouse.start();
		source = new ODBCNativeConnectInfo();
		source.setName("source");
		source.setMetadataConnectivity(warehouse.connection);
		warehouse.edr.registerConnection(source);
		// Both tables are read by the tests. In orders, customer_id is 1 + g % 2, so g = 1 gives 2
		// and g = 2 gives 1, and every order points to one of the two customers; 1500 rows give
		// the row count a random-sampling task needs.
		sql("CREATE TABLE orders (id INT PRIMARY KEY, customer_id INT, amount NUMERIC(10,2))",
				"CREATE TABLE customers (id INT PRIMARY KEY, name VARCHAR(40))",
				"INSERT INTO customers VALUES (1, 'a'), (2, 'b')",
				"INSERT INTO orders SELECT g, 1 + g % 2, g FROM generate_series(1, 1500) g");
		// Records each engine run and then builds the machine as the default factory does, so the
		// runs still happen.
		DTMFactoryManager.getInstance().setDTMFactory(new TransformationMachineFactory() {
			@Override
			public TransformationMachine createInstance(Session session, Logger logger,
					TransformationMachineConfiguration config, Object inputs, Object outputs,
					TransformationMachineLicense license) {
				// A run reads as the mapping name followed by name=value for each binding, for
				// example "RowCount_orders EnableConnectionPooling=No".
				StringBuilder run = new StringBuilder(session.getMapping().getName());
				for (ParameterBinding binding : config.getExecutionContext().getParameterBindings()) {
					run.append(' ').append(binding.getName()).append('=').append(binding.getValue());
				}
				runs.add(run.toString());
				return super.createInstance(session, logger, config, inputs, outputs, license);
			}
		});
		DTMFactoryManager.getInstance().setMasterNode(true);
		manager = (ExecuteManagerImpl) ServiceFactory.getInstance().getExecuteManager();
		// Task changes are heard as "id STATUS"; aborts as "abort [ids] flag", such as "abort []
		// false" for an abort that marked no task.
		manager.addProfileStatusChangeListener(new ProfileStatusChangeListener() {
			public void update(ProfileInfo info, boolean first) {
				heard.add(info.getProfileId() + " " + info.getStatus());
			}

			public void update(List<String> ids, boolean model) {
				heard.add("abort " + ids + " " + model);
			}
		});
		// Mapping changes are heard as "mapping id STATUS", such as "Profile_orders <id> RUNNING".
		manager.addProfileMappingStatusChangeListener(new ProfileMappingStatusChangeListener() {
			public void update(ProfileMappingInfo info) {
				heard.add(info.getMappingName() + " " + info.getProfileId() + " " + info.getStatus());
			}
		});
		// The creator only counts the tasks it is given; at this first start the queue is empty,
		// which the first test checks as "called with 0".
		manager.startPersistedQueueRelatedThreads(new MonitoringStatsCreator() {
			public void createMonitoringStats(List<MonitoringStatsTaskInfo> tasks) {
				monitored.add("called with " + tasks.size());
			}
		});
	}

	@AfterClass
	public static void dropWarehouse() throws Exception {
		// The null checks let this run after a setup that failed part way; the threads stop before
		// the drop so none reads a dropped warehouse.
		if (manager != null) {
			manager.stopPersistedQueueRelatedThreads();
		}
		if (warehouse != null) {
			warehouse.drop();
		}
	}

	@Test
	public void runProfileQueuesRunsAndReportsEachStepAndSamplesFromTheRowCount() throws Exception {
		// Holds whatever test ran before, since no other test adds to monitored.
		assertEquals(Arrays.asList("called with 0"), monitored);
		assertTrue(PersistedQueueThreadManager.getInstance().pqThreadsStarted());

		ProfileTask task = task("orders_task", "Random Sampling", "orders");
		ProfileContext context = context("orders profile");
		manager.runProfile(Collections.singletonList(task), context);
		String id = id(task);
		// Right after queuing: priority 1, task order 1, no executor yet (printed as null by row)
		// and the driver dummyDIS.
		assertEquals("QUEUED orders_task 1 1 null dummyDIS", row(id));
		assertEquals(Status.QUEUED, manager.getProfileTaskStatus(ProfileUtil.getProfileTaskIdentifier(id)).getStatus());

		// Queuing it again while it is queued leaves the one row as it is.
		manager.runProfile(Collections.singletonList(task), context);
		// The second runProfile of a task that is still queued adds no row.
		assertEquals(1, count("SELECT COUNT(*) FROM IDP_PQ_PT_RUN_INFO WHERE PT_ID = '" + id + "'"));

		assertEquals(Status.SUCCESS, waitFor(id));
		// Once run, the executor column holds the node that ran it.
		assertEquals("SUCCESS orders_task 1 1 dummyDIS dummyDIS", row(id));
		assertTrue(heard.containsAll(Arrays.asList(id + " QUEUED", id + " RUNNING", id + " SUCCESS",
				"Profile_orders " + id + " RUNNING")));
		// RUNNING must be heard before SUCCESS, not merely both.
		assertTrue(heard.indexOf(id + " RUNNING") < heard.indexOf(id + " SUCCESS"));
		// The run writes a summary log named after the task, task name plus "_Summary.log", in the
		// service's log folder.
		assertTrue(new File(ProfilingLogger.getLogDirectory(), "orders_task_Summary.log").length() > 0);
		// The row count came from a row-count mapping run without connection pooling.
		assertTrue(runs.toString(), runs.contains("RowCount_orders EnableConnectionPooling=No"));
	}

	/**
	 * Tasks queued as batch profiles get priority 2 instead of the priority 1 of a plain
	 * runProfile; each has its own context.
	 */
	@Test
	public void batchProfilesAreQueuedWithPriorityTwo() throws Exception {
		ProfileTask first = task("customers_batch", "No Sampling", "customers");
		ProfileTask second = task("orders_batch", "No Sampling", "orders");
		ProfileContext context = context("batch");
		manager.runProfile(Arrays.asList(batch(first, context), batch(second, context("batch 2"))));
		assertTrue(row(id(first)).endsWith(" 2 1 null dummyDIS"));
		assertTrue(row(id(second)).endsWith(" 2 1 null dummyDIS"));
		assertEquals(Status.SUCCESS, waitFor(id(first)));
		assertEquals(Status.SUCCESS, waitFor(id(second)));
	}

	@Test
	public void tasksPickedInOnePollRunByPriorityThenEnqueueTime() throws Exception {
		// With the threads stopped nothing is claimed, so all five tasks are waiting when one poll
		// picks them up.
		manager.stopPersistedQueueRelatedThreads();
		// Filled by rank: expected.set(rank, ...) puts each task where it should run.
		List<String> expected = new ArrayList<String>(Arrays.asList(null, null, null, null, null));
		// Queued in this order; run order: the priority 1 tasks, then the priority 2 ones.
		int[][] priorityAndRank = { { 2, 3 }, { 1, 0 }, { 2, 4 }, { 1, 1 }, { 1, 2 } };
		// Tracing the table: tasks 1, 3 and 4 have priority 1 and ranks 0, 1 and 2 in the order
		// they were queued; tasks 0 and 2 have priority 2 and follow as ranks 3 and 4.
		for (int i = 0; i < priorityAndRank.length; i++) {
			ProfileTask task = task("ordered_task_" + i, "No Sampling", "customers");
			ProfileContext context = context("ordered " + i);
			ProfileCommonUtility.setContextTaskPriority(context, priorityAndRank[i][0]);
			// Enqueued straight through the DAO so the priority set on each context is kept.
			manager.getPersistentQueueDAO().enqueueProfileTasks(Collections.singletonList(task), context, "dummyDIS");
			expected.set(priorityAndRank[i][1], id(task) + " RUNNING");
		}
		// Null creator: this restart reports its queued tasks to no one.
		manager.startPersistedQueueRelatedThreads(null);
		for (String entry : expected) {
			assertEquals(Status.SUCCESS, waitFor(entry.split(" ")[0]));
		}
		// The set keeps heard's first-seen order; retaining only expected entries leaves the
		// RUNNING order to compare with the ranks.
		Set<String> ran = new LinkedHashSet<String>(heard);
		ran.retainAll(expected);
		assertEquals(expected, new ArrayList<String>(ran));
	}

	@Test
	public void scorecardTaskRunsThroughTheScorecardJob() throws Exception {
		// The scorecard needs an identity of its own, as the queue keys its context row by it.
		final Scorecard scorecard = (Scorecard) Scorecard.ICLASS.create();
		IMFRuntime.getInstance().assignUUID(scorecard);
		ProfileTask task = task("scorecard_task", "No Sampling", "customers");
		scorecard.getProfileTasks().add(task);
		final String id = id(task);
		final List<String> jobs = new ArrayList<String>();
		// This listener stays registered after the test; it only acts on this task's id, so other
		// tests are unaffected.
		manager.addProfileStatusChangeListener(new ProfileStatusChangeListener() {
			public void update(ProfileInfo info, boolean first) {
				if (info.getProfileId().equals(id) && info.getStatus() == Status.RUNNING) {
					// Records which kind of job the pool holds for the task while it runs.
					jobs.add(ProfileThreadPoolExecutor.getprofileThreadPoolExecutor()
							.getProfileRunnable(ProfileUtil.getProfileTaskIdentifier(id)).getClass().getSimpleName());
				}
			}

			public void update(List<String> ids, boolean model) {
			}
		});
		ProfileContext context = context("scorecard");
		manager.runScorecard(context, scorecard);
		// The context row is stored with parent type Scorecard and the profile id as parent id.
		assertEquals(1, count("SELECT COUNT(*) FROM IDP_PQ_PT_CONTEXT WHERE PARENT_TYPE = 'Scorecard' AND PARENT_ID = '"
				+ context.getProfileIdentifier().getProfileID() + "'"));
		Status status = waitFor(id);
		assertEquals(Collections.singleton("ScorecardExecutionJob"), new java.util.HashSet<String>(jobs));
		assertHeard("Profile_customers " + id + " RUNNING");
		// The run leaves no results in the warehouse, so the scores cannot be computed at its end.
		assertEquals(Status.FAILURE, status);
		// The job saves its error message after it has told the listeners of the failure.
		String error = manager.getProfileTaskStatus(ProfileUtil.getProfileTaskIdentifier(id)).getErrorMessage();
		// Polls for up to 100 × 50 ms = 5 s, as the message is saved after the listeners were
		// told.
		for (int i = 0; i < 100 && error == null; i++) {
			Thread.sleep(50);
			error = manager.getProfileTaskStatus(ProfileUtil.getProfileTaskIdentifier(id)).getErrorMessage();
		}
		assertTrue(error, error.contains(IdpMsg.PROFILE_RUN_UNSUCCESSFUL.getMsgCode()));
	}

	@Test
	public void virtualTaskRunsTheRecordsStoredForIt() throws Exception {
		// A virtual task whose two records are stored in the queue beside it rather than read
		// again from the sources.
		VirtualProfileTask task = (VirtualProfileTask) ObjectUtils.createObject(VirtualProfileTask.ICLASS);
		ObjectUtils.assignObjectId(task);
		task.setName("virtual_task");
		ProfileableRecord orders = record("orders");
		ProfileableRecord customers = record("customers");
		task.getProfileableRecords().addAll(Arrays.asList(orders, customers));
		ProfileContext context = context("virtual");
		String id = id(task);
		manager.persistProfileableRecords(task, Arrays.asList(orders, customers), context);
		// One serialized row per record, so 2 here.
		assertEquals(2, count("SELECT COUNT(*) FROM IDP_PQ_SERIALIZED_PR WHERE PT_ID = '" + id + "'"));
		manager.runProfile(Collections.<ProfileTask>singletonList(task), context);
		assertEquals(Status.SUCCESS, waitFor(id));
		assertHeard("Profile_orders " + id + " RUNNING");
		assertHeard("Profile_customers " + id + " RUNNING");

		ProfileTaskIdentifier taskId = ProfileUtil.getProfileTaskIdentifier(id);
		// Deleting the stored records of the task reports true and leaves no rows.
		assertTrue(manager.deleteProfilableRecords(taskId, true));
		assertEquals(0, count("SELECT COUNT(*) FROM IDP_PQ_SERIALIZED_PR WHERE PT_ID = '" + id + "'"));
	}

	@Test
	public void fkValidationBuildsBothRecordsFromTheTables() throws Exception {
		// The manager builds the task itself, from the parent table and columns and the child
		// table and columns, and returns its identifier.
		ProfileTaskIdentifier taskId = manager.executeFKValidation(table("customers"), Arrays.asList("id"),
				table("orders"), Arrays.asList("customer_id"));
		String id = taskId.getProfileTaskID();
		// The built task is named FKValidationTask; the executor column is left unchecked.
		assertTrue(row(id).startsWith("QUEUED FKValidationTask 1 1 "));
		assertEquals(Status.SUCCESS, waitFor(id));
		assertHeard("Profile_customers " + id + " RUNNING");
		assertHeard("Profile_orders " + id + " RUNNING");
	}

	@Test
	public void statusAbortAndDeleteOfAProfile() throws Exception {
		ProfileTask first = task("first_task", "No Sampling", "customers");
		ProfileTask second = task("second_task", "No Sampling", "customers");
		ProfileContext context = context("two tasks");
		ProfileIdentifier profile = context.getProfileIdentifier();
		// Both tasks share one profile identifier, so the profile status gathers two task
		// statuses.
		manager.runProfile(Arrays.asList(first, second), context);
		ProfileStatus status = manager.getProfileStatus(profile);
		// The profile counts as running as soon as its tasks are queued.
		assertEquals(Status.RUNNING, status.getStatus());
		assertEquals(2, status.getProfileTaskStatus().size());

		// A queued task that no container has claimed ends at once.
		manager.abortProfile(profile, Arrays.asList(ProfileUtil.getProfileTaskIdentifier(id(first))));
		assertEquals("TERMINATED first_task 1 1 null dummyDIS", row(id(first)));
		assertHeard("abort [" + id(first) + "] true");
		assertEquals(Status.SUCCESS, waitFor(id(second)));
		// The profile ends COMPLETED although one of its tasks was terminated.
		assertEquals(Status.COMPLETED, manager.getProfileStatus(profile).getStatus());

		// An empty task list with the flag set removes every run-info row of the profile.
		manager.deleteProfiles(profile, Collections.<ProfileTaskIdentifier>emptyList(), true);
		assertEquals(0, count("SELECT COUNT(*) FROM IDP_PQ_PT_RUN_INFO WHERE PARENT_ID = '" + profile.getProfileID() + "'"));
		assertEquals(Status.NOT_RUNNING, manager.getProfileStatus(profile).getStatus());
	}

	@Test
	public void abortOfARunningProfileStopsItsJob() throws Exception {
		ProfileTask task = task("locked_task", "No Sampling", "customers");
		ProfileContext context = context("locked");
		// An open transaction holding an ACCESS EXCLUSIVE lock keeps any read of customers
		// waiting, so the job stays RUNNING long enough to be aborted.
		Connection lock = warehouse.connect();
		try {
			lock.setAutoCommit(false);
			lock.createStatement().execute("LOCK TABLE customers IN ACCESS EXCLUSIVE MODE");
			manager.runProfile(Collections.singletonList(task), context);
			String id = id(task);
			long deadline = System.currentTimeMillis() + 30000;
			// Waits up to 30 s for the mapping to be reported running, so the abort hits a job
			// that is running.
			while (!heard.contains("Profile_customers " + id + " RUNNING") && System.currentTimeMillis() < deadline) {
				Thread.sleep(200);
			}
			assertEquals(Status.RUNNING, manager.getProfileTaskStatus(ProfileUtil.getProfileTaskIdentifier(id)).getStatus());
			manager.abortProfile(context.getProfileIdentifier());
			// An abort of a claimed task first marks its row CANCELLING; the job then ends
			// TERMINATED.
			assertTrue(row(id).startsWith("CANCELLING "));
			assertEquals(Status.TERMINATED, waitFor(id));
			assertHeard(id + " TERMINATED");
			assertFalse(heard.contains(id + " SUCCESS"));
		} finally {
			// The rollback releases the lock even when an assertion fails, so later tests can read
			// customers.
			lock.rollback();
			lock.close();
		}
	}

	@Test
	public void stopWhileTheJobPreparesItsWorkflowEndsTheJobTerminated() throws Exception {
		// The stop arrives as the job logs that its hints are built, then as it logs the start of
		// its workflow: the job runs no mapping and ends, and the pool runs the next job.
		for (String moment : Arrays.asList("IDP_TIME_BUILD_MAPPING_HINTS", "IDP_TIME_START")) {
			// For example IDP_TIME_START gives the task name "idp_time_start_task".
			String name = moment.toLowerCase() + "_task";
			final ProfileTask task = task(name, "No Sampling", "customers");
			final String message = moment;
			final ProfileTaskIdentifier taskId = ProfileUtil.getProfileTaskIdentifier(id(task));
			// Stops the task's runnable from the job's own logging, at the moment the chosen
			// message is logged.
			Handler stopper = new Handler() {
				public void publish(LogRecord record) {
					if (record.getMessage().startsWith(message)) {
						ProfileThreadPoolExecutor.getprofileThreadPoolExecutor().getProfileRunnable(taskId).stop();
					}
				}

				public void flush() {
				}

				public void close() {
				}
			};
			Logger jobLog = Logger.getLogger(ProfileExecutionJob.class.getName());
			// Added to the job class's logger and removed in finally, so no later run is stopped
			// by it.
			jobLog.addHandler(stopper);
			try {
				manager.runProfile(Collections.singletonList(task), context(name));
				assertEquals(Status.TERMINATED, waitFor(taskId.getProfileTaskID()));
			} finally {
				jobLog.removeHandler(stopper);
			}
			// A task queued after the stopped one must still succeed, showing the pool took the
			// next job.
			ProfileTask next = task(name + "_next", "No Sampling", "customers");
			manager.runProfile(Collections.singletonList(next), context(name + " next"));
			assertEquals(Status.SUCCESS, waitFor(id(next)));
			// The stopped job never reported a mapping as running.
			assertFalse(heard.contains("Profile_customers " + taskId.getProfileTaskID() + " RUNNING"));
		}
	}

	@Test
	public void aFactoryInjectedAfterAFactoryOfItsOwnIsNotShutDownWhenHandedBack() {
		DTMFactoryManager dtm = DTMFactoryManager.getInstance();
		// Kept so it can be put back at the end, as later tests rely on it recording runs.
		TransformationMachineFactory injected = dtm.getDTMFactory();
		TransformationMachineFactory shared = TransformationMachines.createFactory();
		dtm.setDTMFactory(null);
		// Hands back whatever factory the manager holds once none is injected.
		dtm.shutdownDTMFactory(dtm.getDTMFactory());
		dtm.setDTMFactory(shared);
		dtm.shutdownDTMFactory(shared);
		dtm.setDTMFactory(injected);
		// Passes only if the shutdown calls left the shared factory usable.
		shared.createInstance(null, null, null);
	}

	@Test
	public void errorPaths() throws Exception {
		try {
			// A table that does not exist fails the build of the record, with the underlying error
			// kept as the cause.
			manager.executeFKValidation(table("no_such_table"), Arrays.asList("id"), table("orders"),
					Arrays.asList("customer_id"));
			fail("a table that does not exist");
		} catch (RuntimeException expected) {
			assertTrue(String.valueOf(expected), expected.getCause() != null);
		}
		try {
			manager.runProfile(Collections.<ProfileTask>emptyList(), context("empty"));
			fail("an empty task list");
		} catch (com.valmeto.core.exception.IllegalArgumentException expected) {
		}
		// An abort of an unknown task marks nothing.
		int before = heard.size();
		manager.abortProfileTask(ProfileUtil.getProfileTaskIdentifier("no-such-task"));
		assertEquals("abort [] false", heard.get(before));
		assertEquals(Status.NOT_RUNNING, manager.getProfileTaskStatus(ProfileUtil.getProfileTaskIdentifier("no-such-task")).getStatus());
		// A task the pool already runs or queues is refused.
		ProfileTask task = task("refused_task", "No Sampling", "customers");
		ProfileContext context = context("refused");
		// The same lock as in the abort test keeps the task running while it is submitted again.
		Connection lock = warehouse.connect();
		try {
			lock.setAutoCommit(false);
			lock.createStatement().execute("LOCK TABLE customers IN ACCESS EXCLUSIVE MODE");
			manager.runProfile(Collections.singletonList(task), context);
			String id = id(task);
			long deadline = System.currentTimeMillis() + 30000;
			while (!heard.contains(id + " RUNNING") && System.currentTimeMillis() < deadline) {
				Thread.sleep(200);
			}
			try {
				// Submitted straight to the pool, which refuses a task it already runs.
				ProfileThreadPoolExecutor.getprofileThreadPoolExecutor().execute(task, context);
				fail("a running task");
			} catch (com.valmeto.profiling.services.api.InvalidOperationException expected) {
			}
			manager.abortProfileTask(ProfileUtil.getProfileTaskIdentifier(id));
			assertEquals(Status.TERMINATED, waitFor(id));
		} finally {
			lock.rollback();
			lock.close();
		}
	}

	@Test
	public void restartCleansUpWhatAStoppedContainerLeftAndReportsItsQueuedTasks() throws Exception {
		// The threads must be stopped so that the next start runs the cleanup of leftover rows.
		manager.stopPersistedQueueRelatedThreads();
		assertFalse(PersistedQueueThreadManager.getInstance().pqThreadsStarted());
		// Rows as a container that stopped while running them leaves them.
		ProfileTask task = task("zombie_task", "No Sampling", "customers");
		String id = id(task);
		// The serialized task lets the restart read the zombie task back and run it.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new IMFBinaryOutputStream(bytes).writeObject(task);
		Connection c = warehouse.connect();
		try {
			// A context row for the parent id 'crashed', which the three run-info rows point to.
			c.createStatement().execute("INSERT INTO IDP_PQ_PT_CONTEXT VALUES ('crashed', 'Profile', 'crashed', NULL, 1, 0, 0)");
			PreparedStatement pt = c.prepareStatement("INSERT INTO IDP_PQ_SERIALIZED_PT VALUES (?, ?)");
			pt.setString(1, id);
			pt.setBytes(2, bytes.toByteArray());
			pt.execute();
			String insert = "INSERT INTO IDP_PQ_PT_RUN_INFO (PT_ID, PT_NAME, PARENT_ID, PRIORITY, TASK_ORDER, EXECUTOR_DIS,"
					+ " DRIVER_DIS, STATUS, RETRY_COUNT, RETRIES_DONE, PT_ENQUE_TIME) VALUES (?, ?, 'crashed', 1, 1,"
					+ " 'dummyDIS', 'dummyDIS', ?, 0, ?, CURRENT_TIMESTAMP)";
			// Three leftovers: a running task with no retries done, a running task with
			// RETRIES_DONE 1 against RETRY_COUNT 0, and a task being cancelled.
			for (String[] values : new String[][] { { id, "zombie_task", "RUNNING", "0" },
					{ "last_try", "last_try", "RUNNING", "1" }, { "cancelling", "cancelling", "CANCELLING", "0" } }) {
				PreparedStatement run = c.prepareStatement(insert);
				run.setString(1, values[0]);
				run.setString(2, values[1]);
				run.setString(3, values[2]);
				run.setInt(4, Integer.parseInt(values[3]));
				run.execute();
			}
		} finally {
			c.close();
		}
		final List<String> queued = new ArrayList<String>();
		manager.startPersistedQueueRelatedThreads(new MonitoringStatsCreator() {
			public void createMonitoringStats(List<MonitoringStatsTaskInfo> tasks) {
				for (MonitoringStatsTaskInfo info : tasks) {
					queued.add(info.getProfileTaskID() + " " + info.getProfileName() + " " + info.getParentID());
				}
			}
		});
		assertTrue(PersistedQueueThreadManager.getInstance().pqThreadsStarted());
		// Only the task that is queued again is reported, with its id, name and parent id.
		assertEquals(Arrays.asList(id + " zombie_task crashed"), queued);
		// Its retries are used up (1 done against 0 allowed), so it ends FAILURE rather than
		// running again.
		assertEquals("FAILURE last_try 1 1 dummyDIS dummyDIS", row("last_try"));
		assertEquals("TERMINATED cancelling 1 1 dummyDIS dummyDIS", row("cancelling"));
		// The task that was running is queued again and runs to its end.
		assertEquals(Status.SUCCESS, waitFor(id));
	}

	private static void assertHeard(String entry) {
		assertTrue(entry + " in " + heard, heard.contains(entry));
	}

	/**
	 * Each call makes a new task with a new object id, reading one record of the given table; the
	 * sampling type is passed as its text, such as "No Sampling".
	 */
	private static ProfileTask task(String name, String sampling, String table) throws Exception {
		ProfileTask task = (ProfileTask) ObjectUtils.createObject(ProfileTask.ICLASS);
		ObjectUtils.assignObjectId(task);
		task.setName(name);
		task.getProfileableRecords().add(record(table));
		SamplingPolicy policy = (SamplingPolicy) SamplingPolicy.ICLASS.create();
		policy.setSamplingType(sampling);
		task.setSamplingPolicy(policy);
		return task;
	}

	private static ProfileableRecord record(String table) throws Exception {
		return ProfileableRecordCreationUtil.constructProfileableRecord(source, "public", table);
	}

	private static SourceInfo table(String name) {
		SourceInfo table = SourceInfo.ICLASS.create();
		table.setConnectInfo(source);
		table.setSchemaName("public");
		table.setTableName(name);
		return table;
	}

	/**
	 * The profile id is the identity assigned to the context itself, so each call gives a new
	 * profile.
	 */
	private static ProfileContext context(String name) {
		ProfileContext context = ProfileContext.ICLASS.create();
		context.setProfileName(name);
		context.setProfileIdentifier(ProfileUtil.getProfileIdentifier(
				IMFRuntime.getInstance().identityToString(IMFRuntime.getInstance().assignUUID(context))));
		return context;
	}

	private static BatchProfile batch(ProfileTask task, ProfileContext context) {
		BatchProfile batch = BatchProfile.ICLASS.create();
		batch.setProfileTask(task);
		batch.setProfileConext(context);
		return batch;
	}

	/**
	 * The identity string of the task, which the queue tables use as PT_ID.
	 */
	private static String id(ProfileTask task) {
		return IMFRuntime.getInstance().identityToString(IMFRuntime.getInstance().getIObjectInfo(task).getIdentity());
	}

	/**
	 * Polls every 250 ms for up to 60 s; after the deadline it returns the last status, final or
	 * not, so a timeout fails in the caller's assert.
	 */
	private static Status waitFor(String id) throws Exception {
		ProfileTaskIdentifier taskId = ProfileUtil.getProfileTaskIdentifier(id);
		long deadline = System.currentTimeMillis() + 60000;
		Status status = manager.getProfileTaskStatus(taskId).getStatus();
		while (status != Status.SUCCESS && status != Status.FAILURE && status != Status.TERMINATED
				&& System.currentTimeMillis() < deadline) {
			Thread.sleep(250);
			status = manager.getProfileTaskStatus(taskId).getStatus();
		}
		// The job saves its status before it tells the listeners.
		while (!heard.contains(id + " " + status) && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		return status;
	}

	/** STATUS PT_NAME PRIORITY TASK_ORDER EXECUTOR_DIS DRIVER_DIS of the task's run-info row. */
	private static String row(String id) throws Exception {
		Connection c = warehouse.connect();
		try {
			ResultSet rs = c.createStatement().executeQuery("SELECT STATUS, PT_NAME, PRIORITY, TASK_ORDER, EXECUTOR_DIS,"
					+ " DRIVER_DIS FROM IDP_PQ_PT_RUN_INFO WHERE PT_ID = '" + id + "'");
			// Fails at once if the task has no run-info row.
			assertTrue(rs.next());
			// A null executor prints as "null" here, which is why queued rows read "... null
			// dummyDIS".
			return rs.getString(1) + " " + rs.getString(2) + " " + rs.getInt(3) + " " + rs.getInt(4) + " "
					+ rs.getString(5) + " " + rs.getString(6);
		} finally {
			c.close();
		}
	}

	/**
	 * Returns the first column of the first row; every caller passes a COUNT(*) query, which
	 * always gives one row.
	 */
	private static int count(String query) throws Exception {
		Connection c = warehouse.connect();
		try {
			ResultSet rs = c.createStatement().executeQuery(query);
			rs.next();
			return rs.getInt(1);
		} finally {
			c.close();
		}
	}

	/**
	 * Runs the statements in the given order on one statement, so a later insert can rely on the
	 * tables created before it.
	 */
	private static void sql(String... statements) throws Exception {
		Connection c = warehouse.connect();
		try {
			Statement statement = c.createStatement();
			for (String s : statements) {
				statement.execute(s);
			}
		} finally {
			c.close();
		}
	}
}
