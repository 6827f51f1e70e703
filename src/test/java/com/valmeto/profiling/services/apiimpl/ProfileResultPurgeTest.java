/*
 * Exercises deletion of profile results through ProfileResultManagerImpl: purge request
 * bookkeeping, deletion of one run or of parts of it, deletion of runs by age, and deletion of a
 * whole profile finished by the purge scheduler. All tests share one warehouse, one result manager
 * and one connection, so task(v) writes each test's rows under its own version key (100, 200, 300,
 * 400 and 410). Checks go straight to the tables through count.
 */
package com.valmeto.profiling.services.apiimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.profiling.services.apiimpl.purge.PurgeJobStepTypeEnum;
import com.valmeto.profiling.services.apiimpl.purge.PurgeRequest;
import com.valmeto.profiling.services.apiimpl.purge.impl.PurgeRequestImpl;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.util.ProfileUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Deleting results and the purge requests; each test deletes the results of a task of its own. */
public class ProfileResultPurgeTest {
	private static Warehouse warehouse;
	private static ProfileResultManagerImpl results;
	private static Connection c;

	@BeforeClass
	public static void start() throws Exception {
		// Set before the warehouse starts; the scheduler test below waits up to 30 seconds for the
		// scheduler's purge.
		System.setProperty("PurgeSchedulerCycleTime", "1");
		warehouse = new Warehouse();
		results = (ProfileResultManagerImpl) warehouse.start().getProfileResultManager();
		c = warehouse.connect();
	}

	@AfterClass
	public static void drop() throws Exception {
		c.close();
		warehouse.drop();
	}

	/**
	 * Task T(v) of profile P(v), version v: run 10v ten days ago and run 10v+1 yesterday, each with
	 * value frequencies, an aggregate result of age, three stored drill-down rows (source id = run key)
	 * and a PK-FK source group (id v) with its inferred relation.
	 */
	private static ProfileTaskIdentifier task(long v) throws Exception {
		ResultRows rows = new ResultRows(c);
		rows.version(v, "P" + v, "T" + v, "Task", v + 100, "DS1", "customers");
		rows.row("IDP_SOURCE_GROUP", "SOURCE_GROUP_ID,PARENT_ID,SOURCE_GROUP_TYPE,SOURCE_GROUP_NAME,TYPE", v, "P" + v, "PKFK", "Cluster", 0);
		// Worked for v = 200: runs 2000 (ten days back) and 2001 (yesterday), record key 300,
		// function key 202 for the aggregate and 205 for the relation, field key 301, source ids
		// 2000 and 2001.
		for (long run = 10 * v; run <= 10 * v + 1; run++) {
			rows.run(v, run, v + 100, "Success", ResultRows.daysAgo(run == 10 * v ? 10 : 1));
			rows.frequency(v, run, v + 100, "Ann", 3);
			rows.row("IDP_FUNCTION_RES_SMRY", "PROFILE_VERSION_KEY,PROFILE_RUN_KEY,FUNCTION_KEY,ROW_IDENTIFIER", v, run, v + 2, 1L);
			rows.row("IDP_AGG_RES_SMRY", "PROFILE_VERSION_KEY,PROFILE_RUN_KEY,FUNCTION_KEY,ROW_IDENTIFIER,NULL_COUNT,NULL_PERCENT,MINIMUM_LENGTH,MAXIMUM_LENGTH",
					v, run, v + 2, 1L, 0L, 0f, 2, 2);
			rows.row("IDP_VERBOSE_SOURCE_MAP", "SOURCE_ID,PROFILE_VERSION_KEY,PROFILE_RUN_KEY,RECORD_KEY", run, v, run, v + 100);
			for (long row = 1; row <= 3; row++) {
				rows.row("IDP_VERBOSE_FIELD_DTL_RES", "SOURCE_ID,FIELD_KEY,DP_ROW_NUMBER,FIELD_VALUE", run, v + 101, row, "Ann");
			}
			rows.row("IDP_SOURCE_GROUP_SMRY", "SOURCE_GROUP_ID,PROFILE_VERSION_KEY,PROFILE_RUN_KEY,PT_ID,PR_ID", v, v, run, "T" + v, "PR_customers");
			rows.row("IDP_SOURCE_GROUP_DETAILS_PKFK", "SOURCE_GROUP_ID,PR_ID,PROFILE_VERSION_KEY,PROFILE_RUN_KEY,FUNCTION_KEY,ROW_IDENTIFIER,IS_VERIFIED",
					v, "PR_customers", v, run, v + 5, 1L, 0);
			rows.row("IDP_ISSA_RES_SMRY", "PROFILE_VERSION_KEY,PROFILE_RUN_KEY,FUNCTION_KEY,ROW_IDENTIFIER,RELATION_TYPE", v, run, v + 5, 1L, "PK-FK");
		}
		return ProfileUtil.getProfileTaskIdentifier("T" + v);
	}

	@Test
	public void purgeRequests() throws Exception {
		task(100);
		// A FullPurge request for T100 with a null third argument; its run-key map picks up both
		// runs, 1000 and 1001.
		PurgeRequest request = results.insertResultPurgeRequest(new PurgeRequestImpl("T100", "FullPurge", null));
		String id = request.getRequestId();
		List<PurgeRequest> found = results.getResultPurgeRequests(id, null);
		assertEquals(1, found.size());
		assertEquals("T100", found.get(0).getProfileId());
		assertEquals(2, found.get(0).getRunKeyMap().size());
		// The same request is found by profile identifier T100 with no request id.
		assertEquals(1, results.getResultPurgeRequests(null, ProfileUtil.getProfileIdentifier("T100")).size());

		// Marks 1001 as the current run and DRILL_DOWN_PURGE as its step, which shows both through
		// the API and in IDP_RESULT_RUN_PURGEREQ.
		results.updateResultPurgeRequest(id, 1001L);
		results.updateResultRunKeyPurgeRequests(id, 1001L, PurgeJobStepTypeEnum.DRILL_DOWN_PURGE);
		assertEquals(Long.valueOf(1001), results.getResultPurgeRequests(id, null).get(0).getCurrentProfileJobForRunKey());
		assertEquals(1, count("IDP_RESULT_RUN_PURGEREQ", "CURR_PURGE_STEP_TY = 'DRILL_DOWN_PURGE'"));
		// Removing run 1000's entry leaves only 1001 in the map; deleting the request then also
		// removes its rows in IDP_RESULT_RUN_PURGEREQ.
		results.deleteResultRunKeyPurgeRequest(1000L);
		assertEquals(1, results.getResultPurgeRequests(id, null).get(0).getRunKeyMap().size());
		results.deleteResultPurgeRequest(id);
		assertTrue(results.getResultPurgeRequests(id, null).isEmpty());
		assertEquals(0, count("IDP_RESULT_RUN_PURGEREQ", "REQUEST_ID = '" + id + "'"));
	}

	@Test
	public void deletingTheRowsOfARun() throws Exception {
		ProfileTaskIdentifier t = task(200);
		// Only run 2000's frequencies go; run 2001 keeps its one row.
		results.deleteHistoricVerboseSummary(t, 2000L);
		assertEquals(1, count("IDP_FIELD_VERBOSE_SMRY_DATA", "PROFILE_RUN_KEY = 2001"));
		assertEquals(0, count("IDP_FIELD_VERBOSE_SMRY_DATA", "PROFILE_RUN_KEY = 2000"));
		// PostgreSQL has no top-N delete form: one pass deletes all rows of the run.
		assertEquals(true, results.deleteHistoricVerboseDetails(t, 2000L, 2));
		// Three of the six detail rows remain, those of source 2001, and the source map keeps only
		// run 2001's entry.
		assertEquals(3, count("IDP_VERBOSE_FIELD_DTL_RES", "SOURCE_ID IN (2000, 2001)"));
		assertEquals(1, count("IDP_VERBOSE_SOURCE_MAP", "PROFILE_VERSION_KEY = 200"));
		// Removes run 2000's source group summary and PK-FK detail and leaves those of 2001.
		assertTrue(results.deleteSourceResultGroup(t, 2000L));
		assertEquals(1, count("IDP_SOURCE_GROUP_SMRY", "PROFILE_VERSION_KEY = 200"));
		assertEquals(1, count("IDP_SOURCE_GROUP_DETAILS_PKFK", "PROFILE_VERSION_KEY = 200"));
		// Both run rows of version 200 are still there afterwards.
		results.deleteHistoricProfileResults(t);
		assertEquals(2, count("IDP_PROFILE_RUN", "PROFILE_VERSION_KEY = 200"));
	}

	@Test
	public void deletingRunsOlderThanNDays() throws Exception {
		ProfileTaskIdentifier t = task(300);
		// 3000 is ten days old and 3001 one day old, so a 5-day cutoff removes run 3000 from every
		// listed table and keeps run 3001.
		results.deleteNDaysProfileResults(t, 5, false, (ProfileTask) ProfileTask.ICLASS.create());
		for (String table : new String[] {"IDP_PROFILE_RUN", "IDP_FIELD_RUN", "IDP_FIELD_VERBOSE_SMRY_DATA", "IDP_VERBOSE_SOURCE_MAP",
				"IDP_SOURCE_GROUP_SMRY", "IDP_ISSA_RES_SMRY", "IDP_FUNCTION_RES", "IDP_FUNCTION_RES_SMRY", "IDP_DVC_RES_SMRY", "IDP_AGG_RES_SMRY"}) {
			assertEquals(table, 0, count(table, "PROFILE_RUN_KEY = 3000"));
			assertTrue(table, count(table, "PROFILE_RUN_KEY = 3001") > 0);
		}
		assertEquals(3, count("IDP_VERBOSE_FIELD_DTL_RES", "SOURCE_ID IN (3000, 3001)"));
		// With 0 days and true, field runs, frequencies and drill-down rows of both runs of
		// version 300 are gone.
		results.deleteNDaysScorecardResults(t, 0, true);
		assertEquals(0, count("IDP_FIELD_RUN", "PROFILE_VERSION_KEY = 300"));
		assertEquals(0, count("IDP_FIELD_VERBOSE_SMRY_DATA", "PROFILE_VERSION_KEY = 300"));
		assertEquals(0, count("IDP_VERBOSE_FIELD_DTL_RES", "SOURCE_ID IN (3000, 3001)"));
	}

	@Test
	public void deletingAProfileThroughThePurgeScheduler() throws Exception {
		ProfileTaskIdentifier t = task(400);
		// A second task under profile P410, checked at the end to show that deleting P400 leaves
		// it alone.
		task(410);
		ResultRows rows = new ResultRows(c);
		rows.row("IDP_PQ_PT_RUN_INFO", "PT_ID,PARENT_ID", "T400", "P400");
		rows.row("IDP_PQ_PT_CONTEXT", "PARENT_ID", "P400");
		rows.row("IDP_PQ_SERIALIZED_PT", "PT_ID", "T400");
		// Each queue table holds only the row for P400 or T400, so the counts over all rows must
		// drop to 0.
		results.deleteProfileQueue("P400");
		for (String table : new String[] {"IDP_PQ_PT_RUN_INFO", "IDP_PQ_PT_CONTEXT", "IDP_PQ_SERIALIZED_PT"}) {
			assertEquals(table, 0, count(table, "1 = 1"));
		}

		results.deleteProfileResults(ProfileUtil.getProfileIdentifier("P400"));
		// The PK-FK source group of P400 is removed at once.
		assertEquals(0, count("IDP_SOURCE_GROUP", "PARENT_ID = 'P400'"));
		// The metadata goes at once; the scheduler then purges the rows of each run.
		assertNull(results.getProfileResults(t));
		// Polls every 200 ms for up to 30 seconds until the detail rows and source group summaries
		// are gone; if the deadline passes first, the asserts after the loop fail.
		long deadline = System.currentTimeMillis() + 30000;
		while (count("IDP_VERBOSE_FIELD_DTL_RES", "SOURCE_ID IN (4000, 4001)") + count("IDP_SOURCE_GROUP_SMRY", "PROFILE_VERSION_KEY = 400") > 0
				&& System.currentTimeMillis() < deadline) {
			Thread.sleep(200);
		}
		for (String table : new String[] {"IDP_FIELD_RUN", "IDP_FIELD_VERBOSE_SMRY_DATA", "IDP_VERBOSE_SOURCE_MAP", "IDP_SOURCE_GROUP_SMRY"}) {
			assertEquals(table, 0, count(table, "PROFILE_VERSION_KEY = 400"));
		}
		assertEquals(0, count("IDP_VERBOSE_FIELD_DTL_RES", "SOURCE_ID IN (4000, 4001)"));
		// The runs of the deleted version go with it, with their results; those of task T410 stay.
		for (String table : new String[] {"IDP_PROFILE_RUN", "IDP_FUNCTION_RES", "IDP_FUNCTION_RES_SMRY", "IDP_DVC_RES_SMRY", "IDP_AGG_RES_SMRY"}) {
			assertEquals(table, 0, count(table, "PROFILE_VERSION_KEY = 400"));
			assertTrue(table, count(table, "PROFILE_VERSION_KEY = 410") > 0);
		}
	}

	/**
	 * Counts the rows of table that match where; both strings are pasted into the SQL as given.
	 */
	private static int count(String table, String where) throws Exception {
		PreparedStatement s = c.prepareStatement("SELECT COUNT(*) FROM " + table + " WHERE " + where);
		ResultSet rs = s.executeQuery();
		rs.next();
		int n = rs.getInt(1);
		s.close();
		return n;
	}
}
