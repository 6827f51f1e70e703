/*
 * Checks duplicateProfileForScorecard, which copies the latest run of a profile task into a new
 * profile version owned by a scorecard's profile task, and the score computed from that copy. The
 * class opens one connection and one row writer in start and keeps them until drop. The single
 * test writes two runs of task T1, calls the method, and reads the warehouse tables back through
 * rows, where each row becomes its column values joined by spaces. A second call for task T2,
 * which has no run, returns false.
 */
package com.valmeto.profiling.services.apiimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valmeto.imf.semanticframework.metadata.utils.ObjectUtils;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.services.model.persist.scorecard.Score;
import com.valmeto.profiling.services.model.persist.scorecard.ScoreGroup;
import com.valmeto.profiling.services.model.persist.scorecard.Scorecard;
import com.valmeto.profiling.services.util.ProfileUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Copying the latest results of a profile into a new scorecard's profile, and the scores the
 * scorecard then gets from the copy.
 */
public class ProfileResultDuplicateTest {
	private static Warehouse warehouse;
	private static ProfileResultManagerImpl results;
	/**
	 * Opened in start and closed only in drop, so rows can query whatever the result manager has
	 * written during the test.
	 */
	private static Connection c;
	private static ResultRows rows;
	/**
	 * The customers record; scorecard binds its field called name to the score.
	 */
	private static ProfileableRecord record;

	@BeforeClass
	public static void start() throws Exception {
		warehouse = new Warehouse();
		results = (ProfileResultManagerImpl) warehouse.start().getProfileResultManager();
		c = warehouse.connect();
		rows = new ResultRows(c);
		record = rows.sourceTable(warehouse);
	}

	@AfterClass
	public static void drop() throws Exception {
		c.close();
		warehouse.drop();
	}

	@Test
	public void duplicatesTheLatestRunForTheScorecard() throws Exception {
		// task T1 profiled twice under version 100: the value frequencies of NAME changed
		rows.version(100, "P1", "T1", "Task", 200, ProfileCommonUtility.getDatasourceIdentity(record), "customers");
		// Run 1000 is dated two days back and run 1001 one day back, so 1001 is the latest. The
		// runs differ only in Bob (1000) versus Zed (1001), so the copied frequencies show which
		// run was taken.
		for (long run = 1000; run <= 1001; run++) {
			rows.run(100, run, 200, "Success", ResultRows.daysAgo(run == 1000 ? 2 : 1));
			// Both runs profiled all 5 source rows, the total the score's row count shows.
			rows.row("IDP_SAMPLING_METRICS", "PROFILE_VERSION_KEY,PROFILE_RUN_KEY,RECORD_KEY,SAMPLING_TYPE,TOTAL_SOURCE_ROWS,TOTAL_PROFILED_ROWS",
					100L, run, 200L, "All", 5L, 5L);
			rows.frequency(100, run, 200, "Ann", 3);
			rows.frequency(100, run, 200, run == 1000 ? "Bob" : "Zed", 1);
			rows.frequency(100, run, 200, "Cy", 1);
		}
		Scorecard scorecard = scorecard("Names", "Ann", "Bob");
		// The identity of the scorecard's single profile task, expected as the PROFILE_ID of the
		// copied version.
		String target = ObjectUtils.getIdentity(scorecard.getProfileTasks().get(0));

		assertTrue(results.duplicateProfileForScorecard(ProfileUtil.getProfileTaskIdentifier("T1"), scorecard, Arrays.asList("name")));
		// Apart from version 100 there is exactly one version, the copy: profile id is the
		// scorecard task, parent is the scorecard, and the name comes from the scorecard.
		assertEquals(Arrays.asList(target + " " + ObjectUtils.getIdentity(scorecard) + " Names"),
				rows("SELECT PROFILE_ID, PARENT_ID, PROFILE_NAME FROM IDP_PROFILE_VERSION WHERE PROFILE_VERSION_KEY <> 100"));
		// only the latest run, and only the requested column with its distinct-value function
		assertEquals(1, rows("SELECT * FROM IDP_PROFILE_RUN WHERE PROFILE_VERSION_KEY <> 100").size());
		// Only the name column's run is copied, with function type CFN_DISTINCT and status
		// Success.
		assertEquals(Arrays.asList("name CFN_DISTINCT Success"), rows("SELECT V.FIELD_NAME, F.FUNCTION_TYPE, R.FIELD_RUN_STATUS"
				+ " FROM IDP_FIELD_RUN R, IDP_FIELD_VIEW V, IDP_FUNCTION_VIEW F WHERE R.PROFILE_VERSION_KEY <> 100"
				+ " AND V.FIELD_KEY = R.FIELD_KEY AND F.FUNCTION_KEY = R.FUNCTION_KEY AND F.PROFILE_VERSION_KEY = R.PROFILE_VERSION_KEY"));
		assertEquals(Arrays.asList("Ann 3", "Cy 1", "Zed 1"), rows("SELECT FIELD_VALUE, FREQUENCY_COUNT FROM IDP_FIELD_VERBOSE_SMRY_DATA"
				+ " WHERE PROFILE_VERSION_KEY <> 100 ORDER BY FIELD_VALUE"));
		// the scorecard's score of the copied run: Ann and Bob are valid, 3 of 5 rows
		assertEquals(Arrays.asList("ValidName 5 2 60.0"),
				rows("SELECT SCORE_NAME, TOTAL_ROWS, INVALID_ROWS, VALID_PERCENTAGE FROM IDP_SCORE_SMRY_RES"));

		// a profile with no successful run has nothing to copy
		assertFalse(results.duplicateProfileForScorecard(ProfileUtil.getProfileTaskIdentifier("T2"), scorecard("None"), Arrays.asList("name")));
		// Version 100 plus the one copy: the failed call added no version.
		assertEquals(2, rows("SELECT * FROM IDP_PROFILE_VERSION").size());
	}

	/**
	 * Builds an unsaved scorecard with object ids, one profile task stamped with the current time,
	 * and one Quality group holding a single weight-1 score ValidName over the given valid values;
	 * with no values the list stays empty.
	 */
	private static Scorecard scorecard(String name, String... valid) {
		Scorecard scorecard = (Scorecard) Scorecard.ICLASS.create();
		ObjectUtils.assignObjectId(scorecard);
		scorecard.setName(name);
		ProfileTask task = (ProfileTask) ProfileTask.ICLASS.create();
		ObjectUtils.assignObjectId(task);
		task.setTimeLastSaved(new Date());
		scorecard.getProfileTasks().add(task);
		ScoreGroup group = (ScoreGroup) ScoreGroup.ICLASS.create();
		group.setName("Quality");
		scorecard.getGroups().add(group);
		Score score = (Score) Score.ICLASS.create();
		score.setName("ValidName");
		score.setWeight(1);
		score.getListofValidValues().addAll(Arrays.asList(valid));
		// Binds the score to the record's field called name; if no field had that name the score
		// would stay without a field.
		for (ProfileableField field : record.getProfileableFields()) {
			if (field.getName().equals("name")) {
				score.setScoreField(field);
			}
		}
		group.getScores().add(score);
		return scorecard;
	}

	/**
	 * Each column is printed with Object string form, so null shows as null; the statement is
	 * closed after reading while the shared connection stays open.
	 */
	private static List<String> rows(String sql) throws Exception {
		PreparedStatement s = c.prepareStatement(sql);
		ResultSet rs = s.executeQuery();
		List<String> found = new ArrayList<String>();
		while (rs.next()) {
			StringBuilder row = new StringBuilder();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				row.append(i == 1 ? "" : " ").append(rs.getObject(i));
			}
			found.add(row.toString());
		}
		s.close();
		return found;
	}
}
