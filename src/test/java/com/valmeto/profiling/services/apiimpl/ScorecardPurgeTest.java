/*
 * Checks the two ways ScorecardResultManagerImpl deletes scorecard results. One is a delete
 * request that the background purge scheduler carries out; the other is a direct purge of score
 * metrics inside a Hibernate session. scores() inserts each test's own weighted-average, score and
 * valid-value rows under separate scorecards, versions and runs, so neither test touches the
 * other's rows. execute() and rows() open a fresh warehouse connection for every call and close it
 * afterwards.
 */
package com.valmeto.profiling.services.apiimpl;

import static org.junit.Assert.assertEquals;

import com.valmeto.profiling.services.apiimpl.dao.ScorecardResultManagerDAOImpl;
import com.valmeto.profiling.services.util.ProfileUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Deleting scorecard results: the purge request and the purge scheduler's steps, and the purge of
 * score metrics that a profile purge runs. The scores are inserted as computing them leaves them.
 */
public class ScorecardPurgeTest {
	private static Warehouse warehouse;
	private static ScorecardResultManagerImpl manager;

	@BeforeClass
	public static void start() throws Exception {
		// This property is set before the services start, giving the purge scheduler a cycle time
		// of 1 instead of the default, roughly one-minute wait that the other scorecard test
		// checks. The polling loop below relies on that short cycle.
		System.setProperty("PurgeSchedulerCycleTime", "1");
		warehouse = new Warehouse();
		ServiceFactoryImpl factory = warehouse.start();
		manager = (ScorecardResultManagerImpl) factory.getScorecardResultManager();
	}

	@AfterClass
	public static void drop() throws Exception {
		warehouse.drop();
	}

	@Test
	public void deleteQueuesAPurgeThatTheSchedulerCarriesOutRunByRun() throws Exception {
		// card-a holds runs 1 and 2 of version 1. card-b holds run 3 of version 2 and must survive
		// the purge.
		scores("card-a", 1, 1, 10);
		scores("card-a", 1, 2, 20);
		scores("card-b", 2, 3, 30);
		manager.deleteScorecardResults(ProfileUtil.getProfileTaskIdentifier("task-a"),
				ProfileUtil.getScorecardIdentifier("card-a"));
		// The delete queues exactly one FullPurge request for task-a, the task scores() derives
		// from card-a, linked to its two runs.
		assertEquals(Arrays.asList("FullPurge task-a 2"), rows("SELECT R.PURGE_TYPE, R.PROFILE_ID, COUNT(*)"
				+ " FROM IDP_RESULT_PURGE_REQUEST R JOIN IDP_RESULT_RUN_PURGEREQ P ON P.REQUEST_ID = R.REQUEST_ID"
				+ " GROUP BY R.PURGE_TYPE, R.PROFILE_ID"));
		// Polls every 200 ms for up to 30 s until the scheduler empties the request table; if it
		// never does, the assertions below fail.
		long deadline = System.currentTimeMillis() + 30000;
		while (!rows("SELECT * FROM IDP_RESULT_PURGE_REQUEST").isEmpty() && System.currentTimeMillis() < deadline) {
			Thread.sleep(200);
		}
		assertEquals(Arrays.asList(), rows("SELECT * FROM IDP_RESULT_RUN_PURGEREQ"));
		assertEquals(Arrays.asList(), rows("SELECT * FROM IDP_RESULT_PURGE_REQUEST"));
		assertEquals(Arrays.asList("card-b 3"), rows("SELECT SCORECARD_IDENTIFIER, PROFILE_RUN_KEY FROM IDP_SCORE_SMRY_RES"));
		assertEquals(Arrays.asList("card-b 3"), rows("SELECT SCORECARD_IDENTIFIER, PROFILE_RUN_KEY FROM IDP_WEIGHTED_AVG"));
	}

	@Test
	public void purgeOfScoreMetricsKeepsEachScorecardsLatestRunUnlessNoCutOffIsGiven() throws Exception {
		scores("card-c", 3, 4, 40);
		scores("card-c", 3, 5, 50);
		Session session = ((ScorecardResultManagerDAOImpl) manager.getScorecardResultManagerDAO()).getSessionFactory().openSession();
		try {
			// Runs 4 and 5 are both passed with a cut-off, yet run 5 stays because it is the
			// scorecard's latest.
			manager.purgeScoreMetrics(session, new Date(), Arrays.asList(3L), Arrays.asList(4L, 5L));
			assertEquals(Arrays.asList("5"), rows("SELECT PROFILE_RUN_KEY FROM IDP_SCORE_SMRY_RES WHERE SCORECARD_IDENTIFIER = 'card-c'"));
			// Without a cut-off, the remaining run 5 is removed as well.
			manager.purgeScoreMetrics(session, null, Arrays.asList(3L), Arrays.asList(5L));
		} finally {
			session.close();
		}
		assertEquals(Arrays.asList(), rows("SELECT * FROM IDP_SCORE_SMRY_RES WHERE SCORECARD_IDENTIFIER = 'card-c'"));
		assertEquals(Arrays.asList(), rows("SELECT * FROM IDP_WEIGHTED_AVG WHERE SCORECARD_IDENTIFIER = 'card-c'"));
	}

	/** One group with one score for a run of the scorecard's profile; the key is that of both rows. */
	private static void scores(String scorecard, long version, long run, long key) throws Exception {
		// substring(5) drops the card- prefix, so card-a gives task-a.
		String task = "task-" + scorecard.substring(5);
		execute("INSERT INTO IDP_WEIGHTED_AVG VALUES (?, ?, ?, ?, 'G', 75, 'Group', 0, 'g')", key, scorecard, version, run);
		// The creation time is run * 1000 ms, so a higher run key also means a later score.
		execute("INSERT INTO IDP_SCORE_SMRY_RES VALUES (?, ?, ?, 1, 'S', 0.75, 4, 1, 75, ?, ?, ?, ?, 1, 's')", key, version, run,
				scorecard, scorecard, new Timestamp(run * 1000), key);
		execute("INSERT INTO IDP_VALID_VALUES VALUES (?, 1, 'A')", key);
		// WHERE NOT EXISTS adds the version only once, so two runs of the same version can share
		// it.
		execute("INSERT INTO IDP_PROFILE_VERSION (PROFILE_VERSION_KEY, PROFILE_ID) SELECT ?, ? WHERE NOT EXISTS"
				+ " (SELECT 1 FROM IDP_PROFILE_VERSION WHERE PROFILE_VERSION_KEY = ?)", version, task, version);
		execute("INSERT INTO IDP_PROFILE_RUN (PROFILE_VERSION_KEY, PROFILE_RUN_KEY, RUN_STATUS, TIME_CREATED, IS_LATEST)"
				+ " VALUES (?, ?, 'Success', ?, 1)", version, run, new Timestamp(run * 1000));
	}

	private static void execute(String sql, Object... values) throws Exception {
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

	private static List<String> rows(String sql) throws Exception {
		Connection c = warehouse.connect();
		try {
			ResultSet rs = c.createStatement().executeQuery(sql);
			List<String> rows = new ArrayList<String>();
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// A SQL NULL is read as null and appended as the text null; columns are joined
					// by single spaces.
					row.append(i > 1 ? " " : "").append(rs.getString(i));
				}
				rows.add(row.toString());
			}
			return rows;
		} finally {
			c.close();
		}
	}
}
