/*
 * Drives ScorecardResultManagerImpl end to end on a fresh warehouse. It inserts the rows a profile
 * run leaves, builds scorecards in memory, and checks the resulting scores, weighted averages,
 * valid values, trends, threshold mails, migrations and purge requests. start() seeds two runs for
 * the shared Customers scorecard: ScorecardExecutionJob scores the first and
 * computeAndPersistScores the second, and the read tests depend on those numbers. The other tests
 * each build their own scorecard with their own version, run and field keys, so their rows stay
 * apart. A score is the share of a column's rows whose value is in the valid list, and mails are
 * found as new files in MAIL.
 */
package com.valmeto.profiling.services.apiimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valmeto.imf.icore.primitives.IString;
import com.valmeto.imf.semanticframework.metadata.utils.ObjectUtils;
import com.valmeto.metadata.common.task.notification.email.EmailBody;
import com.valmeto.metadata.common.task.notification.email.EmailContactDetails;
import com.valmeto.metadata.profile.AlertConfig;
import com.valmeto.metadata.profile.EmailConfig;
import com.valmeto.metadata.profile.FunctionType;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.VerbosePolicy;
import com.valmeto.metadata.relational.connectinfo.ODBCNativeConnectInfo;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.services.apiimpl.purge.impl.PurgeResultSchedulerTaskImpl;
import com.valmeto.profiling.services.apiimpl.purge.impl.ScorecardPurgeRequestImpl;
import com.valmeto.profiling.services.apiimpl.scheduler.SchedulerFacadeFactoryEnum;
import com.valmeto.profiling.services.api.ScorePersistException;
import com.valmeto.profiling.services.model.HistoricalValidValues;
import com.valmeto.profiling.services.model.ProfileStatus;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.ResultsSummaryDetailFilter;
import com.valmeto.profiling.services.model.Status;
import com.valmeto.profiling.services.model.persist.result.ChronoScore;
import com.valmeto.profiling.services.model.persist.result.ScoreGroupResult;
import com.valmeto.profiling.services.model.persist.result.ScoreSummaryResult;
import com.valmeto.profiling.services.model.persist.result.ScorecardIdentifier;
import com.valmeto.profiling.services.model.persist.result.ScorecardSummaryResult;
import com.valmeto.profiling.services.model.persist.scorecard.NotificationConfig;
import com.valmeto.profiling.services.model.persist.scorecard.RangeValue;
import com.valmeto.profiling.services.model.persist.scorecard.Score;
import com.valmeto.profiling.services.model.persist.scorecard.ScoreGroup;
import com.valmeto.profiling.services.model.persist.scorecard.Scorecard;
import com.valmeto.profiling.services.model.persist.scorecard.Threshold;
import com.valmeto.profiling.services.util.ProfileUtil;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scorecard jobs through the service factory on a fresh warehouse. The tests insert the rows a
 * profile run leaves (runs, column and function views, distinct-count summaries and value
 * frequencies); the scores, weighted averages and valid values are the service's.
 */
public class ScorecardResultManagerTest {
	private static final Timestamp JAN = Timestamp.valueOf("2024-01-01 10:00:00");
	private static final Timestamp FEB = Timestamp.valueOf("2024-02-01 10:00:00");
	private static final Timestamp MAR = Timestamp.valueOf("2024-03-01 10:00:00");
	/**
	 * start() points ds.email.folder here, so each mail sent appears as a new file in this folder.
	 */
	private static final File MAIL = new File("target/scorecard-mail");

	private static Warehouse warehouse;
	private static ScorecardResultManagerImpl manager;
	private static ProfileableRecord record;
	/** Customers: ValidState (weight 2: CA, NY) and ValidCity (weight 1: Paris, null) in Location. */
	private static Scorecard customers;
	private static ScorecardIdentifier customersId;
	/**
	 * The status left on the callback after ScorecardExecutionJob.updateStatus runs in start().
	 */
	private static Status jobStatus;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("ds.email.folder", MAIL.getPath());
		warehouse = new Warehouse();
		Connection c = warehouse.connect();
		// The source table stays empty. Scores come only from the inserted value frequencies, and
		// the table exists so that a record with fields id, state and city can be read.
		c.createStatement().execute("CREATE TABLE customers (id INTEGER, state VARCHAR(2), city VARCHAR(20))");
		c.close();
		ODBCNativeConnectInfo source = new ODBCNativeConnectInfo();
		source.setName("source");
		source.setMetadataConnectivity(warehouse.connection);
		warehouse.edr.registerConnection(source);
		ServiceFactoryImpl factory = warehouse.start();
		manager = (ScorecardResultManagerImpl) factory.getScorecardResultManager();
		record = ProfileableRecordCreationUtil.constructProfileableRecord(source, "public", "customers");
		// Record key 5 is the key every frequencies() and field-run row refers to, and its
		// DBD_NAME is the record's data-source identity.
		insert("INSERT INTO IDP_RECORD_VIEW (RECORD_KEY, RECORD_NAME, DBD_NAME, FILTER_USED) VALUES (5, 'customers', ?, 0)",
				ProfileCommonUtility.getDatasourceIdentity(record));

		customers = scorecard("Customers");
		ScoreGroup location = group(customers, "Location", false);
		score(location, "ValidState", "state", 2, false, "CA", "NY");
		score(location, "ValidCity", "city", 1, false, "Paris", null);
		customersId = ProfileUtil.getScorecardIdentifier(ObjectUtils.getIdentity(customers));
		run(customers, 1, 1, JAN);
		// Run 1 of ValidState: CA 6 and NY 2 are valid and TX 2 is invalid, giving 80%. ValidCity:
		// Paris 4 and null 2 are valid and Rome 4 is invalid, giving 60%. The weighted average is
		// (80*2 + 60*1) / 3 = 73.33.
		frequencies(1, 1, 11, "state", "CA", 6, "NY", 2, "TX", 2);
		frequencies(1, 1, 12, "city", "Paris", 4, null, 2, "Rome", 4);
		// run 1 as the end of a scorecard run computes it, run 2 through the manager
		final ProfileStatus status = ProfileStatus.ICLASS.create();
		status.setStatus(Status.RESULT_SUCCESS);
		// The proxy's updateStatus stores the status it is given, getProfileStatus returns the
		// shared status, and every other method returns null. The status starts at RESULT_SUCCESS,
		// so any change shows what the job reported.
		ProfileStatusCallback callback = (ProfileStatusCallback) Proxy.newProxyInstance(
				ScorecardResultManagerTest.class.getClassLoader(), new Class<?>[] { ProfileStatusCallback.class },
				(proxy, method, args) -> {
					if (method.getName().equals("updateStatus")) {
						status.setStatus((Status) args[0]);
					}
					return method.getName().equals("getProfileStatus") ? status : null;
				});
		// Run 2 is inserted only after this call, so the job scores run 1.
		new ScorecardExecutionJob("run", "parent", customers, callback).updateStatus();
		jobStatus = status.getStatus();
		run(customers, 1, 2, FEB);
		// Run 2 of ValidState: 5 of 10 rows are valid, giving 50%. ValidCity has 9 of 10, giving
		// 90%. The weighted average is (50*2 + 90) / 3 = 63.33.
		frequencies(1, 2, 11, "state", "CA", 3, "NY", 2, "TX", 5);
		frequencies(1, 2, 12, "city", "Paris", 9, "Rome", 1);
		manager.computeAndPersistScores(customers);
	}

	@AfterClass
	public static void drop() throws Exception {
		warehouse.drop();
	}

	@Test
	public void computeKeepsScoresWeightedAveragesAndValidValues() throws Exception {
		// The job changed the status from RESULT_SUCCESS to SUCCESS through the callback.
		assertEquals(Status.SUCCESS, jobStatus);
		// run, score: value, total, invalid, percentage, weight, group, its weighted average
		assertEquals(Arrays.asList(
				"1 ValidCity 0.6 10 4 60 1 Location 73.33",
				"1 ValidState 0.8 10 2 80 2 Location 73.33",
				"2 ValidCity 0.9 10 1 90 1 Location 63.33",
				"2 ValidState 0.5 10 5 50 2 Location 63.33"),
				rows("SELECT S.PROFILE_RUN_KEY, S.SCORE_NAME, S.SCORE_VALUE, S.TOTAL_ROWS, S.INVALID_ROWS, S.VALID_PERCENTAGE,"
						+ " S.WEIGHT, W.NAME, ROUND(CAST(W.WEIGHTED_AVERAGE AS NUMERIC), 2) FROM IDP_SCORE_SMRY_RES S"
						+ " JOIN IDP_WEIGHTED_AVG W ON W.WEIGHTED_AVG_ID = S.WEIGHTED_AVG_ID AND W.PROFILE_RUN_KEY = S.PROFILE_RUN_KEY"
						+ " WHERE S.SCORECARD_IDENTIFIER = ? ORDER BY 1, 2", customersId.getScorecardId()));
		// each save reserves fresh keys
		assertEquals(Arrays.asList("4 2"), rows("SELECT COUNT(DISTINCT S.SCORE_SMRY_RES_ID), COUNT(DISTINCT S.WEIGHTED_AVG_ID)"
				+ " FROM IDP_SCORE_SMRY_RES S WHERE S.SCORECARD_IDENTIFIER = ?", customersId.getScorecardId()));
		// ValidCity's valid list includes null, which is stored as a second value after Paris.
		assertEquals(Arrays.asList("1 Paris", "2 null"),
				rows("SELECT V.VALID_VALUE_SEQ, V.VALID_VALUE FROM IDP_VALID_VALUES V JOIN IDP_SCORE_SMRY_RES S"
						+ " ON S.SCORE_SMRY_RES_ID = V.SCORE_SMRY_RES_ID WHERE S.SCORE_NAME = 'ValidCity' AND S.PROFILE_RUN_KEY = 2 ORDER BY 1"));
	}

	@Test
	public void readsLatestScoresTrendsAndValidValues() throws Exception {
		ScorecardSummaryResult latest = manager.fetchLatestScoreSummaryResults(customersId);
		assertEquals(customersId.getScorecardId(), latest.getScorecardIdentifier().getScorecardId());
		// Latest means run 2: Location is 63.33, and each score carries the creation time of its
		// run.
		assertEquals("{Location=63.33 [ValidCity 90.0 10 1 1 2024-02-01 10:00:00.0, ValidState 50.0 10 5 2 2024-02-01 10:00:00.0]}",
				summary(latest, false));
		// The trend pairs each value from run 2 with run 1's: 90/60, 50/80 and 63.33/73.33.
		assertEquals("{Location=63.33/73.33 [ValidCity 90.0/60.0 10 1 1, ValidState 50.0/80.0 10 5 2]}",
				summary(manager.fetchScoreTrendSummaryResults(customersId), true));

		// Without a limit, both runs of ValidState come back. The list is sorted here because its
		// order is not what this line checks.
		assertEquals("[2024-01-01 10:00:00.0=80.0, 2024-02-01 10:00:00.0=50.0]",
				chrono(manager.fetchTrendSummaryResult(customersId, "ValidState").getChronoScoreList(), true));
		// A limit of 1 keeps only the latest run.
		assertEquals("[2024-02-01 10:00:00.0=50.0]",
				chrono(manager.fetchTrendSummaryResult(customersId, "ValidState", 1).getChronoScoreList(), false));
		// The list is left unsorted here, and the group trend lists the newest run first; the
		// limit of 5 is more than the two runs there are.
		assertEquals("[2024-02-01 10:00:00.0=63.33, 2024-01-01 10:00:00.0=73.33]",
				chrono(manager.fetchGroupTrendSummaryResult(customersId, "Location", 5).getChronoScoreList(), false));
		// A limit of -1 also returns both runs, which are compared after sorting.
		assertEquals("[2024-01-01 10:00:00.0=73.33, 2024-02-01 10:00:00.0=63.33]",
				chrono(manager.fetchGroupTrendSummaryResult(customersId, "Location", -1).getChronoScoreList(), true));

		// JAN matches run 1, whose valid city values are Paris and null; the null shows up as
		// hasNull, not as a list entry. MAR matches no run of this scorecard, and the second entry
		// is empty.
		List<HistoricalValidValues> validValues = manager.fetchValidValues(customersId.getScorecardId(), "ValidCity",
				Arrays.<Date>asList(JAN, MAR));
		assertEquals(2, validValues.size());
		assertEquals(JAN, validValues.get(0).getTimeCreated());
		assertEquals(Arrays.asList("Paris"), validValues.get(0).getValidValueList());
		assertTrue(validValues.get(0).isHasNull());
		assertEquals(Arrays.asList(), validValues.get(1).getValidValueList());
		assertFalse(validValues.get(1).isHasNull());

		// Function 111 is state's distinct-count function (field 11 + 100) in run 2. A limit of 0
		// still returns its three values: CA, NY and TX.
		ResultsSummaryDetailFilter filter = manager.getResultsSummaryDetailFilter(1, 2, 111, "state", record);
		assertEquals(VerbosePolicy.ALL_ROWS, filter.getVerbosePolicy());
		assertEquals(FunctionType.DVC, filter.getFunctionType());
		assertEquals(111, filter.getProfileResultsIdentifier().getProfileFunctionKey());
		assertEquals("state", filter.getFilterValue().getFilterRows().get(0).getColValues().get(0).getName());
		assertEquals(3, manager.getProfileResultManagerDAO().getResultsSummaryDetail(filter, 0).size());
	}

	@Test
	public void mailsThresholdCrossingsAgainstThePreviousScores() throws Exception {
		// Quality: MState and MCity, weight 1 each; ranges 0-59, 60-79, 80-100
		Scorecard scorecard = scorecard("Quality card");
		ScoreGroup quality = group(scorecard, "Quality", true);
		score(quality, "MState", "state", 1, true, "CA", "NY");
		score(quality, "MCity", "city", 1, true, "Paris");
		// Run 3 of MState: CA 5 is valid and TX 5 is not, giving 50 (0-59, Unacceptable). MCity
		// has 9 of 10 valid, giving 90 (80-100, Good). The group is (50 + 90) / 2 = 70.
		run(scorecard, 2, 3, JAN);
		frequencies(2, 3, 21, "state", "CA", 5, "TX", 5);
		frequencies(2, 3, 22, "city", "Paris", 9, "Rome", 1);
		manager.computeAndPersistScores(scorecard);
		List<File> before = mails();
		// Run 4 puts both metrics at 70 (60-79). MState rises a band and MCity falls one, while
		// the group stays at 70.
		run(scorecard, 2, 4, FEB);
		frequencies(2, 4, 21, "state", "CA", 7, "TX", 3);
		frequencies(2, 4, 22, "city", "Paris", 7, "Rome", 3);
		manager.computeAndPersistScores(scorecard);
		// Exactly one mail has appeared since run 3 was scored: the one for run 4.
		String mail = onlyMailSince(before);
		assertTrue(mail, mail.contains("To: steward@example.com"));
		assertTrue(mail, mail.contains("Subject: Scores of Quality card"));
		// the group stayed at 70: only its metrics' crossings are mailed
		assertTrue(mail, mail.endsWith("Alerts:\nMCity: 90.00 (Good) -> 70.00 (Acceptable)\n"
				+ "MState: 50.00 (Unacceptable) -> 70.00 (Acceptable)\n"));

		// no score moved: no mail
		run(scorecard, 2, 5, MAR);
		frequencies(2, 5, 21, "state", "CA", 7, "TX", 3);
		frequencies(2, 5, 22, "city", "Paris", 7, "Rome", 3);
		manager.computeAndPersistScores(scorecard);
		// Run 5 repeats run 4's scores of 70 and 70, so only run 4's file has been added.
		assertEquals(before.size() + 1, mails().size());
	}

	@Test
	public void mailsAMetricOfTwoRunsBehindAMetricOfOneRun() throws Exception {
		Scorecard scorecard = scorecard("Grown card");
		// Notification is off for Checks. Its average moves from 90 after run 16 to (50 + 90) / 2
		// = 70 after run 17, crossing from Good to Acceptable, yet it is not in the mail.
		ScoreGroup checks = group(scorecard, "Checks", false);
		score(checks, "NState", "state", 1, true, "CA");
		// Run 16 of NState: 9 of 10 rows are valid, giving 90.
		run(scorecard, 6, 16, JAN);
		frequencies(6, 16, 61, "state", "CA", 9, "TX", 1);
		manager.computeAndPersistScores(scorecard);
		List<File> before = mails();
		// ACity is scored from the second run on; its one row sorts before NState's two
		score(checks, "ACity", "city", 1, true, "Paris");
		// Run 17 gives NState 50 and ACity 90. ACity has no earlier score and is mailed as rising
		// from 0.00.
		run(scorecard, 6, 17, FEB);
		frequencies(6, 17, 61, "state", "CA", 5, "TX", 5);
		frequencies(6, 17, 62, "city", "Paris", 9, "Rome", 1);
		manager.computeAndPersistScores(scorecard);
		String mail = onlyMailSince(before);
		assertTrue(mail, mail.endsWith("Alerts:\nACity: 0.00 (Unacceptable) -> 90.00 (Good)\n"
				+ "NState: 90.00 (Good) -> 50.00 (Unacceptable)\n"));
	}

	@Test
	public void mailsADropFromTheTopEdgeButNotADropOntoIt() throws Exception {
		Scorecard scorecard = scorecard("Edge card");
		// The top band is 80-100, and run 9 scores 90.
		score(group(scorecard, "Edge", false), "ECity", "city", 1, true, "Paris");
		run(scorecard, 5, 9, JAN);
		frequencies(5, 9, 51, "city", "Paris", 9, "Rome", 1);
		manager.computeAndPersistScores(scorecard);
		List<File> before = mails();
		// 90 -> 80 stays in the top band
		run(scorecard, 5, 10, FEB);
		frequencies(5, 10, 51, "city", "Paris", 8, "Rome", 2);
		manager.computeAndPersistScores(scorecard);
		// 80 still lies within 80-100, so no band was crossed and no mail was sent.
		assertEquals(before.size(), mails().size());
		// 80 -> 70 leaves it
		run(scorecard, 5, 11, MAR);
		frequencies(5, 11, 51, "city", "Paris", 7, "Rome", 3);
		manager.computeAndPersistScores(scorecard);
		String mail = onlyMailSince(before);
		assertTrue(mail, mail.endsWith("Alerts:\nECity: 80.00 (Good) -> 70.00 (Acceptable)\n"));
	}

	@Test
	public void scoresOnlyTheDistinctCountResultOfAColumn() throws Exception {
		Scorecard scorecard = scorecard("Two functions");
		// TCity: Paris has 9 of the 10 rows.
		score(group(scorecard, "G2", false), "TCity", "city", 1, false, "Paris");
		run(scorecard, 7, 18, JAN);
		frequencies(7, 18, 71, "city", "Paris", 9, "Rome", 1);
		// an aggregate function on the same column in the same run
		insert("INSERT INTO IDP_FUNCTION_VIEW (PROFILE_VERSION_KEY, FUNCTION_KEY, FUNCTION_TYPE, FUNCTION_NAME, FIELD_KEY)"
				+ " VALUES (7, 271, 'CFN_AGGREGATE', 'agg', 71)");
		insert("INSERT INTO IDP_FUNCTION_RES (PROFILE_VERSION_KEY, PROFILE_RUN_KEY, FUNCTION_KEY, FUNC_TYPE)"
				+ " VALUES (7, 18, 271, 'FIELD_FUNCTION')");
		insert("INSERT INTO IDP_FIELD_RUN (PROFILE_VERSION_KEY, PROFILE_RUN_KEY, FUNCTION_KEY, RECORD_KEY, FIELD_KEY)"
				+ " VALUES (7, 18, 271, 5, 71)");
		manager.computeAndPersistScores(scorecard);
		// Only the distinct-count function 171 is scored. The aggregate function 271 on field 71
		// adds no second TCity row and leaves G2 at 90.
		assertEquals(Arrays.asList("TCity 90 G2 90.00"), rows("SELECT S.SCORE_NAME, S.VALID_PERCENTAGE, W.NAME,"
				+ " ROUND(CAST(W.WEIGHTED_AVERAGE AS NUMERIC), 2) FROM IDP_SCORE_SMRY_RES S JOIN IDP_WEIGHTED_AVG W"
				+ " ON W.WEIGHTED_AVG_ID = S.WEIGHTED_AVG_ID WHERE S.SCORECARD_IDENTIFIER = ?",
				ObjectUtils.getIdentity(scorecard)));
	}

	@Test
	public void migratesRunsWithoutScoresAndScoresWithoutWeightedAverages() throws Exception {
		Scorecard scorecard = scorecard("Old card");
		ScoreGroup group = group(scorecard, "Old group", false);
		score(group, "OldState", "state", 1, false, "CA", "NY");
		score(group, "OldCity", "city", 1, false, "Paris", null);
		String id = ObjectUtils.getIdentity(scorecard);
		run(scorecard, 3, 6, JAN);
		// Run 6 of OldState: CA 6 and NY 2 are valid; null 2 is invalid because null is not in
		// OldState's list, giving 80. OldCity: Paris 4 and null 2 are valid out of 10, giving 60.
		frequencies(3, 6, 31, "state", "CA", 6, "NY", 2, null, 2);
		frequencies(3, 6, 32, "city", "Paris", 4, null, 2, "Rome", 4);
		run(scorecard, 3, 7, FEB);
		frequencies(3, 7, 31, "state", "CA", 5, "TX", 5);
		frequencies(3, 7, 32, "city", "Paris", 9, "Rome", 1);

		// No scores exist yet, and this migration scores both successful runs, 6 and 7.
		manager.migrate(scorecard, "9.1.0");
		String scores = "SELECT S.PROFILE_RUN_KEY, S.SCORE_NAME, S.SCORE_VALUE, S.TOTAL_ROWS, S.INVALID_ROWS, S.VALID_PERCENTAGE, W.NAME"
				+ " FROM IDP_SCORE_SMRY_RES S JOIN IDP_WEIGHTED_AVG W ON W.WEIGHTED_AVG_ID = S.WEIGHTED_AVG_ID"
				+ " WHERE S.SCORECARD_IDENTIFIER = ? ORDER BY 1, 2";
		List<String> expected = Arrays.asList("6 OldCity 0.6 10 4 60 Old group", "6 OldState 0.8 10 2 80 Old group",
				"7 OldCity 0.9 10 1 90 Old group", "7 OldState 0.5 10 5 50 Old group");
		assertEquals(expected, rows(scores, id));

		// results of 9.1 have no weighted averages
		insert("DELETE FROM IDP_WEIGHTED_AVG WHERE SCORECARD_IDENTIFIER = ?", id);
		insert("UPDATE IDP_SCORE_SMRY_RES SET WEIGHTED_AVG_ID = NULL, METRIC_IDENTIFIER = NULL WHERE SCORECARD_IDENTIFIER = ?", id);
		// This migration rebuilds the weighted averages and relinks the scores with their values
		// unchanged, and it fills every METRIC_IDENTIFIER.
		manager.migrate(scorecard, "9.5.0");
		assertEquals(expected, rows(scores, id));
		assertEquals(Arrays.asList("0"), rows("SELECT COUNT(*) FROM IDP_SCORE_SMRY_RES WHERE SCORECARD_IDENTIFIER = ?"
				+ " AND METRIC_IDENTIFIER IS NULL", id));
	}

	@Test
	public void reportsAScorecardWithoutASuccessfulRunAndIgnoresAnUnknownMigration() throws Exception {
		Scorecard scorecard = scorecard("Never run");
		score(group(scorecard, "G", false), "S", "state", 1, false, "CA");
		try {
			// Version 4 has no run yet, so computing fails with a message that the run did not
			// succeed.
			manager.computeAndPersistScores(scorecard);
			fail("scores without a successful run");
		} catch (ScorePersistException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("did not succeed"));
		}
		// a run without scores that a migration from 9.1.0 would score
		run(scorecard, 4, 8, JAN);
		frequencies(4, 8, 41, "state", "CA", 1);
		// Migrating from this version adds nothing, so the run stays unscored.
		manager.migrate(scorecard, "9.6.0");
		assertEquals(Arrays.asList("0"), rows("SELECT COUNT(*) FROM IDP_SCORE_SMRY_RES WHERE SCORECARD_IDENTIFIER = ?",
				ObjectUtils.getIdentity(scorecard)));
	}

	@Test
	public void queuesNoPurgeForAScorecardWithoutScoresAndWaitsTheDefaultCycle() throws Exception {
		Scorecard scorecard = scorecard("Unscored");
		ProfileTaskIdentifier task = ProfileUtil.getProfileTaskIdentifier(ObjectUtils.getIdentity(scorecard.getProfileTasks().get(0)));
		ScorecardIdentifier id = ProfileUtil.getScorecardIdentifier(ObjectUtils.getIdentity(scorecard));
		// A scorecard with no stored scores gets no purge request, and the insert returns null.
		assertNull(manager.insertResultPurgeRequest(new ScorecardPurgeRequestImpl(task.getProfileTaskID(), id.getScorecardId(),
				"FullPurge", null)));
		// Deleting its results likewise leaves the request table empty.
		manager.deleteScorecardResults(task, id);
		assertEquals(Arrays.asList("0"), rows("SELECT COUNT(*) FROM IDP_RESULT_PURGE_REQUEST"));
		// without PurgeSchedulerCycleTime the purge timer runs a minute after the resume
		long next = SchedulerFacadeFactoryEnum.PURGE_JOB_SCHEDULER.getScheduleTaskHelper(PurgeResultSchedulerTaskImpl.class)
				.scheduledExecutionTime() - System.currentTimeMillis();
		// The next run falls within a minute of now; the 50 s lower bound leaves ten seconds for
		// the time that passed since the scheduler resumed.
		assertTrue(String.valueOf(next), next > 50000 && next <= 60000);
	}

	// ---- the scorecard ----

	private static Scorecard scorecard(String name) {
		// Each scorecard gets object ids, one new profile task, the shared customers record, three
		// bands and a global mail config. run() keys the profile version to this task's identity.
		Scorecard scorecard = (Scorecard) Scorecard.ICLASS.create();
		ObjectUtils.assignObjectId(scorecard);
		scorecard.setName(name);
		ProfileTask task = (ProfileTask) ProfileTask.ICLASS.create();
		ObjectUtils.assignObjectId(task);
		scorecard.getProfileTasks().add(task);
		scorecard.getProfileableRecords().add(record);
		Threshold threshold = (Threshold) Threshold.ICLASS.create();
		// The bands are 0-59, 60-79 and 80-100, which the mails name Unacceptable, Acceptable and
		// Good.
		for (int from : new int[] { 0, 60, 80 }) {
			RangeValue range = (RangeValue) RangeValue.ICLASS.create();
			range.setFromValue(from);
			range.setToValue(from == 80 ? 100 : from == 60 ? 79 : 59);
			threshold.getRangeValues().add(range);
		}
		scorecard.setThreshold(threshold);
		EmailConfig email = (EmailConfig) EmailConfig.ICLASS.create();
		email.getToRecipients().add(contact("steward@example.com"));
		email.setSender(contact("profiling@example.com"));
		email.setEmailSubject("Scores of " + name);
		EmailBody body = (EmailBody) EmailBody.ICLASS.create();
		// The alert lines replace ${alerts}, so each mail ends with Alerts: followed by one line
		// per metric that crossed a band.
		body.setContent("Alerts:\n${alerts}");
		email.setEmailBody(body);
		NotificationConfig notification = (NotificationConfig) NotificationConfig.ICLASS.create();
		notification.setEmailConfig(email);
		scorecard.setGlobalNotificationConfig(notification);
		return scorecard;
	}

	private static EmailContactDetails contact(String address) {
		EmailContactDetails contact = (EmailContactDetails) EmailContactDetails.ICLASS.create();
		contact.setEmailAddress(new IString(address));
		return contact;
	}

	private static ScoreGroup group(Scorecard scorecard, String name, boolean notify) {
		ScoreGroup group = (ScoreGroup) ScoreGroup.ICLASS.create();
		ObjectUtils.assignObjectId(group);
		group.setName(name);
		// With this flag off, a band crossing of the group's own average is not mailed, as the
		// Grown card check shows.
		group.setEnableNotification(notify);
		group.setAlertConfig((AlertConfig) AlertConfig.ICLASS.create());
		scorecard.getGroups().add(group);
		return group;
	}

	private static void score(ScoreGroup group, String name, String column, int weight, boolean notify, String... valid) {
		Score score = (Score) Score.ICLASS.create();
		ObjectUtils.assignObjectId(score);
		score.setName(name);
		score.setWeight(weight);
		// The valid values may include null, in which case null rows count as valid.
		score.getListofValidValues().addAll(Arrays.asList(valid));
		score.setEnableNotification(notify);
		score.setAlertConfig((AlertConfig) AlertConfig.ICLASS.create());
		// The field is matched to the column name ignoring case. If nothing matches, the score has
		// no field; a later match would replace an earlier one.
		for (ProfileableField field : record.getProfileableFields()) {
			if (field.getName().equalsIgnoreCase(column)) {
				score.setScoreField(field);
			}
		}
		group.getScores().add(score);
	}

	// ---- what a profile run leaves ----

	private static void run(Scorecard scorecard, long version, long run, Timestamp time) throws Exception {
		// The version is inserted once and carries the identity of the scorecard's first profile
		// task, which ties the runs to that scorecard.
		insert("INSERT INTO IDP_PROFILE_VERSION (PROFILE_VERSION_KEY, PROFILE_ID) SELECT ?, ? WHERE NOT EXISTS"
				+ " (SELECT 1 FROM IDP_PROFILE_VERSION WHERE PROFILE_VERSION_KEY = ?)", version,
				ObjectUtils.getIdentity(scorecard.getProfileTasks().get(0)), version);
		// Every run is stored as Success and flagged latest, and earlier runs keep their flag.
		insert("INSERT INTO IDP_PROFILE_RUN (PROFILE_VERSION_KEY, PROFILE_RUN_KEY, RUN_STATUS, TIME_CREATED, IS_LATEST)"
				+ " VALUES (?, ?, 'Success', ?, 1)", version, run, time);
	}

	/** The distinct-count result of a column for a run: its value frequencies, as value, count pairs. */
	static void frequencies(long version, long run, long fieldKey, String column, Object... valueCounts) throws Exception {
		// The function key is the field key plus 100, so field 11 gives function 111.
		long function = fieldKey + 100;
		// The field view, field definition and function view are added only once per key, so the
		// same column can receive frequencies in several runs.
		insert("INSERT INTO IDP_FIELD_VIEW (FIELD_KEY, DBD_NAME, RECORD_NAME, FIELD_NAME) SELECT ?, ?, 'customers', ?"
				+ " WHERE NOT EXISTS (SELECT 1 FROM IDP_FIELD_VIEW WHERE FIELD_KEY = ?)", fieldKey,
				ProfileCommonUtility.getDatasourceIdentity(record), column, fieldKey);
		insert("INSERT INTO IDP_FIELD_DEFN (PROFILE_VERSION_KEY, RECORD_KEY, FIELD_KEY) VALUES (?, 5, ?) ON CONFLICT DO NOTHING",
				version, fieldKey);
		insert("INSERT INTO IDP_FUNCTION_VIEW (PROFILE_VERSION_KEY, FUNCTION_KEY, FUNCTION_TYPE, FUNCTION_NAME, FIELD_KEY)"
				+ " VALUES (?, ?, 'CFN_DISTINCT', 'dvc', ?) ON CONFLICT DO NOTHING", version, function, fieldKey);
		insert("INSERT INTO IDP_FUNCTION_RES (PROFILE_VERSION_KEY, PROFILE_RUN_KEY, FUNCTION_KEY, FUNC_TYPE)"
				+ " VALUES (?, ?, ?, 'FIELD_FUNCTION')", version, run, function);
		insert("INSERT INTO IDP_FUNCTION_RES_SMRY (PROFILE_VERSION_KEY, PROFILE_RUN_KEY, FUNCTION_KEY, ROW_IDENTIFIER)"
				+ " VALUES (?, ?, ?, 1)", version, run, function);
		// The counts must be Integer. Total rows is their sum and distinct values is the number of
		// pairs: CA 6, NY 2, TX 2 gives 10 rows and 3 values.
		long total = 0;
		for (int i = 0; i < valueCounts.length; i += 2) {
			total += (Integer) valueCounts[i + 1];
			insert("INSERT INTO IDP_FIELD_VERBOSE_SMRY_DATA (PROFILE_VERSION_KEY, PROFILE_RUN_KEY, FUNCTION_KEY, FIELD_KEY,"
					+ " VERBOSE_TYPE, FIELD_VALUE, FREQUENCY_COUNT) VALUES (?, ?, ?, ?, 1, ?, ?)", version, run, function, fieldKey,
					valueCounts[i], ((Integer) valueCounts[i + 1]).longValue());
		}
		insert("INSERT INTO IDP_DVC_RES_SMRY (PROFILE_VERSION_KEY, PROFILE_RUN_KEY, FUNCTION_KEY, ROW_IDENTIFIER, TOTAL_ROWS,"
				+ " DISTINCT_VALUE, DISTINCT_PERCENT) VALUES (?, ?, ?, 1, ?, ?, 0)", version, run, function, total,
				(long) valueCounts.length / 2);
		insert("INSERT INTO IDP_FIELD_RUN (PROFILE_VERSION_KEY, PROFILE_RUN_KEY, FUNCTION_KEY, RECORD_KEY, FIELD_KEY)"
				+ " VALUES (?, ?, ?, 5, ?)", version, run, function, fieldKey);
		// The sampling metrics store the run's total as both the source and the profiled row
		// count, once per run and record.
		insert("INSERT INTO IDP_SAMPLING_METRICS (PROFILE_VERSION_KEY, PROFILE_RUN_KEY, RECORD_KEY, TOTAL_SOURCE_ROWS,"
				+ " TOTAL_PROFILED_ROWS) VALUES (?, ?, 5, ?, ?) ON CONFLICT DO NOTHING", version, run, total, total);
	}

	// ---- reading ----

	static void insert(String sql, Object... values) throws Exception {
		// Each call opens a fresh connection, which is closed even if the statement fails.
		Connection c = warehouse.connect();
		try {
			PreparedStatement s = c.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				s.setObject(i + 1, values[i]);
			}
			s.executeUpdate();
		} finally {
			c.close();
		}
	}

	static List<String> rows(String sql, Object... values) throws Exception {
		Connection c = warehouse.connect();
		try {
			PreparedStatement s = c.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				s.setObject(i + 1, values[i]);
			}
			ResultSet rs = s.executeQuery();
			List<String> rows = new ArrayList<String>();
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// Columns are joined by single spaces, and a SQL NULL reads as null.
					row.append(i > 1 ? " " : "").append(rs.getString(i));
				}
				rows.add(row.toString());
			}
			return rows;
		} finally {
			c.close();
		}
	}

	private static String summary(ScorecardSummaryResult result, boolean withPrevious) {
		// The TreeMaps sort groups and scores by name, so the string does not depend on the order
		// of the results.
		Map<String, String> groups = new TreeMap<String, String>();
		for (ScoreGroupResult group : result.getScoreGroupResultList()) {
			Map<String, String> scores = new TreeMap<String, String>();
			for (ScoreSummaryResult s : group.getScoreSummaryResultList()) {
				// withPrevious adds the previous run's percentage and leaves out the creation
				// time.
				scores.put(s.getScoreName(), s.getScoreName() + " " + s.getValidPercentage()
						+ (withPrevious ? "/" + s.getPreviousValidPercentage() : "") + " " + s.getTotalRows() + " "
						+ s.getInvalidRows() + " " + s.getWeight()
						+ (withPrevious ? "" : " " + new Timestamp(s.getTimeCreated().getTime())));
			}
			groups.put(group.getGroupName(), round(group.getWeightedAverage())
					+ (withPrevious ? "/" + round(group.getPreviousWeightedAverage()) : "") + " " + scores.values());
		}
		return groups.toString();
	}

	private static String chrono(List<ChronoScore> scores, boolean sorted) {
		List<String> list = new ArrayList<String>();
		for (ChronoScore score : scores) {
			list.add(new Timestamp(score.getTimeCreated().getTime()) + "=" + round(score.getScorePercentage()));
		}
		if (sorted) {
			// Timestamp strings in a single format sort in time order.
			java.util.Collections.sort(list);
		}
		return list.toString();
	}

	private static String round(double value) {
		// Rounds to two decimals: 73.333 becomes 7333.3, rounds to 7333, and then becomes 73.33.
		return String.valueOf(Math.round(value * 100) / 100.0);
	}

	private static List<File> mails() {
		File[] files = MAIL.listFiles();
		// listFiles returns null while the folder does not yet exist, which is the case before any
		// mail has been sent.
		return files == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
	}

	/** The text of the one mail sent since the given mails were listed. */
	private static String onlyMailSince(List<File> before) throws Exception {
		List<File> sent = mails();
		// removeAll compares Files by path, so only files absent from the earlier listing remain.
		sent.removeAll(before);
		assertEquals(1, sent.size());
		return new String(Files.readAllBytes(sent.get(0).toPath()), "UTF-8");
	}
}
