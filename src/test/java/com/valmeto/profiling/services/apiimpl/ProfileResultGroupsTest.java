/*
 * Checks how ProfileResultManagerImpl groups the enterprise discovery results of profile M1 into
 * source groups: a PK-FK cluster with its relation and entity, and a data domain grouped under its
 * domain group. fill writes every row once. The tests query the shared manager through paired
 * overloads, with and without a task list or the trailing false, and expect the same answer from
 * both. RECORDS holds the three record identifiers passed to each detail call, and the order of
 * the expected lists follows it.
 */
package com.valmeto.profiling.services.apiimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valmeto.profiling.services.model.ProfileIdentifier;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.ProfileableRecordIdentifier;
import com.valmeto.profiling.services.model.persist.result.DataDomainIdentifier;
import com.valmeto.profiling.services.model.persist.result.DataDomainInferenceResult;
import com.valmeto.profiling.services.model.persist.result.DataDomainResultDetail;
import com.valmeto.profiling.services.model.persist.result.DataDomainResultSummaryDetail;
import com.valmeto.profiling.services.model.persist.result.EntityIdentifier;
import com.valmeto.profiling.services.model.persist.result.EntityResult;
import com.valmeto.profiling.services.model.persist.result.EntityResultDetail;
import com.valmeto.profiling.services.model.persist.result.FieldFunctionResultSummaryDetails;
import com.valmeto.profiling.services.model.persist.result.FunctionResultSummaryDetails;
import com.valmeto.profiling.services.model.persist.result.ProfileDataDomainGroup;
import com.valmeto.profiling.services.model.persist.result.ProfileRecordGroup;
import com.valmeto.profiling.services.model.persist.result.ProfileRecordGroupDetails;
import com.valmeto.profiling.services.model.persist.result.ProfileRecordGroupIdentifier;
import com.valmeto.profiling.services.model.persist.result.ProfileResultGroup;
import com.valmeto.profiling.services.model.persist.result.summary.DataDomainInferenceResultSummary;
import com.valmeto.profiling.services.model.persist.result.summary.InterSourceStructureAnalysisResultSummary;
import com.valmeto.profiling.services.util.ProfileUtil;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Enterprise discovery of profile M1: task MT1 (run 5001) profiled accounts and customers, task MT2
 * (run 6001) buyers. Source group 1 is a PK-PK cluster of accounts.id and customers.id, found twice
 * (rows 1 and 2, each way round); source group 2 is the data domain Names, found in the name column
 * of all three records (domain key 71 in run 5001, 72 in run 6001), in the domain group Personal.
 */
public class ProfileResultGroupsTest {
	private static Warehouse warehouse;
	private static ProfileResultManagerImpl results;
	/**
	 * Its id matches the PARENT_ID M1 of both source groups.
	 */
	private static final ProfileIdentifier M1 = ProfileUtil.getProfileIdentifier("M1");
	/**
	 * Filled by fill in the order accounts, buyers, customers, the order the domain details are
	 * expected in.
	 */
	private static final List<ProfileableRecordIdentifier> RECORDS = new ArrayList<ProfileableRecordIdentifier>();

	@BeforeClass
	public static void fill() throws Exception {
		warehouse = new Warehouse();
		results = (ProfileResultManagerImpl) warehouse.start().getProfileResultManager();
		Connection c = warehouse.connect();
		try {
			ResultRows rows = new ResultRows(c);
			// One timestamp for both runs; both runs are marked IS_LATEST.
			Timestamp now = new Timestamp(System.currentTimeMillis());
			String summary = "SOURCE_GROUP_ID,PROFILE_VERSION_KEY,PROFILE_RUN_KEY,PT_ID,PR_ID,PR_NAME,CONNECTION_NAME,SOURCE_ID,SOURCE_NAME,SOURCE_TYPE";
			String details = "SOURCE_GROUP_ID,PR_ID,PROFILE_VERSION_KEY,PROFILE_RUN_KEY,FUNCTION_KEY,ROW_IDENTIFIER,IS_VERIFIED";
			rows.row("IDP_SOURCE_GROUP", "SOURCE_GROUP_ID,PARENT_ID,SOURCE_GROUP_TYPE,SOURCE_GROUP_NAME,TYPE", 1L, "M1", "PKFK", "Cluster", 0);
			rows.row("IDP_SOURCE_GROUP", "SOURCE_GROUP_ID,PARENT_ID,SOURCE_GROUP_TYPE,SOURCE_GROUP_NAME,TYPE", 2L, "M1", "DATADOMAIN", "Names", 0);
			// Each entry is version key, run key, task id, record name and that record's data
			// domain function key; accounts and customers share version 500 and run 5001.
			Object[][] records = {{500L, 5001L, "MT1", "accounts", 520L}, {600L, 6001L, "MT2", "buyers", 620L}, {500L, 5001L, "MT1", "customers", 521L}};
			for (Object[] r : records) {
				String name = (String) r[3];
				String id = "PR_" + name;
				long function = (Long) r[4];
				ProfileableRecordIdentifier record = ProfileableRecordIdentifier.ICLASS.create();
				record.setProfileableRecordID(id);
				RECORDS.add(record);
				for (long group = 1; group <= 2; group++) {
					// buyers is skipped for group 1, so the cluster summarises two records and the
					// Names group three.
					if (group == 2 || !name.equals("buyers")) {
						rows.row("IDP_SOURCE_GROUP_SMRY", summary, group, r[0], r[1], r[2], id, name, "conn", "DS_" + name, name, "Relational");
					}
				}
				// The data domain Names found in name: data domain inference function, its field and result.
				rows.row("IDP_SOURCE_GROUP_DETAILS_DD", details, 2L, id, r[0], r[1], function, 1L, 0);
				// The field key is the function key + 10: 530 for accounts, 630 for buyers and 531
				// for customers, each a varchar(20) column called name.
				rows.row("IDP_FUNCTION_VIEW", "PROFILE_VERSION_KEY,FUNCTION_KEY,FUNCTION_TYPE,FUNCTION_NAME,FIELD_KEY", r[0], function, "CFN_DATA_DOMAIN", "Domains of " + name, function + 10);
				rows.row("IDP_FIELD_VIEW", "FIELD_KEY,DBD_NAME,RECORD_NAME,FIELD_NAME,NATIVE_FIELD_TYPE,PRECISION,SCALE", function + 10, "DS_" + name, name, "name", "varchar", 20L, 0L);
				// Run 5001 points at domain key 71 and run 6001 at 72; 8 of 10 rows satisfy the
				// domain (80 percent) and none are null.
				rows.row("IDP_DATA_DOM_INF_RES_SMRY", "PROFILE_VERSION_KEY,PROFILE_RUN_KEY,FUNCTION_KEY,ROW_IDENTIFIER,DATA_DOMAIN_KEY,TOTAL_ROWS,SATISFIED_COUNT,SATISFIED_COUNT_PERCENT,NULL_COUNT,NULL_COUNT_PERCENT,DATA_DOMAIN_TYPE",
						r[0], r[1], function, 1L, (Long) r[1] == 5001L ? 71L : 72L, 10L, 8L, 80f, 0L, 0f, "DataInference");
			}
			for (long run = 5001; run <= 6001; run += 1000) {
				// Integer division gives the version key: 5001 / 10 = 500 and 6001 / 10 = 600, the
				// versions used above.
				long version = run / 10;
				rows.row("IDP_PROFILE_RUN", "PROFILE_VERSION_KEY,PROFILE_RUN_KEY,RUN_STATUS,TIME_CREATED,IS_LATEST", version, run, "Success", now, 1);
				long key = run == 5001 ? 71L : 72L;
				// Both keys carry the same domain id dd-names and name Names, and the tests below
				// expect them to be reported as one domain in group Personal (id g1).
				rows.row("IDP_DATA_DOMAINS", "DATA_DOMAIN_KEY,PROFILE_VERSION_KEY,PROFILE_RUN_KEY,DATA_DOMAIN_ID,DATA_DOMAIN_NAME,IS_DATA_INFERENCE,IS_METADATA_INFERENCE",
						key, version, run, "dd-names", "Names", true, false);
				rows.row("IDP_DATA_DOMAIN_GRPS", "DATA_DOMAIN_KEY,DATA_DOMAIN_GROUP_ID,DATA_DOMAIN_GROUP_NAME", key, "g1", "Personal");
			}
			// The PK-PK relation of accounts.id and customers.id, inferred twice (rows 1 and 2, each way round).
			for (long row = 1; row <= 2; row++) {
				for (String name : new String[] {"accounts", "customers"}) {
					// At each row identifier both records join group 1 through function 510.
					rows.row("IDP_SOURCE_GROUP_DETAILS_PKFK", details, 1L, "PR_" + name, 500L, 5001L, 510L, row, 0);
					// first picks the side with SEQ_NUMBER 1: accounts in row 1 and customers in
					// row 2, so the same pair is stored once each way round.
					boolean first = name.equals(row == 1 ? "accounts" : "customers");
					rows.row("IDP_PK_FK_RES_SMRY", "PROFILE_VERSION_KEY,PROFILE_RUN_KEY,FUNCTION_KEY,ROW_IDENTIFIER,SOURCE_ID,SEQ_NUMBER,FIELD_NAME,FIELD_POSITION,IS_SOURCE_PK",
							500L, 5001L, 510L, row, "DS_" + name, first ? 1L : 2L, "id", 1L, 1);
				}
				// For each row identifier the relation is PK-PK with 100 percent estimated overlap
				// and 5 rows on each side.
				rows.row("IDP_ISSA_RES_SMRY", "PROFILE_VERSION_KEY,PROFILE_RUN_KEY,FUNCTION_KEY,ROW_IDENTIFIER,RELATION_TYPE,EST_OVERLAP_PERCENT,TOTAL_ROWS_IN_PARENT,TOTAL_ROWS_IN_CHILD",
						500L, 5001L, 510L, row, "PK-PK", 100f, 5L, 5L);
			}
		} finally {
			c.close();
		}
	}

	@AfterClass
	public static void drop() throws Exception {
		warehouse.drop();
	}

	@Test
	public void clustersAndEntities() throws Exception {
		List<ProfileTaskIdentifier> mt1 = Arrays.asList(ProfileUtil.getProfileTaskIdentifier("MT1"));
		// Both overloads, with and without the MT1 task list, give the single cluster with id 1
		// and its two record summaries.
		for (List<ProfileResultGroup> groups : Arrays.asList(results.getLatestResultGroups(M1, "PKFK"),
				results.getLatestResultGroups(M1, "PKFK", mt1))) {
			assertEquals(1, groups.size());
			ProfileRecordGroup cluster = (ProfileRecordGroup) groups.get(0);
			assertEquals(1L, cluster.getIdentity().getRecordGroupID());
			assertEquals(2, cluster.getRecordGroupSummaries().size());
		}
		ProfileRecordGroupIdentifier clusterId = ((ProfileRecordGroup) results.getLatestResultGroups(M1, "PKFK").get(0)).getIdentity();
		// The relation found both ways round is one PK-PK relation.
		for (ProfileRecordGroupDetails cluster : Arrays.asList(results.getLatestRecordGroupDetails(clusterId, RECORDS),
				results.getLatestRecordGroupDetails(clusterId, RECORDS, false))) {
			// The two inferred rows fold into one summary whose relation names both sources.
			assertEquals(1, cluster.getResultsSummaryDetails().size());
			InterSourceStructureAnalysisResultSummary relation = (InterSourceStructureAnalysisResultSummary)
					((com.valmeto.profiling.services.model.persist.result.RecordFunctionResultSummaryDetails) cluster.getResultsSummaryDetails().get(0)).getResultSummary();
			assertEquals("PK-PK", relation.getRelationType());
			assertEquals(2, relation.getSources().size());
		}

		// Both overloads give one entity with two source details.
		for (List<EntityResult> entities : Arrays.asList(results.getEntityResults(M1), results.getEntityResults(M1, mt1))) {
			assertEquals(1, entities.size());
			assertEquals(2, entities.get(0).getEntitySourceDetails().size());
		}
		EntityIdentifier entity = results.getEntityResults(M1).get(0).getIdentity();
		EntityResultDetail entityDetail = results.getEntityResultDetails(entity, RECORDS);
		assertEquals(1, entityDetail.getEntityResultSummaryDetails().size());
		assertFalse(results.hasEnterpriseDiscoveryLicense());
	}

	@Test
	public void dataDomains() throws Exception {
		// Naming both tasks or none gives the same Personal group, with one record group that
		// holds all three records.
		for (List<ProfileResultGroup> groups : Arrays.asList(results.getLatestResultGroups(M1, "DATADOMAIN"),
				results.getLatestResultGroups(M1, "DATADOMAIN", Arrays.asList(ProfileUtil.getProfileTaskIdentifier("MT1"),
						ProfileUtil.getProfileTaskIdentifier("MT2"))))) {
			assertEquals(1, groups.size());
			ProfileDataDomainGroup personal = (ProfileDataDomainGroup) groups.get(0);
			assertEquals("Personal", personal.getDataDomainGroupName());
			assertEquals(1, personal.getRecordGroups().size());
			assertEquals(3, personal.getRecordGroups().get(0).getRecordGroupSummaries().size());
		}
		// Keys 71 and 72 come back as one domain in one group.
		DataDomainInferenceResult inference = results.getDataDomainResults(M1);
		assertEquals(1, inference.getDataDomainGroupResults().size());
		assertEquals(1, inference.getDataDomainGroupResults().get(0).getDataDomainResults().size());

		// Every column in the domain, in record order, carries the domain's groups.
		ProfileRecordGroupIdentifier names = ((ProfileDataDomainGroup) results.getLatestResultGroups(M1, "DATADOMAIN").get(0))
				.getRecordGroups().get(0).getIdentity();
		// Each summary is cast to a field summary and labelled by its record name plus its group
		// names; buyers comes from run 6001 (key 72) and the other two from run 5001 (key 71).
		for (ProfileRecordGroupDetails domain : Arrays.asList(results.getLatestRecordGroupDetails(names, RECORDS),
				results.getLatestRecordGroupDetails(names, RECORDS, false))) {
			List<String> found = new ArrayList<String>();
			for (FunctionResultSummaryDetails detail : domain.getResultsSummaryDetails()) {
				FieldFunctionResultSummaryDetails column = (FieldFunctionResultSummaryDetails) detail;
				found.add(column.getRecordName() + " " + groups((DataDomainInferenceResultSummary) column.getResultSummary()));
			}
			assertEquals(Arrays.asList("accounts [Personal]", "buyers [Personal]", "customers [Personal]"), found);
		}
		// The single domain's identity from getDataDomainResults gives the same three columns
		// through getDataDomainResultDetails.
		DataDomainIdentifier domainId = inference.getDataDomainGroupResults().get(0).getDataDomainResults().get(0).getIdentity();
		for (DataDomainResultDetail domain : Arrays.asList(results.getDataDomainResultDetails(domainId, RECORDS),
				results.getDataDomainResultDetails(domainId, RECORDS, false))) {
			List<String> found = new ArrayList<String>();
			for (DataDomainResultSummaryDetail column : domain.getDataDomainResultSummaryDetails()) {
				found.add(column.getRecordName() + " " + groups(column.getResultSummary()));
			}
			assertEquals(Arrays.asList("accounts [Personal]", "buyers [Personal]", "customers [Personal]"), found);
		}
		// A group type with no rows gives an empty list.
		assertTrue(results.getLatestResultGroups(M1, "OTHER").isEmpty());
	}

	/**
	 * Collects the names of the domain groups on the summary's data domain, in list order, for the
	 * bracketed strings compared above.
	 */
	private static List<String> groups(DataDomainInferenceResultSummary summary) {
		List<String> names = new ArrayList<String>();
		for (com.valmeto.profiling.services.model.persist.result.summary.DataDomainGroupMetaData group : summary.getDataDomain().getDataDomainGroups()) {
			names.add(group.getDataDomainGroupName());
		}
		return names;
	}
}
