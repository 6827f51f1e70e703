/*
 * Reads the latest successful profiling results for a profile and turns them into PK-FK cluster,
 * entity and data domain result objects. Public methods choose a private loader by group type;
 * each loader opens its own Hibernate session, formats SQL with the schema prefix taken from the
 * target connection, binds IDs in batches of at most 100, and passes each result set to a
 * construct method that turns ordered rows into model objects. The loaders then sort, rename or
 * de-duplicate what was built, and detail requests can attach a verified result to an inferred one
 * when the verified run is newer. setSessionFactory and setTargetConnectInfo must both be called
 * before any query, because every loader reads both fields. StringValueHandler gives PK-FK detail
 * strings short codes so that each string is returned once in a string table.
 */
package com.valmeto.profiling.services.apiimpl.dao;

import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.profiling.services.apiimpl.DbUtil;
import com.valmeto.profiling.services.model.ProfileIdentifier;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.ProfileableRecordIdentifier;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.model.persist.result.DataDomainGroupResult;
import com.valmeto.profiling.services.model.persist.result.DataDomainIdentifier;
import com.valmeto.profiling.services.model.persist.result.DataDomainInferenceResult;
import com.valmeto.profiling.services.model.persist.result.DataDomainResult;
import com.valmeto.profiling.services.model.persist.result.DataDomainResultDetail;
import com.valmeto.profiling.services.model.persist.result.DataDomainResultSummaryDetail;
import com.valmeto.profiling.services.model.persist.result.DataDomainSourceDetail;
import com.valmeto.profiling.services.model.persist.result.EntityIdentifier;
import com.valmeto.profiling.services.model.persist.result.EntityResult;
import com.valmeto.profiling.services.model.persist.result.EntityResultDetail;
import com.valmeto.profiling.services.model.persist.result.EntityResultSummaryDetail;
import com.valmeto.profiling.services.model.persist.result.EntitySourceDetail;
import com.valmeto.profiling.services.model.persist.result.EntityType;
import com.valmeto.profiling.services.model.persist.result.FieldFunctionResultSummaryDetails;
import com.valmeto.profiling.services.model.persist.result.FunctionResultSummaryDetails;
import com.valmeto.profiling.services.model.persist.result.ProfileDataDomainGroup;
import com.valmeto.profiling.services.model.persist.result.ProfileRecordGroup;
import com.valmeto.profiling.services.model.persist.result.ProfileRecordGroupDetails;
import com.valmeto.profiling.services.model.persist.result.ProfileRecordGroupIdentifier;
import com.valmeto.profiling.services.model.persist.result.ProfileRecordGroupSummary;
import com.valmeto.profiling.services.model.persist.result.ProfileRecordGroupType;
import com.valmeto.profiling.services.model.persist.result.ProfileResultGroup;
import com.valmeto.profiling.services.model.persist.result.RecordFunctionResultSummaryDetails;
import com.valmeto.profiling.services.model.persist.result.StringValue;
import com.valmeto.profiling.services.model.persist.result.summary.DataDomainGroupMetaData;
import com.valmeto.profiling.services.model.persist.result.summary.DataDomainGroupMetaDataIdentifier;
import com.valmeto.profiling.services.model.persist.result.summary.DataDomainInferenceResultSummary;
import com.valmeto.profiling.services.model.persist.result.summary.DataDomainMetaData;
import com.valmeto.profiling.services.model.persist.result.summary.DataDomainMetaDataIdentifier;
import com.valmeto.profiling.services.model.persist.result.summary.FunctionResultSummaryIdentifier;
import com.valmeto.profiling.services.model.persist.result.summary.InterSourceStructureAnalysisResultSummary;
import com.valmeto.profiling.services.model.persist.result.summary.PKFKDetailIdentifier;
import com.valmeto.profiling.services.model.persist.result.summary.PK_FK_AnalysisDetail;
import com.valmeto.profiling.services.model.persist.result.summary.ReferentialIntegrityAnalysisResultSummary;
import com.valmeto.profiling.services.util.exception.IdpMsg;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Reads the latest successful profile results for source groups and entities straight through JDBC
 * on the Hibernate session's connection. Table names are prefixed with the schema prefix derived
 * from the target connection.
 *
 * Builds profiling result objects from JDBC result sets, then sorts, names and de-duplicates them
 * per profile task.
 *
 * Loads the latest successful data domain results of a profile and arranges them by data domain
 * group. Domains that belong to no group are listed after the groups.
 */
public class ProfileResultGroupDAO {

	/**
	 * Every loader gets a new session from this factory through getSession and closes it in its
	 * finally block, so the DAO holds no open session between calls.
	 */
	private SessionFactory sessionFactory;


	/**
	 * Passed to DbUtil.getPrefixWithSchemaName on every query; the resulting prefix replaces each
	 * %n$s table placeholder, so all tables of a query are read from the same schema.
	 */
	private TargetConnectInfo defaultTargetConnection;

	/**
	 * Largest number of profile task IDs or data domain keys bound in one IN (...) list. For
	 * example, 230 task IDs are queried as batches of 100, 100 and 30.
	 */
	private final int STEP_INDEX = 100;
		
	/**
	 * Query text for the latest source-group summaries of one profile and one group type: the four
	 * placeholders take the schema prefix, the two bind parameters are the parent ID and group
	 * type, and the subquery keeps a summary row only if its run key is the highest successful run
	 * key for the same PT_ID. Rows come back ordered by group ID so that consecutive rows can be
	 * folded into one group.
	 */
	protected static final String GET_LATEST_PKFK_CLUSTERS_1 = "SELECT c1.SOURCE_GROUP_NAME, c1.TYPE, s1.* "
			+ "FROM %1$sIDP_SOURCE_GROUP c1, %2$sIDP_SOURCE_GROUP_SMRY s1 "
			+ "WHERE c1.PARENT_ID=? AND c1.SOURCE_GROUP_TYPE=? AND c1.SOURCE_GROUP_ID=s1.SOURCE_GROUP_ID AND "
			+ "s1.PROFILE_RUN_KEY IN (SELECT max(s2.PROFILE_RUN_KEY) "
			+ "FROM %3$sIDP_SOURCE_GROUP_SMRY s2, %4$sIDP_PROFILE_RUN rn "
			+ "WHERE s2.PROFILE_RUN_KEY=rn.PROFILE_RUN_KEY AND s2.PROFILE_VERSION_KEY=rn.PROFILE_VERSION_KEY AND "
			+ "s1.PT_ID=s2.PT_ID AND rn.RUN_STATUS='Success') ORDER BY s1.SOURCE_GROUP_ID, s1.PR_NAME";
	
	/**
	 * Same as the query above, but the subquery is limited to the task IDs in the %5$s placeholder
	 * list and grouped by PT_ID, so it yields one latest successful run key per listed task; a
	 * summary row is kept if its run key is one of those values.
	 */
	protected static final String GET_LATEST_PKFK_CLUSTERS_2 = "SELECT c1.SOURCE_GROUP_NAME, c1.TYPE, s1.* "
			+ "FROM %1$sIDP_SOURCE_GROUP c1, %2$sIDP_SOURCE_GROUP_SMRY s1 "
			+ "WHERE c1.PARENT_ID=? AND c1.SOURCE_GROUP_TYPE=? AND c1.SOURCE_GROUP_ID=s1.SOURCE_GROUP_ID AND "
			+ "s1.PROFILE_RUN_KEY IN (SELECT max(s2.PROFILE_RUN_KEY) "
			+ "FROM %3$sIDP_SOURCE_GROUP_SMRY s2, %4$sIDP_PROFILE_RUN rn "
			+ "WHERE s2.PROFILE_RUN_KEY=rn.PROFILE_RUN_KEY AND s2.PROFILE_VERSION_KEY=rn.PROFILE_VERSION_KEY AND "
			+ "s2.PT_ID IN (%5$s) AND rn.RUN_STATUS='Success' GROUP BY s2.PT_ID) "
			+ "ORDER BY s1.SOURCE_GROUP_ID, s1.PR_NAME";
	
	/**
	 * Query text for inferred PK-FK details of one source group: cd1 matches the requested
	 * records, cd2 finds every record row that shares the same version, run, function and row
	 * identifier, so both sides of each relationship come back. The order by ROW_IDENTIFIER then
	 * SEQ_NUMBER is what lets the row parser treat the first row of each identifier as parent and
	 * the second as child.
	 */
	protected static final String GET_LATEST_PKFK_CLUSTER_INFERENCE_DETAILS = "SELECT distinct "
			+ "cs.PR_ID as RECORD_ID, "
			+ "cs.SOURCE_ID, "
			+ "cs.PR_NAME as RECORD_NAME, "
			+ "cs.CONNECTION_NAME, "
			+ "cs.SOURCE_NAME, "
			+ "sa.*, "
			+ "pf.SEQ_NUMBER, "
			+ "pf.FIELD_NAME, "
			+ "pf.FIELD_POSITION, "
			+ "pf.IS_SOURCE_PK, "
			+ "rn.TIME_CREATED "
			+ "FROM %1$sIDP_SOURCE_GROUP_SMRY cs, "
			+ "%2$sIDP_SOURCE_GROUP_DETAILS_PKFK cd1, "
			+ "%3$sIDP_SOURCE_GROUP_DETAILS_PKFK cd2, "
			+ "%4$sIDP_PK_FK_RES_SMRY pf, "
			+ "%5$sIDP_ISSA_RES_SMRY sa, "
			+ "%6$sIDP_PROFILE_RUN rn "
			+ "WHERE cd1.SOURCE_GROUP_ID=? AND "
			+ "cd2.SOURCE_GROUP_ID=? AND "
			+ "cs.SOURCE_GROUP_ID=? AND "
			+ "cd1.PR_ID IN (%7$s) AND "
			+ "cs.PR_ID=cd2.PR_ID AND "
			+ "cs.PROFILE_RUN_KEY=cd2.PROFILE_RUN_KEY AND "
			+ "cs.PROFILE_VERSION_KEY=cd2.PROFILE_VERSION_KEY AND "
			+ "cd2.PROFILE_VERSION_KEY=cd1.PROFILE_VERSION_KEY AND "
			+ "cd2.PROFILE_RUN_KEY=cd1.PROFILE_RUN_KEY AND "
			+ "cd2.FUNCTION_KEY=cd1.FUNCTION_KEY AND "
			+ "cd2.ROW_IDENTIFIER=cd1.ROW_IDENTIFIER AND "
			+ "pf.PROFILE_VERSION_KEY=cd2.PROFILE_VERSION_KEY AND "
			+ "pf.PROFILE_RUN_KEY=cd2.PROFILE_RUN_KEY AND "
			+ "pf.FUNCTION_KEY=cd2.FUNCTION_KEY AND "
			+ "pf.ROW_IDENTIFIER=cd2.ROW_IDENTIFIER AND "
			+ "pf.SOURCE_ID=cs.SOURCE_ID AND "
			+ "rn.PROFILE_VERSION_KEY=cs.PROFILE_VERSION_KEY AND "
			+ "rn.PROFILE_RUN_KEY=cs.PROFILE_RUN_KEY AND "
			+ "sa.PROFILE_VERSION_KEY=cd2.PROFILE_VERSION_KEY AND "
			+ "sa.PROFILE_RUN_KEY=cd2.PROFILE_RUN_KEY AND "
			+ "sa.FUNCTION_KEY=cd2.FUNCTION_KEY AND "
			+ "sa.ROW_IDENTIFIER=cd2.ROW_IDENTIFIER "
			+ "ORDER BY sa.ROW_IDENTIFIER, pf.SEQ_NUMBER";
	
	/**
	 * Query text for verified PK-FK results: only rows flagged IS_VERIFIED=1 from successful runs,
	 * one row per join-condition field, with the field name resolved through the record and field
	 * views. The order by run key, function key, record, condition and field key groups all fields
	 * of one verified function together.
	 */
	protected static final String GET_PKFK_CLUSTER_VERIFICATION_DETAILS = "SELECT distinct rs.*, pr.TIME_CREATED, cd1.PR_ID, fj.CONDITION_ID, cf.FIELD_KEY, fd.FIELD_NAME "
			+ "FROM %1$sIDP_RIA_RES_SMRY rs, %2$sIDP_PROFILE_RUN pr, %3$sIDP_SOURCE_GROUP_DETAILS_PKFK cd, "
			+ "%4$sIDP_SOURCE_GROUP_DETAILS_PKFK cd1, %5$sIDP_FIELD_VIEW fd, %6$sIDP_FUNCTION_JOIN_CONDITIONS fj, "
			+ "%7$sIDP_JOIN_CONDITION_FIELDS cf, %8$sIDP_RECORD_VIEW rv, %9$sIDP_RECORD_DEFN rd "
			+ "WHERE cd.SOURCE_GROUP_ID=? AND cd.IS_VERIFIED=1 AND cd1.SOURCE_GROUP_ID=? AND cd1.IS_VERIFIED=1 AND cd.PR_ID IN (%10$s) AND "
			+ "cd1.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND cd1.PROFILE_RUN_KEY=cd.PROFILE_RUN_KEY AND "
			+ "cd1.FUNCTION_KEY=cd.FUNCTION_KEY AND cd1.ROW_IDENTIFIER=cd.ROW_IDENTIFIER AND "
			+ "cd1.PROFILE_VERSION_KEY=rs.PROFILE_VERSION_KEY AND cd1.PROFILE_RUN_KEY=rs.PROFILE_RUN_KEY AND "
			+ "cd1.FUNCTION_KEY=rs.FUNCTION_KEY AND cd1.ROW_IDENTIFIER=rs.ROW_IDENTIFIER AND "
			+ "cd1.PROFILE_VERSION_KEY=pr.PROFILE_VERSION_KEY AND cd1.PROFILE_RUN_KEY=pr.PROFILE_RUN_KEY AND pr.RUN_STATUS='Success' AND "
			+ "cf.FIELD_KEY=fd.FIELD_KEY AND "
			+ "fj.PROFILE_VERSION_KEY=cd1.PROFILE_VERSION_KEY AND fj.FUNCTION_KEY=cd1.FUNCTION_KEY AND "
			+ "cf.PROFILE_VERSION_KEY=cd1.PROFILE_VERSION_KEY AND cf.FUNCTION_KEY=cd1.FUNCTION_KEY AND "
			+ "cf.CONDITION_ID=fj.CONDITION_ID AND "
			+ "rd.PROFILE_VERSION_KEY=cd1.PROFILE_VERSION_KEY AND "
			+ "rv.RECORD_KEY=rd.RECORD_KEY AND "
			+ "rv.DBD_NAME=fd.DBD_NAME AND "
			+ "rv.PR_ID=cd1.PR_ID "
			+ "ORDER BY rs.PROFILE_RUN_KEY, rs.FUNCTION_KEY, cd1.PR_ID, fj.CONDITION_ID, cf.FIELD_KEY";
	/**
	 * Holds one verified PK-FK result together with its join key field names, split into a parent
	 * list and a child list whose entries pair up by position. Filled by
	 * constructVerifiedPKFKClusterDetails and populateVerificationResult, then compared against
	 * inferred results.
	 */
	private final class VerifiedPKFKResultSummaryDetails {
		private RecordFunctionResultSummaryDetails functionResultSummaryDetails;
		private List<String> parentKeyFieldNames;
		private List<String> childKeyFieldNames;

		/**
		 * Both lists start empty so that populateVerificationResult can append to them without
		 * null checks.
		 */
		public VerifiedPKFKResultSummaryDetails() {
			this.parentKeyFieldNames = new ArrayList<String>();
			this.childKeyFieldNames = new ArrayList<String>();
		}

		/**
		 * @param functionResultSummaryDetails
		 *            the functionResultSummaryDetails to set
		 */
		public void setFunctionResultSummaryDetails(
				RecordFunctionResultSummaryDetails functionResultSummaryDetails) {
			// Stores the detail object whose record IDs populateVerificationResult later fills in.
			this.functionResultSummaryDetails = functionResultSummaryDetails;
		}

		/**
		 * @return the functionResultSummaryDetails
		 */
		public RecordFunctionResultSummaryDetails getFunctionResultSummaryDetails() {
			return functionResultSummaryDetails;
		}

		/**
		 * @return the parentKeyFieldNames
		 */
		public List<String> getParentKeyFieldNames() {
			// Returns the live list; populateVerificationResult appends straight into it rather
			// than setting a new one.
			return parentKeyFieldNames;
		}

		/**
		 * @return the childKeyFieldNames
		 */
		public List<String> getChildKeyFieldNames() {
			return childKeyFieldNames;
		}
	}

	/**
	 * Data domain variant of the latest-summary query for all tasks of a profile: it has no TYPE
	 * column and drops summary rows whose PR_ID is '-'.
	 */
	protected static final String GET_LATEST_DATADOMAIN_CLUSTERS_1A = "SELECT c1.SOURCE_GROUP_NAME, s1.* "
			+ "FROM %1$sIDP_SOURCE_GROUP c1, %2$sIDP_SOURCE_GROUP_SMRY s1 "
			+ "WHERE c1.PARENT_ID=? AND c1.SOURCE_GROUP_TYPE=? AND c1.SOURCE_GROUP_ID=s1.SOURCE_GROUP_ID AND "
			+ "s1.PROFILE_RUN_KEY IN (SELECT max(s2.PROFILE_RUN_KEY) "
			+ "FROM %3$sIDP_SOURCE_GROUP_SMRY s2, %4$sIDP_PROFILE_RUN rn "
			+ "WHERE s2.PROFILE_RUN_KEY=rn.PROFILE_RUN_KEY AND s2.PROFILE_VERSION_KEY=rn.PROFILE_VERSION_KEY AND "
			+ "s1.PT_ID=s2.PT_ID AND rn.RUN_STATUS='Success') AND s1.PR_ID <> '-'";
	
	/**
	 * Lists, for the latest successful summaries, each data domain's group names by joining the
	 * domain whose name equals the source group name in the same version and run to its group
	 * rows; ordered by group name then domain name so rows of one group arrive together.
	 */
	protected static final String GET_LATEST_DATADOMAIN_CLUSTERS_1B = "SELECT c1.SOURCE_GROUP_NAME, "
			+ "s1.PROFILE_VERSION_KEY, s1.PROFILE_RUN_KEY, dg.DATA_DOMAIN_GROUP_NAME "
			+ "FROM %1$sIDP_SOURCE_GROUP c1, %2$sIDP_SOURCE_GROUP_SMRY s1, %3$sIDP_DATA_DOMAINS dm, %4$sIDP_DATA_DOMAIN_GRPS dg "
			+ "WHERE c1.PARENT_ID=? AND c1.SOURCE_GROUP_TYPE=? AND c1.SOURCE_GROUP_ID=s1.SOURCE_GROUP_ID AND "
			+ "s1.PROFILE_RUN_KEY IN (SELECT max(s2.PROFILE_RUN_KEY) "
			+ "FROM %5$sIDP_SOURCE_GROUP_SMRY s2, %6$sIDP_PROFILE_RUN rn "
			+ "WHERE s2.PROFILE_RUN_KEY=rn.PROFILE_RUN_KEY AND s2.PROFILE_VERSION_KEY=rn.PROFILE_VERSION_KEY AND "
			+ "s1.PT_ID=s2.PT_ID AND rn.RUN_STATUS='Success') AND s1.PR_ID <> '-' AND "
			+ "dm.PROFILE_VERSION_KEY=s1.PROFILE_VERSION_KEY AND dm.PROFILE_RUN_KEY=s1.PROFILE_RUN_KEY AND "
			+ "dm.DATA_DOMAIN_NAME=c1.SOURCE_GROUP_NAME AND dm.DATA_DOMAIN_KEY=dg.DATA_DOMAIN_KEY "
			+ "ORDER BY dg.DATA_DOMAIN_GROUP_NAME, c1.SOURCE_GROUP_NAME";
	
	/**
	 * Task-limited form of the data domain summary query, using the same per-task latest run key
	 * subquery as the PK-FK task query.
	 */
	protected static final String GET_LATEST_DATADOMAIN_CLUSTERS_2A = "SELECT c1.SOURCE_GROUP_NAME, s1.* "
			+ "FROM %1$sIDP_SOURCE_GROUP c1, %2$sIDP_SOURCE_GROUP_SMRY s1 "
			+ "WHERE c1.PARENT_ID=? AND c1.SOURCE_GROUP_TYPE=? AND c1.SOURCE_GROUP_ID=s1.SOURCE_GROUP_ID AND "
			+ "s1.PROFILE_RUN_KEY IN (SELECT max(s2.PROFILE_RUN_KEY) "
			+ "FROM %3$sIDP_SOURCE_GROUP_SMRY s2, %4$sIDP_PROFILE_RUN rn "
			+ "WHERE s2.PROFILE_RUN_KEY=rn.PROFILE_RUN_KEY AND s2.PROFILE_VERSION_KEY=rn.PROFILE_VERSION_KEY AND "
			+ "s2.PT_ID IN (%5$s) AND rn.RUN_STATUS='Success' GROUP BY s2.PT_ID) AND s1.PR_ID <> '-'";
	
	/**
	 * Task-limited form of the domain-to-group query; the task ID list fills %7$s and the
	 * remaining placeholders take the schema prefix.
	 */
	protected static final String GET_LATEST_DATADOMAIN_CLUSTERS_2B = "SELECT c1.SOURCE_GROUP_NAME, "
			+ "s1.PROFILE_VERSION_KEY, s1.PROFILE_RUN_KEY, dg.DATA_DOMAIN_GROUP_NAME "
			+ "FROM %1$sIDP_SOURCE_GROUP c1, %2$sIDP_SOURCE_GROUP_SMRY s1, %3$sIDP_DATA_DOMAINS dm, %4$sIDP_DATA_DOMAIN_GRPS dg "
			+ "WHERE c1.PARENT_ID=? AND c1.SOURCE_GROUP_TYPE=? AND c1.SOURCE_GROUP_ID=s1.SOURCE_GROUP_ID AND "
			+ "s1.PROFILE_RUN_KEY IN (SELECT max(s2.PROFILE_RUN_KEY) "
			+ "FROM %5$sIDP_SOURCE_GROUP_SMRY s2, %6$sIDP_PROFILE_RUN rn "
			+ "WHERE s2.PROFILE_RUN_KEY=rn.PROFILE_RUN_KEY AND s2.PROFILE_VERSION_KEY=rn.PROFILE_VERSION_KEY AND "
			+ "s2.PT_ID IN (%7$s) AND rn.RUN_STATUS='Success' GROUP BY s2.PT_ID) AND s1.PR_ID <> '-' AND "
			+ "dm.PROFILE_VERSION_KEY=s1.PROFILE_VERSION_KEY AND dm.PROFILE_RUN_KEY=s1.PROFILE_RUN_KEY AND "
			+ "dm.DATA_DOMAIN_NAME=c1.SOURCE_GROUP_NAME AND dm.DATA_DOMAIN_KEY=dg.DATA_DOMAIN_KEY "
			+ "ORDER BY dg.DATA_DOMAIN_GROUP_NAME, c1.SOURCE_GROUP_NAME";
	
	/**
	 * Query text for inferred data domain details of one source group: the subquery takes, for
	 * each requested record in the group, the highest successful run key, and the outer query
	 * keeps detail rows of those runs, ordered by record name, record ID and field name. The
	 * source group ID is bound three times and the record IDs fill %10$s.
	 */
	protected static final String GET_LATEST_DATADOMAIN_CLUSTER_INFERENCE_DETAILS = "SELECT "
			+ "cs.PR_ID as RECORD_ID, "
			+ "cs.PR_NAME as RECORD_NAME, "
			+ "cs.CONNECTION_NAME, "
			+ "cs.SOURCE_ID, "
			+ "cs.SOURCE_NAME, "
			+ "fd.FIELD_NAME, fd.NATIVE_FIELD_TYPE, fd.PRECISION, fd.SCALE, "
			+ "fn.FUNCTION_NAME, "
			+ "di.*, "
			+ "dm.DATA_DOMAIN_ID, dm.DATA_DOMAIN_NAME,"
			+ "dm.IS_DATA_INFERENCE, dm.IS_METADATA_INFERENCE, "
			+ "rn.TIME_CREATED "
			+ "FROM %1$sIDP_SOURCE_GROUP_DETAILS_DD cd, "
			+ "%2$sIDP_SOURCE_GROUP_SMRY cs, "
			+ "%3$sIDP_FIELD_VIEW fd, "
			+ "%4$sIDP_FUNCTION_VIEW fn, "
			+ "%5$sIDP_DATA_DOM_INF_RES_SMRY di, "
			+ "%6$sIDP_DATA_DOMAINS dm, "
			+ "%7$sIDP_PROFILE_RUN rn "
			+ "WHERE cd.SOURCE_GROUP_ID=? AND cs.SOURCE_GROUP_ID=? AND "
			+ "cs.PR_ID=cd.PR_ID AND "
			+ "cs.PROFILE_RUN_KEY=cd.PROFILE_RUN_KEY AND "
			+ "cs.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND "
			+ "di.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND "
			+ "di.PROFILE_RUN_KEY=cd.PROFILE_RUN_KEY AND "
			+ "di.FUNCTION_KEY=cd.FUNCTION_KEY AND "
			+ "di.ROW_IDENTIFIER=cd.ROW_IDENTIFIER AND "
			+ "fn.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND "
			+ "fn.FUNCTION_KEY=cd.FUNCTION_KEY AND "
			+ "fn.FIELD_KEY=fd.FIELD_KEY AND "
			+ "rn.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND rn.PROFILE_RUN_KEY=cd.PROFILE_RUN_KEY AND "
			+ "di.DATA_DOMAIN_KEY=dm.DATA_DOMAIN_KEY AND "
			+ "cd.PROFILE_RUN_KEY IN (SELECT max(cs1.PROFILE_RUN_KEY) "
			+ "FROM %8$sIDP_SOURCE_GROUP_SMRY cs1, %9$sIDP_PROFILE_RUN pr "
			+ "WHERE cs1.PROFILE_RUN_KEY=pr.PROFILE_RUN_KEY AND cs1.PROFILE_VERSION_KEY=pr.PROFILE_VERSION_KEY AND "
			+ "cs1.SOURCE_GROUP_ID=? AND cs1.PR_ID IN (%10$s) AND pr.RUN_STATUS='Success' "
			+ "GROUP BY cs1.PR_ID) "
			+ "ORDER BY cs.PR_NAME, cs.PR_ID, fd.FIELD_NAME";
	
	/**
	 * Loads the group rows for a list of data domain keys, ordered by key so that rows of one key
	 * are consecutive.
	 */
	protected static final String GET_LATEST_DATADOMAIN_CLUSTER_GROUP_DETAILS = "SELECT * FROM "
			+ "%1$sIDP_DATA_DOMAIN_GRPS WHERE DATA_DOMAIN_KEY IN(%2$s) ORDER BY DATA_DOMAIN_KEY, DATA_DOMAIN_GROUP_NAME";
	/**
	 * Entity counterpart of VerifiedPKFKResultSummaryDetails: a verified entity detail plus its
	 * positionally paired parent and child key field names.
	 */
	private final class VerifiedEntityResultSummaryDetails {
		private EntityResultSummaryDetail entityResultSummaryDetail;
		private List<String> parentKeyFieldNames;
		private List<String> childKeyFieldNames;

		/**
		 * Lists start empty so populateEntityVerificationResult can append without null checks.
		 */
		public VerifiedEntityResultSummaryDetails() {
			this.parentKeyFieldNames = new ArrayList<String>();
			this.childKeyFieldNames = new ArrayList<String>();
		}

		/**
		 * @param entityResultSummaryDetail
		 *            the entityResultSummaryDetail to set
		 */
		public void setFunctionResultSummaryDetails(
				EntityResultSummaryDetail entityResultSummaryDetail) {
			// Despite the setter's name, this stores the entity detail that
			// getEntityResultSummaryDetail returns.
			this.entityResultSummaryDetail = entityResultSummaryDetail;
		}

		/**
		 * @return the entityResultSummaryDetail
		 */
		public EntityResultSummaryDetail getEntityResultSummaryDetail() {
			return entityResultSummaryDetail;
		}

		/**
		 * @return the parentKeyFieldNames
		 */
		public List<String> getParentKeyFieldNames() {
			return parentKeyFieldNames;
		}

		/**
		 * @return the childKeyFieldNames
		 */
		public List<String> getChildKeyFieldNames() {
			return childKeyFieldNames;
		}
	}

	/**
	 * One latest summary row of a data domain source group: the record and source it covers plus
	 * the DataDomain key it was found under. The grouping builders mark it once it is placed under
	 * some domain group; any cluster still unmarked afterwards is listed on its own after the
	 * groups.
	 */
	private final class DataDomainCluster{
		private long clusterID;
		private String profileTaskID;
		private String profileRecordID;
		private String profileRecordName;
		private String sourceID;
		private String sourceType;
		private String sourceName;
		private DataDomain domainInfo;
		private boolean associatedWithDomainGroup;
		
		public DataDomainCluster(long clusterID, String profileTaskID, String profileRecordID,
				String profileRecordName, String sourceID, String sourceType,
				String sourceName, DataDomain domainInfo) {
			super();
			this.clusterID = clusterID;
			this.profileTaskID = profileTaskID;
			this.profileRecordID = profileRecordID;
			this.profileRecordName = profileRecordName;
			this.sourceID = sourceID;
			this.sourceType = sourceType;
			this.sourceName = sourceName;
			this.domainInfo = domainInfo;
			// Starts unassociated, so every cluster counts as ungrouped until a grouping pass
			// finds its domain in a group list.
			this.associatedWithDomainGroup = false;
		}
		
		public long getClusterID() {
			return clusterID;
		}
		public String getProfileTaskID() {
			return profileTaskID;
		}
		public String getProfileRecordID() {
			return profileRecordID;
		}
		public String getProfileRecordName() {
			return profileRecordName;
		}
		public String getSourceID() {
			return sourceID;
		}
		public String getSourceType() {
			return sourceType;
		}
		public String getSourceName() {
			return sourceName;
		}
		/**
		 * True until markAsGroupAssociated is called; the builders use this to collect domains
		 * that belong to no group.
		 */
		public boolean isOrphanDomain(){
			return !this.associatedWithDomainGroup;
		}
		/**
		 * Called for each group the domain appears in; repeated calls leave it marked.
		 */
		public void markAsGroupAssociated(){
			this.associatedWithDomainGroup = true;
		}
		public DataDomain getDataDomainInfo(){
			return domainInfo;
		}
	}
	
	/**
	 * Value key for a data domain: name, profile version key and run key. It is the key of the
	 * domains map and the element type of each group's domain list, so a group entry finds its
	 * cluster only when all three fields match.
	 */
	private final class DataDomain{
		/**
		 * Cached hash code; 0 means not yet computed, so a hash that really is 0 is recomputed on
		 * each call with the same result.
		 */
		private int hash = 0;
		private final String domainName;
		private final long profileVersionKey;
		private final long profileRunKey;
		
		/**
		 * All three fields are final, which keeps the cached hash valid for the object's lifetime.
		 */
		public DataDomain(String domainName, long profileVersionKey,
				long profileRunKey) {
			super();
			this.domainName = domainName;
			this.profileVersionKey = profileVersionKey;
			this.profileRunKey = profileRunKey;
		}	
		
		/**
		 * Two keys are equal only when they are the same class and have equal name, version key
		 * and run key; null and other types give false.
		 */
		@Override
	    public boolean equals(Object key1){
			if(null==key1){
				return false;
			}
			
	        if (this == key1) {
	            return true;
	        }
	        // Comparing getClass rather than using instanceof keeps equality symmetric for any
	        // subclass.
	        if (getClass() != key1.getClass()) {
	            return false;
	        }
	        DataDomain k1 = (DataDomain)key1;
	        return domainName.equals(k1.domainName) && 
	        		profileVersionKey==k1.profileVersionKey && profileRunKey==k1.profileRunKey;
	    }

	    /**
	     * Uses the same fields as equals, so equal keys always produce equal hashes.
	     */
	    @Override
	    public int hashCode(){
	        // Each long is folded into an int by XORing its high and low halves, as Long.hashCode
	        // does, and added to the name's hash. For example, key 5 contributes 5, and key
	        // 4294967297 (2^32 + 1) becomes 4294967296, which casts to 0.
	        if (0 == hash) {
				hash = domainName.hashCode() + (int)(profileVersionKey^(profileVersionKey>>>32)) +
						(int)(profileRunKey^(profileRunKey>>>32));
			}
			return hash;
	    }
	    
	    public String getDomainName(){
	    	return domainName;
	    }
	    public long getProfileVersionKey(){
	    	return profileVersionKey;
	    }
	    public long getProfileRunKey(){
	    	return profileRunKey;
	    }
	}

	/**
	 * Query text for verified data domain results: verified detail rows of successful runs for the
	 * requested records, with record and source details taken from the record view, ordered by run
	 * key, function key, record name, record ID and field name.
	 */
	protected final static String GET_DATADOMAIN_CLUSTER_VERIFICATION_DETAILS = "SELECT rv.PR_ID as RECORD_ID, rv.CONNECTION_NAME, rv.PR_NAME as RECORD_NAME, " +
														   "rv.DBD_NAME as SOURCE_ID, rv.RECORD_NAME as SOURCE_NAME, fd.FIELD_NAME, " +
														   "fd.NATIVE_FIELD_TYPE, fd.PRECISION, fd.SCALE, fn.FUNCTION_NAME, " +
														   "di.*, dm.DATA_DOMAIN_ID, dm.DATA_DOMAIN_NAME," +
														   "dm.IS_DATA_INFERENCE, dm.IS_METADATA_INFERENCE, " +
														   "rn.TIME_CREATED " +
														   "FROM %1$sIDP_SOURCE_GROUP_DETAILS_DD cd, " +
														   "%2$sIDP_FIELD_VIEW fd, %3$sIDP_FUNCTION_VIEW fn, " +
														   "%4$sIDP_DATA_DOM_INF_RES_SMRY di, %5$sIDP_DATA_DOMAINS dm, " +
														   "%6$sIDP_PROFILE_RUN rn, %7$sIDP_RECORD_VIEW rv, %8$sIDP_RECORD_DEFN rd " +
														   "WHERE cd.SOURCE_GROUP_ID=? AND cd.IS_VERIFIED=1 AND cd.PR_ID IN (%9$s) " +
														   "AND di.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY " +
														   "AND di.PROFILE_RUN_KEY=cd.PROFILE_RUN_KEY " +
														   "AND di.FUNCTION_KEY=cd.FUNCTION_KEY " +
														   "AND di.ROW_IDENTIFIER=cd.ROW_IDENTIFIER " +
														   "AND fn.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY " +
														   "AND fn.FUNCTION_KEY=cd.FUNCTION_KEY " +
														   "AND fn.FIELD_KEY=fd.FIELD_KEY " +
														   "AND di.DATA_DOMAIN_KEY=dm.DATA_DOMAIN_KEY " +
														   "AND rn.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY " +
														   "AND rn.PROFILE_RUN_KEY=cd.PROFILE_RUN_KEY " +
														   "AND rn.RUN_STATUS='Success' " +
														   "AND rd.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY " +
														   "AND rv.RECORD_KEY=rd.RECORD_KEY " +
														   "AND rv.DBD_NAME=fd.DBD_NAME " +
														   "AND rv.PR_ID=cd.PR_ID " +
														   "ORDER BY di.PROFILE_RUN_KEY, di.FUNCTION_KEY, rv.PR_NAME, rv.PR_ID, fd.FIELD_NAME";

	/**
	 * Returns a new DAO with neither session factory nor target connection set; both setters must
	 * be called before any query.
	 */
	static public ProfileResultGroupDAO newInstance()
	{
		return new ProfileResultGroupDAO();
	}

	/**
	 * Every loader opens sessions from this factory, so it must be set before the first call.
	 */
	public void setSessionFactory(SessionFactory sessionFactory)
	{
		this.sessionFactory = sessionFactory;
	}

	/**
	 * Used only to derive the schema prefix for table names; a different target connection changes
	 * which schema every later query reads.
	 */
	public void setTargetConnectInfo(TargetConnectInfo targetConnectInfo)
	{
		defaultTargetConnection = targetConnectInfo;
	}

	/**
	 * Picks the PK-FK or data domain loader by type name. Any other type gives an empty list; the
	 * type must not be null because equals is called on it.
	 */
	public List<ProfileResultGroup> getLatestResultGroups(ProfileIdentifier profileID,String resultGroupType)
	{
		if(resultGroupType.equals("PKFK"))
		{
			return getLatestPKFKClusters(profileID);
		}
		else if(resultGroupType.equals("DATADOMAIN"))
		{
			return getLatestDataDomainClusters(profileID);
		}
		// Unknown group types return a new empty list rather than null.
		return new ArrayList<ProfileResultGroup>();
	}
	
	/**
	 * Same dispatch as above but limited to the given profile tasks; the loaders drop duplicate
	 * task IDs before querying.
	 */
	public List<ProfileResultGroup> getLatestResultGroups(ProfileIdentifier profileID,String resultGroupType, List<ProfileTaskIdentifier> profileTaskIDs) 
	{
		if(resultGroupType.equals("PKFK"))
		{
			return getLatestPKFKClusters(profileID, profileTaskIDs);
		}
		else if(resultGroupType.equals("DATADOMAIN"))
		{
			return getLatestDataDomainClusters(profileID,profileTaskIDs);
		}
		return new ArrayList<ProfileResultGroup>();
	}
	
	/**
	 * Dispatches on the group type stored in the identifier. For a type other than PKFK or
	 * DATADOMAIN the result carries only a copy of the identifier and no summary details.
	 */
	public ProfileRecordGroupDetails getLatestRecordGroupDetails(ProfileRecordGroupIdentifier recordGroupID,
			List<ProfileableRecordIdentifier> profileRecordIDs,boolean mergeVerificationResults)
	{
		if(recordGroupID.getRecordGroupType().equals("PKFK"))
		{
			return getLatestPKFKClusterDetails(recordGroupID,profileRecordIDs,mergeVerificationResults);
		}
		else if(recordGroupID.getRecordGroupType().equals("DATADOMAIN"))
		{
			return getLatestDataDomainClusterDetails(recordGroupID,profileRecordIDs,mergeVerificationResults);
		}

		// Falls back to a details object with the identity copied and no results.
		return createClusterDetails(recordGroupID);
	}
	
	/**
	 * Entity results are read from the PK-FK source groups, so this returns the same groups as the
	 * PK-FK loader but built as EntityResult objects.
	 */
	public List<EntityResult> getEntityResults(ProfileIdentifier profileIdentifier)
	{
		return getLatestEntityResults(profileIdentifier);
	}

	public List<EntityResult> getEntityResults(ProfileIdentifier profileIdentifier, List<ProfileTaskIdentifier> profileTaskIDs)
	{
		return getLatestEntityResults(profileIdentifier, profileTaskIDs);
	}
	
	/**
	 * Returns only inferred entity details; the loader it calls keeps its verification branch
	 * switched off.
	 */
	public EntityResultDetail getEntityResultDetails(EntityIdentifier entityIdentifier, List<ProfileableRecordIdentifier> profileRecordIDs)
	{
		return getLatestEntityResultDetails(entityIdentifier, profileRecordIDs);
	}

	/**
	 * Loads the latest data domains and their group memberships and arranges them into grouped and
	 * ungrouped results.
	 */
	public DataDomainInferenceResult getDataDomainResults(ProfileIdentifier profileIdentifier)
	{
		return getLatestDataDomainResults(profileIdentifier);
	}

	/**
	 * This overload does not merge verified results, because the method it calls fixes its merge
	 * flag to false.
	 */
	public DataDomainResultDetail getDataDomainResultDetails(DataDomainIdentifier dataDomainIdentifier, List<ProfileableRecordIdentifier> profileRecordIDs)
	{
		return getLatestDataDomainResultDetails(dataDomainIdentifier, profileRecordIDs);
	}

	/**
	 * Merges verified results into the inferred ones only when mergeVerificationResults is true.
	 */
	public DataDomainResultDetail getDataDomainResultDetails(DataDomainIdentifier dataDomainIdentifier, List<ProfileableRecordIdentifier> profileRecordIDs, boolean mergeVerificationResults)
	{
		return getLatestDataDomainResultDetails(dataDomainIdentifier, profileRecordIDs, mergeVerificationResults);
	}

	/**
	 * Opens a new session on each call; the caller owns it and must close it, which each loader
	 * does through DbUtil.closeSession in its finally block.
	 */
	private Session getSession()
	{
		return sessionFactory.openSession();
	}
	
	/**
	 * Builds a details object whose identifier is a new copy of the caller's, so later changes to
	 * the returned identity do not touch the caller's object.
	 */
	private ProfileRecordGroupDetails createClusterDetails(ProfileRecordGroupIdentifier recordGroupID)
	{
		// The model objects are created through their ICLASS factories rather than constructors,
		// which is why every creation needs a cast.
		ProfileRecordGroupIdentifier groupIdentity = (ProfileRecordGroupIdentifier) ProfileRecordGroupIdentifier.ICLASS.create();
		groupIdentity.setRecordGroupID(recordGroupID.getRecordGroupID());
		groupIdentity.setRecordGroupName(recordGroupID.getRecordGroupName());
		groupIdentity.setRecordGroupType(recordGroupID.getRecordGroupType());
		groupIdentity.setParentID(recordGroupID.getParentID());		
		groupIdentity.setProfileRecordGroupType(recordGroupID.getProfileRecordGroupType());

		ProfileRecordGroupDetails groupDetails = (ProfileRecordGroupDetails) ProfileRecordGroupDetails.ICLASS.create();
		groupDetails.setIdentity(groupIdentity);		
		return groupDetails;
	}

	/**
	 * Same copying as createClusterDetails, for data domain details; only the result ID, name and
	 * parent ID are copied.
	 */
	private DataDomainResultDetail createDataDomainDetails(DataDomainIdentifier recordGroupID)
	{
		DataDomainIdentifier groupIdentity = (DataDomainIdentifier) DataDomainIdentifier.ICLASS.create();
		groupIdentity.setDataDomainResultID(recordGroupID.getDataDomainResultID());
		groupIdentity.setDataDomainName(recordGroupID.getDataDomainName());
		groupIdentity.setParentID(recordGroupID.getParentID());

		DataDomainResultDetail groupDetails = (DataDomainResultDetail) DataDomainResultDetail.ICLASS.create();
		groupDetails.setIdentity(groupIdentity);
		return groupDetails;
	}

	/**
	 * Copies the entity ID, name, parent ID and type into a new identifier before wrapping it in
	 * the detail object.
	 */
	private EntityResultDetail createEntityResultDetails(EntityIdentifier entityIdentifier)
	{
		EntityIdentifier entityID = (EntityIdentifier) EntityIdentifier.ICLASS.create();
		entityID.setEntityID(entityIdentifier.getEntityID());
		entityID.setEntityName(entityIdentifier.getEntityName());
		entityID.setParentID(entityIdentifier.getParentID());
		entityID.setEntityType(entityIdentifier.getEntityType());

		EntityResultDetail entityResultDetails = (EntityResultDetail) EntityResultDetail.ICLASS.create();
		entityResultDetails.setIdentity(entityID);
		return entityResultDetails;
	}

	/**
	 * Removes repeated task IDs by comparing ID strings, keeping the first occurrence and the
	 * original order. For example, tasks A, B, A become A, B. Null lists and lists of zero or one
	 * entries are returned as the same object.
	 */
	private List<ProfileTaskIdentifier> dedupePTIDs(List<ProfileTaskIdentifier> profileTaskIDs)
	{
		// Lists with fewer than two entries cannot contain duplicates, so they skip the quadratic
		// scan.
		if(null != profileTaskIDs && profileTaskIDs.size() > 1)
		{
			List<ProfileTaskIdentifier> uniqueProfileTaskIDs = new ArrayList<ProfileTaskIdentifier>();
			for(ProfileTaskIdentifier id : profileTaskIDs)
			{
				boolean bAlreadySeen = false;
				for(ProfileTaskIdentifier id1 : uniqueProfileTaskIDs)
				{
					// Duplicates are judged by the task ID string, not by object identity, so two
					// separate identifier objects with the same ID count as one.
					if(id1.getProfileTaskID().equals(id.getProfileTaskID()))
					{
						bAlreadySeen = true;
						break;
					}
				}
				if(!bAlreadySeen)
				{
					uniqueProfileTaskIDs.add(id);
				}
			}
			return uniqueProfileTaskIDs;
		}
		// For null input this returns null, and callers that then call size would fail.
		return profileTaskIDs;
	}

	/**
	 * Same first-occurrence de-duplication as dedupePTIDs, keyed on the profileable record ID
	 * string. For example, records R1, R2, R1, R3 become R1, R2, R3.
	 */
	private List<ProfileableRecordIdentifier> dedupePRIDs(List<ProfileableRecordIdentifier> profileRecordIDs)
	{
		if(null != profileRecordIDs && profileRecordIDs.size() > 1)
		{
			List<ProfileableRecordIdentifier> uniqueProfileRecordIDs = new ArrayList<ProfileableRecordIdentifier>();
			for(ProfileableRecordIdentifier id : profileRecordIDs)
			{
				boolean bAlreadySeen = false;
				for(ProfileableRecordIdentifier id1 : uniqueProfileRecordIDs)
				{
					if(id1.getProfileableRecordID().equals(id.getProfileableRecordID()))
					{
						bAlreadySeen = true;
						break;
					}
				}
				if(!bAlreadySeen)
				{
					uniqueProfileRecordIDs.add(id);
				}
			}
			return uniqueProfileRecordIDs;
		}
		return profileRecordIDs;
	}

	/**
	 * Loads every PK-FK source group of the profile with the summaries of its latest successful
	 * run in one query, then sorts the groups and gives them display names. Sorting must come
	 * first because the naming pass numbers groups in list order and restarts at each new task.
	 */
	private List<ProfileResultGroup> getLatestPKFKClusters(ProfileIdentifier profileID)
	{
		List<ProfileResultGroup> clusters = new ArrayList<ProfileResultGroup>();
		Session session = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try
		{
			// The profile ID is bound as the PARENT_ID of the source groups.
			String parentID = profileID.getProfileID();
			session = getSession();
			
			// The same prefix fills all four table placeholders in the query below.
			String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
			// The subquery is correlated on PT_ID, so each task keeps only the summary rows of its
			// own highest successful run key.
			String sqlQuery = String.format("SELECT c1.SOURCE_GROUP_NAME, c1.TYPE, s1.* FROM %1$sIDP_SOURCE_GROUP c1, %2$sIDP_SOURCE_GROUP_SMRY s1 WHERE c1.PARENT_ID=? AND c1.SOURCE_GROUP_TYPE=? AND c1.SOURCE_GROUP_ID=s1.SOURCE_GROUP_ID AND s1.PROFILE_RUN_KEY IN (SELECT max(s2.PROFILE_RUN_KEY) FROM %3$sIDP_SOURCE_GROUP_SMRY s2, %4$sIDP_PROFILE_RUN rn WHERE s2.PROFILE_RUN_KEY=rn.PROFILE_RUN_KEY AND s2.PROFILE_VERSION_KEY=rn.PROFILE_VERSION_KEY AND s1.PT_ID=s2.PT_ID AND rn.RUN_STATUS='Success') ORDER BY s1.SOURCE_GROUP_ID, s1.PR_NAME",
											schemaName,schemaName,schemaName,schemaName);
			// The statement is prepared on the JDBC connection under the Hibernate session; it and
			// its result set are closed in finally before the session.
			stmt = session.connection().prepareStatement(sqlQuery);
			stmt.setString(1, parentID);
			// Binds the group type so only PK-FK source groups are returned.
			stmt.setString(2, "PKFK");
			rs = stmt.executeQuery();
						
			// Rows arrive ordered by SOURCE_GROUP_ID, which lets constructPKFKClusters start a new
			// group each time the ID changes.
			constructPKFKClusters(parentID,rs,clusters);
		}
		catch (SQLException e)
		{
			// Any SQL failure is rethrown as a DataAccessException carrying the cannot-fetch
			// message, after the finally block has released the resources.
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		}
		finally
		{
			// Closes in reverse order of creation: result set, then statement, then session.
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}

		// Orders groups by task, puts Others groups last within a task and larger groups first,
		// which the naming pass then numbers.
		sortClustersWithinEachTask(clusters);
		setUserFriendlyPKFKClusterNames(clusters);
		
		return clusters;
	}
	
	/**
	 * Task-limited PK-FK loader: drops duplicate task IDs, queries them in batches of STEP_INDEX,
	 * appends every batch's groups to one list, then sorts and names across all batches together.
	 */
	private List<ProfileResultGroup> getLatestPKFKClusters(ProfileIdentifier profileID, List<ProfileTaskIdentifier> profileTaskIDs) 
	{
		List<ProfileResultGroup> clusters = new ArrayList<ProfileResultGroup>();
		
		// Duplicate task IDs are removed first so no ID is bound twice and the batch count is
		// based on distinct tasks.
		List<ProfileTaskIdentifier> uniqueProfileTaskIDs = dedupePTIDs(profileTaskIDs);
		int nProfileTaskCount = uniqueProfileTaskIDs.size();
		
		// With no tasks there is nothing to query, and returning early avoids opening a session
		// and building an empty IN list.
		if(0 == nProfileTaskCount)
		{
			return clusters;
		}
		
		Session session = null;		
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try
		{
			String parentID = profileID.getProfileID();
			session = getSession();
			
			String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
			
			// Profile task IDs are queried in batches of at most 100 per IN clause
			int startIndex = 0;
			int endIndex = 0;
			do
			{
				// Ends the batch at the task count or 100 past its start, whichever is smaller.
				// With 230 tasks the batches are [0,100), [100,200) and [200,230).
				endIndex = nProfileTaskCount < (startIndex + STEP_INDEX) ? nProfileTaskCount : startIndex + STEP_INDEX;
				int nSubPTCount = endIndex-startIndex;
				// Builds one placeholder per task in the batch; a batch of 3 yields "?,?,?", and a
				// batch of 1 yields "?".
				String strPTIDsParameter = "?";
				for(int i=1;i<nSubPTCount;i++)
				{
					strPTIDsParameter += ",?";
				}
				
				// The placeholder list fills %5$s; the other four placeholders take the schema
				// prefix.
				String sqlQuery = String.format("SELECT c1.SOURCE_GROUP_NAME, c1.TYPE, s1.* FROM %1$sIDP_SOURCE_GROUP c1, %2$sIDP_SOURCE_GROUP_SMRY s1 WHERE c1.PARENT_ID=? AND c1.SOURCE_GROUP_TYPE=? AND c1.SOURCE_GROUP_ID=s1.SOURCE_GROUP_ID AND s1.PROFILE_RUN_KEY IN (SELECT max(s2.PROFILE_RUN_KEY) FROM %3$sIDP_SOURCE_GROUP_SMRY s2, %4$sIDP_PROFILE_RUN rn WHERE s2.PROFILE_RUN_KEY=rn.PROFILE_RUN_KEY AND s2.PROFILE_VERSION_KEY=rn.PROFILE_VERSION_KEY AND s2.PT_ID IN (%5$s) AND rn.RUN_STATUS='Success' GROUP BY s2.PT_ID) ORDER BY s1.SOURCE_GROUP_ID, s1.PR_NAME",
												schemaName,schemaName,schemaName,schemaName,strPTIDsParameter);
				// Release the previous batch's result set and statement before preparing this one
				DbUtil.closeResultSet(rs);
				rs = null;
				DbUtil.closeStatement(stmt);
				// A new statement is prepared for each batch because the number of placeholders
				// can differ between batches.
				stmt = session.connection().prepareStatement(sqlQuery);
				stmt.setString(1, parentID);
				stmt.setString(2, "PKFK");
				// Parameters 1 and 2 hold the parent ID and group type, so the task IDs of the
				// batch start at parameter 3.
				for(int j=0;j<nSubPTCount;j++)
				{
					stmt.setString(j+3, uniqueProfileTaskIDs.get(startIndex+j).getProfileTaskID());
				}
				
				rs = stmt.executeQuery();
							
				// Each batch appends its groups to the shared list; sorting and naming wait until
				// every batch has been read.
				constructPKFKClusters(parentID,rs,clusters);		
				
				// The next batch starts where this one ended; the loop ends once every task has
				// been bound.
				startIndex = endIndex;
				
			} while (startIndex < nProfileTaskCount);
		}
		catch (SQLException e)
		{
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		}
		finally
		{
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}
		
		// Sorting runs over the merged list, so groups from different batches end up in one
		// task-ordered sequence before naming.
		sortClustersWithinEachTask(clusters);
		setUserFriendlyPKFKClusterNames(clusters);
		
		return clusters;
	}

	/**
	 * Reads the same PK-FK source groups as getLatestPKFKClusters but builds EntityResult objects,
	 * then sorts them and gives them display names.
	 */
	private List<EntityResult> getLatestEntityResults(ProfileIdentifier profileIdentifier) 
	{
		List<EntityResult> clusters = new ArrayList<EntityResult>();
		Session session = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try
		{
			String parentID = profileIdentifier.getProfileID();
			session = getSession();
			
			String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
			// Same query as the PK-FK loader: latest successful run per task, ordered by source
			// group ID.
			String sqlQuery = String.format("SELECT c1.SOURCE_GROUP_NAME, c1.TYPE, s1.* FROM %1$sIDP_SOURCE_GROUP c1, %2$sIDP_SOURCE_GROUP_SMRY s1 WHERE c1.PARENT_ID=? AND c1.SOURCE_GROUP_TYPE=? AND c1.SOURCE_GROUP_ID=s1.SOURCE_GROUP_ID AND s1.PROFILE_RUN_KEY IN (SELECT max(s2.PROFILE_RUN_KEY) FROM %3$sIDP_SOURCE_GROUP_SMRY s2, %4$sIDP_PROFILE_RUN rn WHERE s2.PROFILE_RUN_KEY=rn.PROFILE_RUN_KEY AND s2.PROFILE_VERSION_KEY=rn.PROFILE_VERSION_KEY AND s1.PT_ID=s2.PT_ID AND rn.RUN_STATUS='Success') ORDER BY s1.SOURCE_GROUP_ID, s1.PR_NAME",
											schemaName,schemaName,schemaName,schemaName);
			stmt = session.connection().prepareStatement(sqlQuery);
			stmt.setString(1, parentID);
			// Entity results are read from PK-FK source groups, so the bound group type is PKFK.
			stmt.setString(2, "PKFK");
			rs = stmt.executeQuery();
						
			// Relies on the group-ID ordering to fold consecutive rows into one EntityResult.
			constructEntityResults(parentID,rs,clusters);
		}
		catch (SQLException e)
		{
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		}
		finally
		{
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}

		// Sorting before naming matters because names are numbered in list order per task.
		sortEntityWithinEachTask(clusters);
		setUserFriendlyEntityNames(clusters);
		
		return clusters;
			
	}

	
	/**
	 * Task-limited entity loader: same batching, binding and post-processing as the task-limited
	 * PK-FK loader, building EntityResult objects.
	 */
	private List<EntityResult> getLatestEntityResults(ProfileIdentifier profileID, List<ProfileTaskIdentifier> profileTaskIDs) 
	{
		List<EntityResult> clusters = new ArrayList<EntityResult>();
		
		// Duplicate task IDs are dropped so each distinct task is bound once; with none left the
		// method returns before opening a session.
		List<ProfileTaskIdentifier> uniqueProfileTaskIDs = dedupePTIDs(profileTaskIDs);
		int nProfileTaskCount = uniqueProfileTaskIDs.size();
		
		if(0 == nProfileTaskCount)
		{
			return clusters;
		}
		
		Session session = null;		
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try
		{
			String parentID = profileID.getProfileID();
			session = getSession();
			
			String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
			
			// Profile task IDs are queried in batches of at most 100 per IN clause
			int startIndex = 0;
			int endIndex = 0;
			do
			{
				// Batch end is min(task count, start + 100); for example 150 tasks give batches of
				// 100 and 50.
				endIndex = nProfileTaskCount < (startIndex + STEP_INDEX) ? nProfileTaskCount : startIndex + STEP_INDEX;
				int nSubPTCount = endIndex-startIndex;
				String strPTIDsParameter = "?";
				for(int i=1;i<nSubPTCount;i++)
				{
					strPTIDsParameter += ",?";
				}
				
				String sqlQuery = String.format("SELECT c1.SOURCE_GROUP_NAME, c1.TYPE, s1.* FROM %1$sIDP_SOURCE_GROUP c1, %2$sIDP_SOURCE_GROUP_SMRY s1 WHERE c1.PARENT_ID=? AND c1.SOURCE_GROUP_TYPE=? AND c1.SOURCE_GROUP_ID=s1.SOURCE_GROUP_ID AND s1.PROFILE_RUN_KEY IN (SELECT max(s2.PROFILE_RUN_KEY) FROM %3$sIDP_SOURCE_GROUP_SMRY s2, %4$sIDP_PROFILE_RUN rn WHERE s2.PROFILE_RUN_KEY=rn.PROFILE_RUN_KEY AND s2.PROFILE_VERSION_KEY=rn.PROFILE_VERSION_KEY AND s2.PT_ID IN (%5$s) AND rn.RUN_STATUS='Success' GROUP BY s2.PT_ID) ORDER BY s1.SOURCE_GROUP_ID, s1.PR_NAME",
												schemaName,schemaName,schemaName,schemaName,strPTIDsParameter);
				// Release the previous batch's result set and statement before preparing this one
				DbUtil.closeResultSet(rs);
				rs = null;
				DbUtil.closeStatement(stmt);
				stmt = session.connection().prepareStatement(sqlQuery);
				stmt.setString(1, parentID);
				// Group type is bound as PKFK, matching the non-batched entity loader.
				stmt.setString(2, "PKFK");
				for(int j=0;j<nSubPTCount;j++)
				{
					// Task IDs follow the parent ID and type, so they start at parameter 3.
					stmt.setString(j+3, uniqueProfileTaskIDs.get(startIndex+j).getProfileTaskID());
				}
				
				rs = stmt.executeQuery();
							
				// Appends this batch's entities; sorting and naming happen once after all batches.
				constructEntityResults(parentID,rs,clusters);		
				
				startIndex = endIndex;
				
			} while (startIndex < nProfileTaskCount);
		}
		catch (SQLException e)
		{
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		}
		finally
		{
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}
		
		// Sorts across all batches before numbering names per task.
		sortEntityWithinEachTask(clusters);
		setUserFriendlyEntityNames(clusters);
		
		return clusters;
	}


	/**
	 * Largest number of profileable record IDs bound in one IN list by the detail loaders; 250
	 * records are queried as 100, 100 and 50.
	 */
	private static final int RECORD_GROUP_ENTITY_QUERY_PARAM_LIMIT   = 100;

	/**
	 * Gives each distinct string a short code, starting at 1, so PK-FK details can refer to
	 * record, source, relation and connection strings by code. One handler is shared across all
	 * batches of a detail request, so a string keeps the same code throughout; the map is then
	 * turned into the string table returned with the details.
	 */
	private class StringValueHandler {
		/**
		 * Maps each string to its code; getPKFK details later turn each entry into a StringValue.
		 */
		private Map<String, Short> valRefMap;
		/**
		 * Last code given out; it starts at 0 so the first string gets 1, and after 32767 distinct
		 * strings the short increment wraps to negative values.
		 */
		private short intValIndx;

		/**
		 * The counter is not reset, so a new handler must be created for each detail request to
		 * restart codes at 1.
		 */
		public StringValueHandler() {
			valRefMap = new HashMap<String, Short>();
		}

		/**
		 * @return the valRefMap
		 */
		public Map<String, Short> getValRefMap() {
			return valRefMap;
		}

		/**
		 * @param valRefMap
		 *            the valRefMap to set
		 */
		public void setValRefMap(Map<String, Short> valRefMap) {
			this.valRefMap = valRefMap;
		}

		/**
		 * Method will get the short value corresponding to the string value in
		 * the valRefMap. If short value is not available, then it creates a new
		 * short value and stores in the valRefMap and returns the short value
		 *
		 * @param strValue
		 * @return short valRefMap.get(strValue)
		 */
		public Short getIntValue(String strValue) {
			// Looks the string up first so repeated strings reuse their code. For example, "A"
			// gets 1, "B" gets 2, and "A" again returns 1. A null string is also a valid HashMap
			// key and gets its own code.
			Short intVal = valRefMap.get(strValue);
			// Only unseen strings advance the counter, so codes are dense in order of first
			// appearance.
			if (intVal == null) {
				intValIndx++;
				valRefMap.put(strValue, intValIndx);
			}
			// Reads back from the map so both the new and the existing case return the stored
			// boxed value.
			return valRefMap.get(strValue);
		}
	}

	/**
	 * Builds PK-FK cluster details for the given records: inferred results are loaded with string
	 * codes, the code table is turned into StringValue entries, and when requested, verified
	 * results that belong to a newer run are attached to their matching inferred results.
	 */
	private ProfileRecordGroupDetails getLatestPKFKClusterDetails(
			ProfileRecordGroupIdentifier recordGroupID,
			List<ProfileableRecordIdentifier> profileRecordIDs,
			boolean mergeVerificationResults) {
		//eliminate duplicate input records, if exists.
		List<ProfileableRecordIdentifier> uniqueProfileRecordIDs = dedupePRIDs(profileRecordIDs);

		// The group ID is bound into every detail query for this cluster.
		long clusterID = recordGroupID.getRecordGroupID();
		//fetch latest inferred profiling results
		StringValueHandler stringValueHandler=new StringValueHandler();
		// The handler is filled during this call, so the string table can only be built after it
		// returns.
		List<RecordFunctionResultSummaryDetails> inferredResults = this
				.getLatestInferredPKFKClusterDetails(clusterID,
						uniqueProfileRecordIDs, stringValueHandler);

		//Now create and populate the string values
		Map<String, Short> valRefMap=stringValueHandler.getValRefMap();
		//create ProfileRecordGroupDetails object. This is the return object
		ProfileRecordGroupDetails profileClusterDetails=createClusterDetails(recordGroupID);

		// Emits one StringValue per distinct string, so callers can decode the short codes stored
		// in the results.
		for(String strValue:valRefMap.keySet()){
			StringValue stringValue=(StringValue) StringValue.ICLASS.create();
			stringValue.setStringIntValue(valRefMap.get(strValue));
			stringValue.setStringValue(strValue);
			profileClusterDetails.getStringValues().add(stringValue);
		}
		//Create a reverse lookup to get back the string value of the each
		//string integer
		Map<Short,String> refValMap=new HashMap<Short, String>();
		for(StringValue stringValue:profileClusterDetails.getStringValues()) {
			refValMap.put(stringValue.getStringIntValue(), stringValue.getStringValue());
		}
		//populate inferred results in to ProfileRecordGroupDetails object.
		if (mergeVerificationResults) {
			// Verified results carry plain record IDs rather than codes, which is why the merge
			// needs the reverse table.
			List<VerifiedPKFKResultSummaryDetails> verifiedResults = getLatestVerifiedPKFKClusterDetails(
							clusterID, uniqueProfileRecordIDs);

			// The merge changes the inferred objects in place and returns the same list.
			List<RecordFunctionResultSummaryDetails> mergedResults = mergeInferredAndVerifiedPKFKClusterDetails(
					inferredResults, verifiedResults,refValMap);
			profileClusterDetails.getResultsSummaryDetails().addAll(
					mergedResults);
		} else {
			// Without merging, inferred results are returned as loaded.
			profileClusterDetails.getResultsSummaryDetails().addAll(
					inferredResults);
		}
		return profileClusterDetails;
	}

	/**
	 * Builds entity details for the given records from the inferred PK-FK rows; because the local
	 * merge flag below is false, only inferred results are added.
	 */
	private EntityResultDetail getLatestEntityResultDetails(
			EntityIdentifier entityIdentifier,
			List<ProfileableRecordIdentifier> profileRecordIDs) {

		// eliminate duplicate input records, if exists.
		List<ProfileableRecordIdentifier> uniqueProfileRecordIDs = dedupePRIDs(profileRecordIDs);
		long entityID = entityIdentifier.getEntityID();
		// This flag is fixed to false, so the verification branch below is not taken and no
		// verified query runs.
		boolean mergeVerification = false;

		// fetch latest inferred profiling results
		List<EntityResultSummaryDetail> inferredResults = getLatestInferredEntityResultDetails(
				entityID, uniqueProfileRecordIDs);

		// Create EntityResultDetail object. This is the return object
		EntityResultDetail entityResultDetail = createEntityResultDetails(entityIdentifier);

		// Only the else branch runs with the flag as set above.
		if (mergeVerification) {
			List<VerifiedEntityResultSummaryDetails> verifiedResults = getLatestVerifiedEntityResultSummaryDetails(
					entityID, uniqueProfileRecordIDs);

			List<EntityResultSummaryDetail> mergedResults = mergeInferredAndVerifiedEntityResultDetails(
					inferredResults, verifiedResults);
			entityResultDetail.getEntityResultSummaryDetails().addAll(
					mergedResults);
		} else {
			entityResultDetail.getEntityResultSummaryDetails().addAll(
					inferredResults);
		}
		return entityResultDetail;
	}

	/**
	 * Prepare the output in the format containing latest profiling results
	 * of the input profile Records.
	 *
	 * @param recordGroupID
	 * @param uniqueProfileRecordIDs
	 * @param stringValueHandler
	 * @return
	 */
	private List<RecordFunctionResultSummaryDetails> getLatestInferredPKFKClusterDetails(
			long recordGroupID,
			List<ProfileableRecordIdentifier> uniqueProfileRecordIDs,
			StringValueHandler stringValueHandler) {
		// Inferred PK-FK detail loader: for each batch of up to 100 records it runs the inference
		// query and parses rows into RecordFunctionResultSummaryDetails, coding strings through
		// the shared handler, then de-duplicates across all batches.
		List<RecordFunctionResultSummaryDetails> results = new ArrayList<RecordFunctionResultSummaryDetails>();

		// An empty record list returns an empty result without opening a session.
		int nProfileRecordCount = uniqueProfileRecordIDs.size();
		//If the provided input record collection is empty,
		//return the empty results
		if (0 == nProfileRecordCount) {
			return results;
		}

		// Declared outside try so that finally can close whatever was opened when an exception
		// interrupts a batch.
		Session session = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;

		try {
			// One session serves every batch of this call.
			session = getSession();
			String schemaName =  DbUtil.getPrefixWithSchemaName(this.defaultTargetConnection);

			int startIndex = 0, endIndex = 0;
			do {
				// Batch end is min(record count, start + 100); with 120 records the batches are
				// [0,100) and [100,120).
				endIndex = (nProfileRecordCount < startIndex
						+ RECORD_GROUP_ENTITY_QUERY_PARAM_LIMIT) ? nProfileRecordCount
						: startIndex + RECORD_GROUP_ENTITY_QUERY_PARAM_LIMIT;

				int nSubPRCount = endIndex - startIndex;

				// One placeholder per record in the batch; for 3 records this yields "?,?,?".
				String strPRIDsParameter = "?";
				for (int i = 1; i < nSubPRCount; i++) {
					strPRIDsParameter += ",?";
				}
				// Six table placeholders take the schema prefix and %7$s takes the record
				// placeholders. The ORDER BY ROW_IDENTIFIER, SEQ_NUMBER is required by
				// constructPKFKClusterDetails, which treats the first row of each row identifier
				// as parent and the second as child.
				String sqlQuery = String.format("SELECT distinct cs.PR_ID as RECORD_ID, "
						+ "cs.SOURCE_ID, cs.PR_NAME as RECORD_NAME, cs.CONNECTION_NAME, cs.SOURCE_NAME, "
						+ "sa.*, pf.SEQ_NUMBER, pf.FIELD_NAME, pf.FIELD_POSITION, pf.IS_SOURCE_PK, rn.TIME_CREATED "
						+ "FROM %1$sIDP_SOURCE_GROUP_SMRY cs, %2$sIDP_SOURCE_GROUP_DETAILS_PKFK cd1, "
						+ "%3$sIDP_SOURCE_GROUP_DETAILS_PKFK cd2, "
						+ "%4$sIDP_PK_FK_RES_SMRY pf, %5$sIDP_ISSA_RES_SMRY sa, %6$sIDP_PROFILE_RUN rn "
						+ "WHERE cd1.SOURCE_GROUP_ID=? AND cd2.SOURCE_GROUP_ID=? AND "
						+ "cs.SOURCE_GROUP_ID=? AND cd1.PR_ID IN (%7$s) AND "
						+ "cs.PR_ID=cd2.PR_ID AND cs.PROFILE_RUN_KEY=cd2.PROFILE_RUN_KEY AND "
						+ "cs.PROFILE_VERSION_KEY=cd2.PROFILE_VERSION_KEY AND "
						+ "cd2.PROFILE_VERSION_KEY=cd1.PROFILE_VERSION_KEY AND "
						+ "cd2.PROFILE_RUN_KEY=cd1.PROFILE_RUN_KEY AND "
						+ "cd2.FUNCTION_KEY=cd1.FUNCTION_KEY AND cd2.ROW_IDENTIFIER=cd1.ROW_IDENTIFIER AND "
						+ "pf.PROFILE_VERSION_KEY=cd2.PROFILE_VERSION_KEY AND "
						+ "pf.PROFILE_RUN_KEY=cd2.PROFILE_RUN_KEY AND "
						+ "pf.FUNCTION_KEY=cd2.FUNCTION_KEY AND pf.ROW_IDENTIFIER=cd2.ROW_IDENTIFIER AND "
						+ "pf.SOURCE_ID=cs.SOURCE_ID AND rn.PROFILE_VERSION_KEY=cs.PROFILE_VERSION_KEY AND "
						+ "rn.PROFILE_RUN_KEY=cs.PROFILE_RUN_KEY AND "
						+ "sa.PROFILE_VERSION_KEY=cd2.PROFILE_VERSION_KEY AND "
						+ "sa.PROFILE_RUN_KEY=cd2.PROFILE_RUN_KEY AND "
						+ "sa.FUNCTION_KEY=cd2.FUNCTION_KEY AND "
						+ "sa.ROW_IDENTIFIER=cd2.ROW_IDENTIFIER ORDER BY sa.ROW_IDENTIFIER, pf.SEQ_NUMBER",
						schemaName, schemaName, schemaName, schemaName,
						schemaName, schemaName, strPRIDsParameter);

				// create a prepared statement
				stmt = session.connection().prepareStatement(sqlQuery);

				// The group ID is bound three times, once each for cd1, cd2 and cs, before the
				// record IDs, matching the order of the placeholders in the query text.
				int nParamIndx = 0;
				stmt.setLong(++nParamIndx, recordGroupID);
				stmt.setLong(++nParamIndx, recordGroupID);
				stmt.setLong(++nParamIndx, recordGroupID);
				// Record IDs fill parameters 4 onward, indexed from this batch's start.
				for (int j = 0; j < nSubPRCount; j++) {
					stmt.setString(++nParamIndx, uniqueProfileRecordIDs.get(
							startIndex + j).getProfileableRecordID());
				}
				rs = stmt.executeQuery();
				// A relationship between a record in this batch and one in another batch is
				// returned once per batch, because cd1 matches either side;
				// dedupePKFKClusterDetails after the loop removes those repeats.
				constructPKFKClusterDetails(rs, results, stringValueHandler);

				// Release this batch's statement before preparing the next one
				DbUtil.closeResultSet(rs);
				rs = null;
				DbUtil.closeStatement(stmt);
				stmt = null;

				// Increment startIndex to fetch rest of the PRIDs, if any
				startIndex = endIndex;
			} while (startIndex < nProfileRecordCount);
		} catch (SQLException e) {
			// Wraps the SQL failure after finally has released any open result set, statement and
			// session.
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}

		// Make sure to remove duplicates from the results
		dedupePKFKClusterDetails(results);
		return results;
	}

	/**
	 * Entity counterpart of the inferred PK-FK loader: same query, batching and binding, but rows
	 * become EntityResultSummaryDetail objects holding plain strings, followed by entity
	 * de-duplication.
	 */
	private List<EntityResultSummaryDetail> getLatestInferredEntityResultDetails(
			long entityID,
			List<ProfileableRecordIdentifier> uniqueProfileRecordIDs) {
		// Results from all batches collect here before de-duplication.
		List<EntityResultSummaryDetail> results = new ArrayList<EntityResultSummaryDetail>();

		int nProfileRecordCount = uniqueProfileRecordIDs.size();
		//If the provided input record collection is empty,
		//return the empty results
		if (0 == nProfileRecordCount) {
			return results;
		}

		Session session = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;

		try {
			session = getSession();
			String schemaName =  DbUtil.getPrefixWithSchemaName(this.defaultTargetConnection);

			int startIndex = 0, endIndex = 0;
			do {
				endIndex = (nProfileRecordCount < startIndex
						+ RECORD_GROUP_ENTITY_QUERY_PARAM_LIMIT) ? nProfileRecordCount
						: startIndex + RECORD_GROUP_ENTITY_QUERY_PARAM_LIMIT;

				int nSubPRCount = endIndex - startIndex;

				String strPRIDsParameter = "?";
				for (int i = 1; i < nSubPRCount; i++) {
					strPRIDsParameter += ",?";
				}
				String sqlQuery = String.format("SELECT distinct cs.PR_ID as RECORD_ID, "
						+ "cs.SOURCE_ID, cs.PR_NAME as RECORD_NAME, cs.CONNECTION_NAME, cs.SOURCE_NAME, "
						+ "sa.*, pf.SEQ_NUMBER, pf.FIELD_NAME, pf.FIELD_POSITION, pf.IS_SOURCE_PK, rn.TIME_CREATED "
						+ "FROM %1$sIDP_SOURCE_GROUP_SMRY cs, %2$sIDP_SOURCE_GROUP_DETAILS_PKFK cd1, "
						+ "%3$sIDP_SOURCE_GROUP_DETAILS_PKFK cd2, "
						+ "%4$sIDP_PK_FK_RES_SMRY pf, %5$sIDP_ISSA_RES_SMRY sa, %6$sIDP_PROFILE_RUN rn "
						+ "WHERE cd1.SOURCE_GROUP_ID=? AND cd2.SOURCE_GROUP_ID=? AND "
						+ "cs.SOURCE_GROUP_ID=? AND cd1.PR_ID IN (%7$s) AND "
						+ "cs.PR_ID=cd2.PR_ID AND cs.PROFILE_RUN_KEY=cd2.PROFILE_RUN_KEY AND "
						+ "cs.PROFILE_VERSION_KEY=cd2.PROFILE_VERSION_KEY AND "
						+ "cd2.PROFILE_VERSION_KEY=cd1.PROFILE_VERSION_KEY AND "
						+ "cd2.PROFILE_RUN_KEY=cd1.PROFILE_RUN_KEY AND "
						+ "cd2.FUNCTION_KEY=cd1.FUNCTION_KEY AND cd2.ROW_IDENTIFIER=cd1.ROW_IDENTIFIER AND "
						+ "pf.PROFILE_VERSION_KEY=cd2.PROFILE_VERSION_KEY AND "
						+ "pf.PROFILE_RUN_KEY=cd2.PROFILE_RUN_KEY AND "
						+ "pf.FUNCTION_KEY=cd2.FUNCTION_KEY AND pf.ROW_IDENTIFIER=cd2.ROW_IDENTIFIER AND "
						+ "pf.SOURCE_ID=cs.SOURCE_ID AND rn.PROFILE_VERSION_KEY=cs.PROFILE_VERSION_KEY AND "
						+ "rn.PROFILE_RUN_KEY=cs.PROFILE_RUN_KEY AND "
						+ "sa.PROFILE_VERSION_KEY=cd2.PROFILE_VERSION_KEY AND "
						+ "sa.PROFILE_RUN_KEY=cd2.PROFILE_RUN_KEY AND "
						+ "sa.FUNCTION_KEY=cd2.FUNCTION_KEY AND "
						+ "sa.ROW_IDENTIFIER=cd2.ROW_IDENTIFIER ORDER BY sa.ROW_IDENTIFIER, pf.SEQ_NUMBER",
						schemaName, schemaName, schemaName, schemaName,
						schemaName, schemaName, strPRIDsParameter);

				// create a prepared statement
				stmt = session.connection().prepareStatement(sqlQuery);

				int nParamIndx = 0;
				// The entity ID is bound as the source group ID three times, then the record IDs
				// start at parameter 4.
				stmt.setLong(++nParamIndx, entityID);
				stmt.setLong(++nParamIndx, entityID);
				stmt.setLong(++nParamIndx, entityID);
				for (int j = 0; j < nSubPRCount; j++) {
					stmt.setString(++nParamIndx, uniqueProfileRecordIDs.get(
							startIndex + j).getProfileableRecordID());
				}
				rs = stmt.executeQuery();
				// Appends this batch's relationships; repeats across batches are removed by
				// dedupeEntityResultDetails after the loop.
				constructEntityResultDetails(rs, results);

				// Release this batch's statement before preparing the next one
				DbUtil.closeResultSet(rs);
				rs = null;
				DbUtil.closeStatement(stmt);
				stmt = null;

				// Increment startIndex to fetch rest of the PRIDs, if any
				startIndex = endIndex;
			} while (startIndex < nProfileRecordCount);
		} catch (SQLException e) {
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}

		// Make sure to remove duplicates from the results
		dedupeEntityResultDetails(results);
		return results;
	}

	/**
	 * Prepare the output in the format containing verified profile results
	 * of the input profile Records.
	 *
	 * @param recordGroupID
	 * @param uniqueProfileRecordIDs
	 * @return
	 */
	private List<VerifiedPKFKResultSummaryDetails> getLatestVerifiedPKFKClusterDetails(
			long recordGroupID,
			List<ProfileableRecordIdentifier> uniqueProfileRecordIDs) {
		// Verified PK-FK loader: for each batch of records it reads verified referential integrity
		// rows with their join key fields, builds VerifiedPKFKResultSummaryDetails, then drops
		// older duplicates.
		List<VerifiedPKFKResultSummaryDetails> results = new ArrayList<VerifiedPKFKResultSummaryDetails>();

		int nProfileRecordCount = uniqueProfileRecordIDs.size();
		//If the provided input record collection is empty,
		//return the empty results
		if (0 == nProfileRecordCount) {
			return results;
		}

		Session session = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;

		try {
			session = getSession();
			String schemaName =  DbUtil.getPrefixWithSchemaName(this.defaultTargetConnection);

			int startIndex = 0, endIndex = 0;
			do {
				endIndex = (nProfileRecordCount < startIndex
						+ RECORD_GROUP_ENTITY_QUERY_PARAM_LIMIT) ? nProfileRecordCount
						: startIndex + RECORD_GROUP_ENTITY_QUERY_PARAM_LIMIT;

				int nSubPRCount = endIndex - startIndex;

				String strPRIDsParameter = "?";
				for (int i = 1; i < nSubPRCount; i++) {
					strPRIDsParameter += ",?";
				}
				// Nine table placeholders take the schema prefix and %10$s takes the record
				// placeholders; results are ordered by run key and function key so that all field
				// rows of one verified function are consecutive.
				String sqlQuery = String.format("SELECT distinct rs.*, pr.TIME_CREATED, "
						+ "cd1.PR_ID, fj.CONDITION_ID, cf.FIELD_KEY, fd.FIELD_NAME "
						+ "FROM %1$sIDP_RIA_RES_SMRY rs, %2$sIDP_PROFILE_RUN pr, "
						+ "%3$sIDP_SOURCE_GROUP_DETAILS_PKFK cd, "
						+ "%4$sIDP_SOURCE_GROUP_DETAILS_PKFK cd1, %5$sIDP_FIELD_VIEW fd, "
						+ "%6$sIDP_FUNCTION_JOIN_CONDITIONS fj, %7$sIDP_JOIN_CONDITION_FIELDS cf, "
						+ "%8$sIDP_RECORD_VIEW rv, %9$sIDP_RECORD_DEFN rd "
						+ "WHERE cd.SOURCE_GROUP_ID=? AND cd.IS_VERIFIED=1 AND "
						+ "cd1.SOURCE_GROUP_ID=? AND cd1.IS_VERIFIED=1 AND cd.PR_ID IN (%10$s) AND "
						+ "cd1.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND "
						+ "cd1.PROFILE_RUN_KEY=cd.PROFILE_RUN_KEY AND "
						+ "cd1.FUNCTION_KEY=cd.FUNCTION_KEY AND cd1.ROW_IDENTIFIER=cd.ROW_IDENTIFIER AND "
						+ "cd1.PROFILE_VERSION_KEY=rs.PROFILE_VERSION_KEY AND "
						+ "cd1.PROFILE_RUN_KEY=rs.PROFILE_RUN_KEY AND "
						+ "cd1.FUNCTION_KEY=rs.FUNCTION_KEY AND cd1.ROW_IDENTIFIER=rs.ROW_IDENTIFIER AND "
						+ "cd1.PROFILE_VERSION_KEY=pr.PROFILE_VERSION_KEY AND "
						+ "cd1.PROFILE_RUN_KEY=pr.PROFILE_RUN_KEY AND "
						+ "pr.RUN_STATUS='Success' AND "
						+ "cf.FIELD_KEY=fd.FIELD_KEY AND "
						+ "fj.PROFILE_VERSION_KEY=cd1.PROFILE_VERSION_KEY AND "
						+ "fj.FUNCTION_KEY=cd1.FUNCTION_KEY AND "
						+ "cf.PROFILE_VERSION_KEY=cd1.PROFILE_VERSION_KEY AND "
						+ "cf.FUNCTION_KEY=cd1.FUNCTION_KEY AND "
						+ "cf.CONDITION_ID=fj.CONDITION_ID AND "
						+ "rd.PROFILE_VERSION_KEY=cd1.PROFILE_VERSION_KEY AND "
						+ "rv.RECORD_KEY=rd.RECORD_KEY AND rv.DBD_NAME=fd.DBD_NAME AND "
						+ "rv.PR_ID=cd1.PR_ID ORDER BY rs.PROFILE_RUN_KEY, "
						+ "rs.FUNCTION_KEY, cd1.PR_ID, fj.CONDITION_ID, cf.FIELD_KEY",
						schemaName, schemaName, schemaName, schemaName,
						schemaName, schemaName, schemaName, schemaName,
						schemaName, strPRIDsParameter);

				// create a prepared statement
				stmt = session.connection().prepareStatement(sqlQuery);

				// Only two group IDs are bound here, for cd and cd1, so record IDs start at
				// parameter 3.
				int nParamIndx = 0;
				stmt.setLong(++nParamIndx, recordGroupID);
				stmt.setLong(++nParamIndx, recordGroupID);
				for (int j = 0; j < nSubPRCount; j++) {
					stmt.setString(++nParamIndx, uniqueProfileRecordIDs.get(
							startIndex + j).getProfileableRecordID());
				}
				rs = stmt.executeQuery();
				// Each call parses one batch; a verified function is completed within the call
				// because the parser flushes its last function when the rows run out.
				constructVerifiedPKFKClusterDetails(rs, results);

				// Release this batch's statement before preparing the next one
				DbUtil.closeResultSet(rs);
				rs = null;
				DbUtil.closeStatement(stmt);
				stmt = null;

				// Increment startIndex to fetch rest of the PRIDs, if any
				startIndex = endIndex;
			} while (startIndex < nProfileRecordCount);
		} catch (SQLException e) {
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}

		// Make sure to dedupe the results
		dedupeVerifiedPKFKClusterDetails(results);
		return results;
	}

    /**
     * Entity counterpart of the verified PK-FK loader; it closes the previous batch's result set
     * and statement at the start of each iteration and the last ones in finally.
     */
    private List<VerifiedEntityResultSummaryDetails> getLatestVerifiedEntityResultSummaryDetails(
            final long recordGroupID,
            final List<ProfileableRecordIdentifier> uniqueProfileRecordIDs) {
        final List<VerifiedEntityResultSummaryDetails> results = new ArrayList<VerifiedEntityResultSummaryDetails>();
        final int nProfileRecordCount = uniqueProfileRecordIDs.size();
        if (0 == nProfileRecordCount) {
            return results;
        }

        Session session = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;

        try {
            session = this.getSession();

            final String schemaName = DbUtil
                    .getPrefixWithSchemaName(defaultTargetConnection);

            int startIndex = 0;
            int endIndex = 0;
            // query the profileable record IDs in batches of at most 100
            do {

                // Batch end is min(record count, start + 100), as in the other record loaders.
                endIndex = (nProfileRecordCount < (startIndex + RECORD_GROUP_ENTITY_QUERY_PARAM_LIMIT)) ? nProfileRecordCount
                        : (startIndex + RECORD_GROUP_ENTITY_QUERY_PARAM_LIMIT);
                final int nSubPRCount = endIndex - startIndex;
                String strPRIDsParameter = "?";

                for (int i = 1; i < nSubPRCount; i++) {
                    strPRIDsParameter = strPRIDsParameter + ",?";
                }

                final String sqlQuery = String
                        .format("SELECT distinct rs.*, pr.TIME_CREATED, cd1.PR_ID, fj.CONDITION_ID, "
                                + "cf.FIELD_KEY, fd.FIELD_NAME FROM %1$sIDP_RIA_RES_SMRY rs, "
                                + "%2$sIDP_PROFILE_RUN pr, %3$sIDP_SOURCE_GROUP_DETAILS_PKFK cd, "
                                + "%4$sIDP_SOURCE_GROUP_DETAILS_PKFK cd1, %5$sIDP_FIELD_VIEW fd, "
                                + "%6$sIDP_FUNCTION_JOIN_CONDITIONS fj, "
                                + "%7$sIDP_JOIN_CONDITION_FIELDS cf, %8$sIDP_RECORD_VIEW rv, "
                                + "%9$sIDP_RECORD_DEFN rd "
                                + "WHERE cd.SOURCE_GROUP_ID=? AND cd.IS_VERIFIED=1 "
                                + "AND cd1.SOURCE_GROUP_ID=? AND cd1.IS_VERIFIED=1 "
                                + "AND cd.PR_ID IN (%10$s) "
                                + "AND cd1.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY "
                                + "AND cd1.PROFILE_RUN_KEY=cd.PROFILE_RUN_KEY "
                                + "AND cd1.FUNCTION_KEY=cd.FUNCTION_KEY "
                                + "AND cd1.ROW_IDENTIFIER=cd.ROW_IDENTIFIER "
                                + "AND cd1.PROFILE_VERSION_KEY=rs.PROFILE_VERSION_KEY "
                                + "AND cd1.PROFILE_RUN_KEY=rs.PROFILE_RUN_KEY AND cd1.FUNCTION_KEY=rs.FUNCTION_KEY "
                                + "AND cd1.ROW_IDENTIFIER=rs.ROW_IDENTIFIER "
                                + "AND cd1.PROFILE_VERSION_KEY=pr.PROFILE_VERSION_KEY "
                                + "AND cd1.PROFILE_RUN_KEY=pr.PROFILE_RUN_KEY AND pr.RUN_STATUS='Success' "
                                + "AND cf.FIELD_KEY=fd.FIELD_KEY "
                                + "AND fj.PROFILE_VERSION_KEY=cd1.PROFILE_VERSION_KEY "
                                + "AND fj.FUNCTION_KEY=cd1.FUNCTION_KEY "
                                + "AND cf.PROFILE_VERSION_KEY=cd1.PROFILE_VERSION_KEY "
                                + "AND cf.FUNCTION_KEY=cd1.FUNCTION_KEY "
                                + "AND cf.CONDITION_ID=fj.CONDITION_ID "
                                + "AND rd.PROFILE_VERSION_KEY=cd1.PROFILE_VERSION_KEY "
                                + "AND rv.RECORD_KEY=rd.RECORD_KEY AND rv.DBD_NAME=fd.DBD_NAME "
                                + "AND rv.PR_ID=cd1.PR_ID "
                                + "ORDER BY rs.PROFILE_RUN_KEY, rs.FUNCTION_KEY, cd1.PR_ID, "
                                + "fj.CONDITION_ID, cf.FIELD_KEY", schemaName,
                                schemaName, schemaName, schemaName, schemaName,
                                schemaName, schemaName, schemaName, schemaName,
                                strPRIDsParameter);
                // Release the previous batch's result set and statement before preparing this one
                DbUtil.closeResultSet(rs);
                rs = null;
                DbUtil.closeStatement(stmt);
                // Prepared anew for each batch because the number of record placeholders can
                // change.
                stmt = session.connection().prepareStatement(sqlQuery);

                // Parameters 1 and 2 are the group ID for cd and cd1; record IDs follow from
                // parameter 3.
                stmt.setLong(1, recordGroupID);
                stmt.setLong(2, recordGroupID);
                for (int j = 0; j < nSubPRCount; j++) {
                    stmt.setString(3 + j,
                            uniqueProfileRecordIDs.get(startIndex + j)
                            .getProfileableRecordID());
                }

                rs = stmt.executeQuery();
                // Builds verified entity details for this batch; the set is kept open until the
                // next iteration or finally closes it.
                constructVerifiedEntityResultSummaryDetails(rs, results);
                startIndex = endIndex;

            } while (startIndex < nProfileRecordCount);

        } catch (SQLException e) {
            throw new DataAccessException(e,
                    IdpMsg.CANNOT_FETCHPROFILE_RESULT);
        } finally {
            DbUtil.closeResultSet(rs);
            DbUtil.closeStatement(stmt);
            DbUtil.closeSession(session);
        }
        // Among verified results that describe the same relationship, only the one with the
        // highest run key is kept.
        dedupeVerifiedEntityResultDetails(results);
        return results;
    }

    /**
     * Attaches each verified PK-FK result to the first inferred result that describes the same
     * relationship, but only when the inferred run key is lower than the verified one. For
     * example, inferred run 7 and verified run 9 attach; inferred run 9 and verified run 7 do not.
     * The inferred objects are changed in place and the same list is returned.
     */
    private List<RecordFunctionResultSummaryDetails> mergeInferredAndVerifiedPKFKClusterDetails(
            final List<RecordFunctionResultSummaryDetails> inferredResults,
            final List<VerifiedPKFKResultSummaryDetails> verifiedResults,
            final Map<Short, String> refValMap) {
        // Each verified result is matched independently, so two verified results may update the
        // same inferred result; the later one in the list wins.
        for (int i = 0; i < verifiedResults.size(); i++) {

            final VerifiedPKFKResultSummaryDetails verifiedRes = verifiedResults
                    .get(i);
            RecordFunctionResultSummaryDetails inferredRes = null;

            for (int j = 0; j < inferredResults.size(); j++) {

                inferredRes = inferredResults.get(j);
                // Pairs are related when they join the same two records on the same key fields, in
                // either direction.
                if (!isRelatedResultPair(verifiedRes, inferredRes, refValMap)) {
                    continue;
                }

                final RecordFunctionResultSummaryDetails verified = verifiedRes
                        .getFunctionResultSummaryDetails();
                // A verified result from an older or equal run is ignored, so newer inference is
                // not labelled with older verification.
                if (inferredRes.getProfileRunKey() < verified
                        .getProfileRunKey()) {
                    inferredRes.setVerifiedResultSummary(verified
                            .getResultSummary());
                    inferredRes
                    .setVerifiedResultSummaryCreationTime(verified
                            .getResultSummaryCreationTime());
                }

                // Stops at the first related inferred result whether or not it was updated, so
                // each verified result affects at most one inferred result.
                break;
            }
        }
        // Returns the input list, now carrying any attached verified summaries.
        return inferredResults;
    }

    /**
     * Entity version of the merge: same first-match and run-key rule, with verified data read from
     * getVerifiedResultSummary because the verified entity parser stores its join details there.
     */
    private List<EntityResultSummaryDetail> mergeInferredAndVerifiedEntityResultDetails(
            final List<EntityResultSummaryDetail> inferredResults,
            final List<VerifiedEntityResultSummaryDetails> verifiedResults) {
        for (int i = 0; i < verifiedResults.size(); i++) {

            final VerifiedEntityResultSummaryDetails verifiedRes = verifiedResults
                    .get(i);
            EntityResultSummaryDetail inferredRes = null;

            for (int j = 0; j < inferredResults.size(); j++) {

                inferredRes = inferredResults.get(j);
                // Entity details carry plain record IDs, so no code table is needed for the
                // comparison.
                if (!isRelatedResultPair(verifiedRes, inferredRes)) {
                    continue;
                }

                final EntityResultSummaryDetail verified = verifiedRes
                        .getEntityResultSummaryDetail();
                if (inferredRes.getProfileRunKey() < verified
                        .getProfileRunKey()) {
                    // Copies the verified summary only when the inferred run is older than the
                    // verified run.
                    inferredRes.setVerifiedResultSummary(verified
                            .getVerifiedResultSummary());
                    inferredRes
                    .setVerifiedResultSummaryCreationTime(verified
                            .getResultSummaryCreationTime());
                }

                // At most one inferred entity result is updated per verified result.
                break;
            }
        }
        return inferredResults;
    }


    /**
     * Decides whether a verified result and an inferred result describe the same relationship.
     * Record IDs must match directly or with parent and child swapped; the inferred result's field
     * list must hold exactly one parent and one child entry per verified key pair; and the key
     * field names must then match in order, with the verified lists swapped when the records were
     * swapped.
     */
    private boolean isRelatedResultPair(
            final VerifiedPKFKResultSummaryDetails verifiedRes,
            final RecordFunctionResultSummaryDetails inferredRes,
            final Map<Short, String> refValMap) {
        final RecordFunctionResultSummaryDetails verRes = verifiedRes
                .getFunctionResultSummaryDetails();
        final String verParentPRId = verRes.getParentRecordID();
        final String verChildPRId = verRes.getChildRecordID();
        // Inferred results store record IDs as short codes, so the reverse table turns them back
        // into IDs before comparing.
        final String infParentPRId = refValMap.get(inferredRes
                .getParentRecordIntID());
        final String infChildPRId = refValMap.get(inferredRes
                .getChildRecordIntID());
        // Set when the verified result names the same two records in reverse order, so its parent
        // and child key lists must be swapped before comparing fields.
        boolean toggle = false;

        // A reversed match only implies swapped roles when the two records differ; if both sides
        // are the same record this branch also catches a direct match.
        if (verParentPRId.equals(infChildPRId)
                && verChildPRId.equals(infParentPRId)) {
            if (false == verParentPRId.equals(verChildPRId)) {
                toggle = true;
            }

        } else if (!verParentPRId.equals(infParentPRId)
                || !verChildPRId.equals(infChildPRId)) {
            return false;
        }

        // The inferred summary's sources list alternates parent and child key fields, as built row
        // by row by the inference parser.
        final List<PK_FK_AnalysisDetail> pkfkDetails = ((InterSourceStructureAnalysisResultSummary) inferredRes
                .getResultSummary()).getSources();
        List<String> verParentKeyFieldNames = verifiedRes
                .getParentKeyFieldNames();
        List<String> verChildKeyFieldNames = verifiedRes
                .getChildKeyFieldNames();

        // Each verified key pair needs two inferred entries; for example, 2 parent key fields
        // require exactly 4 inferred sources.
        if ((2 * verParentKeyFieldNames.size()) != pkfkDetails.size()) {
            return false;
        }

        // Swaps the verified lists so they line up with the inferred parent and child order.
        if (toggle) {
            verParentKeyFieldNames = verifiedRes.getChildKeyFieldNames();
            verChildKeyFieldNames = verifiedRes.getParentKeyFieldNames();
        }

        boolean bMismatchSeen = keyFieldMismatchSeen(verParentKeyFieldNames,
                verChildKeyFieldNames, pkfkDetails);

        // For a self-referencing relationship the same record plays both roles, so a mismatch is
        // retried with parent and child keys swapped before the pair is rejected.
        if (bMismatchSeen && verParentPRId.equals(verChildPRId)) {
            bMismatchSeen = keyFieldMismatchSeen(verChildKeyFieldNames,
                    verParentKeyFieldNames, pkfkDetails);
        }

        // Related only when one of the comparisons found no mismatch.
        return (false == bMismatchSeen);
    }

    /**
     * Entity version of the verified-to-inferred relationship test, with the same direction, size
     * and field-order rules; record IDs are compared as plain strings.
     */
    private boolean isRelatedResultPair(
            final VerifiedEntityResultSummaryDetails verifiedRes,
            final EntityResultSummaryDetail inferredRes) {

        final EntityResultSummaryDetail verRes = verifiedRes
                .getEntityResultSummaryDetail();
        final String verParentPRId = verRes.getParentRecordID();
        final String verChildPRId = verRes.getChildRecordID();
        // Entity details keep real record IDs, so no decoding step is needed here.
        final String infParentPRId = inferredRes.getParentRecordID();
        final String infChildPRId = inferredRes.getChildRecordID();

        boolean toggle = false;

        if (verParentPRId.equals(infChildPRId)
                && verChildPRId.equals(infParentPRId)) {
            if (false == verParentPRId.equals(verChildPRId)) {
                toggle = true;
            }

        } else if (!verParentPRId.equals(infParentPRId)
                || !verChildPRId.equals(infChildPRId)) {
            return false;
        }

        // Sources alternate parent and child key fields, so their count must be twice the number
        // of verified key pairs.
        final List<PK_FK_AnalysisDetail> pkfkDetails = inferredRes
                .getResultSummary().getSources();
        List<String> verParentKeyFieldNames = verifiedRes
                .getParentKeyFieldNames();
        List<String> verChildKeyFieldNames = verifiedRes
                .getChildKeyFieldNames();

        // For example, a single verified key pair requires exactly 2 inferred sources.
        if ((2 * verParentKeyFieldNames.size()) != pkfkDetails.size()) {
            return false;
        }

        if (toggle) {
            verParentKeyFieldNames = verifiedRes.getChildKeyFieldNames();
            verChildKeyFieldNames = verifiedRes.getParentKeyFieldNames();
        }

        boolean bMismatchSeen = keyFieldMismatchSeen(verParentKeyFieldNames,
                verChildKeyFieldNames, pkfkDetails);

        if (bMismatchSeen && verParentPRId.equals(verChildPRId)) {
            bMismatchSeen = keyFieldMismatchSeen(verChildKeyFieldNames,
                    verParentKeyFieldNames, pkfkDetails);
        }

        return (false == bMismatchSeen);
    }

    // pkfkDetails holds parent and child key fields alternately
    private boolean keyFieldMismatchSeen(
            final List<String> verParentKeyFieldNames,
            final List<String> verChildKeyFieldNames,
            final List<PK_FK_AnalysisDetail> pkfkDetails) {

        // Compares verified pair i with inferred entries 2i (parent) and 2i+1 (child). For
        // example, parent keys [a], child keys [b] and inferred sources [a, b] give no mismatch;
        // [b, a] gives a mismatch.
        for (int i = 0; i < verParentKeyFieldNames.size(); i++) {
            // The caller has already checked that the sources list is twice the parent list, which
            // keeps these indexes in range.
            if ((false == verParentKeyFieldNames.get(i).equals(
                    pkfkDetails.get(2 * i).getFieldName()))
                    || (false == verChildKeyFieldNames.get(i).equals(
                            pkfkDetails.get(2 * i + 1).getFieldName()))) {
                return true;
            }
        }
        // No mismatch in any position means the key fields line up.
        return false;
    }

    /**
     * Folds ordered source-group rows into PK-FK clusters: a new cluster starts whenever
     * SOURCE_GROUP_ID changes, and every row adds one summary to the current cluster. Rows must be
     * ordered by source group ID, as the loaders' queries are; if the same ID reappeared later, a
     * second cluster would be created for it.
     */
    private void constructPKFKClusters(final String parentID, final ResultSet rs,
            final List<ProfileResultGroup> clusters) throws SQLException {

        String clusterName = "";
        String profileTaskID = "";
        String profileableRecordID = "";
        String profileableRecordName = "";
        String connectionName = "";
        String sourceID = "";
        String sourceName = "";
        String sourceType = "";
        int clusterType = 0;
        long profileVersionKey = 0;
        long profileRunKey = 0;
        long currClusterID = 0;
        // -1 ensures the first row opens a cluster, given that real source group IDs differ from
        // -1.
        long prevClusterID = -1;
        ProfileRecordGroup pkfkCluster = null;
        List<ProfileRecordGroupSummary> pkfkClusterSummaries = null;

        // Column values are read for every row because each row contributes a summary, even when
        // it does not start a cluster.
        while (rs.next()) {
            clusterName = rs.getString("SOURCE_GROUP_NAME");
            clusterType = rs.getInt("TYPE");
            profileVersionKey = rs.getLong("PROFILE_VERSION_KEY");
            profileRunKey = rs.getLong("PROFILE_RUN_KEY");
            currClusterID = rs.getLong("SOURCE_GROUP_ID");
            profileTaskID = rs.getString("PT_ID");
            profileableRecordID = rs.getString("PR_ID");
            profileableRecordName = rs.getString("PR_NAME");
            connectionName = rs.getString("CONNECTION_NAME");
            sourceID = rs.getString("SOURCE_ID");
            sourceName = rs.getString("SOURCE_NAME");
            sourceType = rs.getString("SOURCE_TYPE");

            // A change of ID closes the previous cluster simply by switching the summary list that
            // later rows append to.
            if (prevClusterID != currClusterID) {
                prevClusterID = currClusterID;

                ProfileRecordGroupIdentifier pkfkClusterIdentifier = (ProfileRecordGroupIdentifier) ProfileRecordGroupIdentifier.ICLASS
                        .create();
                pkfkClusterIdentifier.setRecordGroupID(currClusterID);
                pkfkClusterIdentifier.setRecordGroupName(clusterName);
                // The cluster's own name comes from the source group row;
                // setUserFriendlyPKFKClusterNames later replaces it.
                pkfkClusterIdentifier.setRecordGroupType("PKFK");
                pkfkClusterIdentifier.setParentID(parentID);
                ProfileRecordGroupType type = null;

                // The stored TYPE code maps 0 to CLUSTER, 1 to STANDALONE and 2 to SELFREFERENCE.
                switch (clusterType) {
                case 0:
                    type = ProfileRecordGroupType.CLUSTER;
                    break;
                case 1:
                    type = ProfileRecordGroupType.STANDALONE;
                    break;
                case 2:
                    type = ProfileRecordGroupType.SELFREFERENCE;
                    break;

                default:
                    // With assertions disabled an unknown code leaves the type null rather than
                    // failing.
                    assert false;
                }
                pkfkClusterIdentifier.setProfileRecordGroupType(type);

                // The raw List cast on the next line lets the ProfileRecordGroup be added to the
                // ProfileResultGroup list without a compile-time check; the sorting and naming
                // code casts the elements back to ProfileRecordGroup.
                pkfkCluster = (ProfileRecordGroup) ProfileRecordGroup.ICLASS
                        .create();
                pkfkCluster.setIdentity(pkfkClusterIdentifier);
                ((List) clusters).add(pkfkCluster);

                // Later rows with the same group ID append their summaries to this live list.
                pkfkClusterSummaries = pkfkCluster.getRecordGroupSummaries();
            }

            // Every row, including the first of a cluster, becomes one summary, so each cluster
            // has at least one summary; the sorting code relies on this when it reads the first
            // summary.
            ProfileRecordGroupSummary pkfkClusterSummary = (ProfileRecordGroupSummary) ProfileRecordGroupSummary.ICLASS
                    .create();
            pkfkClusterSummary.setProfileVersionKey(profileVersionKey);
            pkfkClusterSummary.setProfileRunKey(profileRunKey);
            pkfkClusterSummary.setProfileTaskID(profileTaskID);
            pkfkClusterSummary.setProfileableRecordID(profileableRecordID);
            pkfkClusterSummary.setProfileableRecordName(profileableRecordName);
            pkfkClusterSummary.setSourceID(sourceID);
            pkfkClusterSummary.setSourceName(sourceName);
            pkfkClusterSummary.setConnectionName(connectionName);
            pkfkClusterSummary.setSourceType(sourceType);
            pkfkClusterSummaries.add(pkfkClusterSummary);
        }
    }

    /**
     * Entity version of constructPKFKClusters: one EntityResult per run of rows with the same
     * SOURCE_GROUP_ID and one source detail per row; rows must be ordered by group ID.
     */
    private void constructEntityResults(final String parentID,
            final ResultSet rs, final List<EntityResult> clusters)
            throws SQLException {

        String entityName = "";
        String profileTaskID = "";
        String profileableRecordID = "";
        String profileableRecordName = "";
        String connectionName = "";
        String sourceID = "";
        String sourceName = "";
        int entityType = 0;
        long profileVersionKey = 0;
        long profileRunKey = 0;
        long currEntityID = 0;
        long prevEntityID = -1;
        EntityResult entityResult = null;
        List<EntitySourceDetail> entitySourceDetails = null;

        while (rs.next()) {
            entityName = rs.getString("SOURCE_GROUP_NAME");
            // The stored TYPE code is mapped below to RELATED, STANDALONE or SELF_RELATED.
            entityType = rs.getInt("TYPE");
            profileVersionKey = rs.getLong("PROFILE_VERSION_KEY");
            profileRunKey = rs.getLong("PROFILE_RUN_KEY");
            currEntityID = rs.getLong("SOURCE_GROUP_ID");
            profileTaskID = rs.getString("PT_ID");
            profileableRecordID = rs.getString("PR_ID");
            profileableRecordName = rs.getString("PR_NAME");
            connectionName = rs.getString("CONNECTION_NAME");
            sourceID = rs.getString("SOURCE_ID");
            sourceName = rs.getString("SOURCE_NAME");

            // The first row always opens an entity because prevEntityID starts at -1.
            if (prevEntityID != currEntityID) {
                prevEntityID = currEntityID;

                EntityIdentifier entityIdetifier = (EntityIdentifier) EntityIdentifier.ICLASS
                        .create();
                entityIdetifier.setEntityID(currEntityID);
                entityIdetifier.setEntityName(entityName);
                entityIdetifier.setParentID(parentID);
                EntityType type = null;

                // Codes 0, 1 and 2 map to RELATED, STANDALONE and SELF_RELATED respectively.
                switch (entityType) {
                case 0:
                    type = EntityType.RELATED;
                    break;
                case 1:
                    type = EntityType.STANDALONE;
                    break;
                case 2:
                    type = EntityType.SELF_RELATED;
                    break;
                default:
                    // With assertions disabled, an unknown code leaves the entity type null.
                    assert false;
                }
                entityIdetifier.setEntityType(type);

                entityResult = (EntityResult) EntityResult.ICLASS.create();
                entityResult.setIdentity(entityIdetifier);
                // The entity is added before its source details are filled; later rows append to
                // its live list.
                clusters.add(entityResult);

                entitySourceDetails = entityResult.getEntitySourceDetails();
            }

            EntitySourceDetail entitySourceDetail = (EntitySourceDetail) EntitySourceDetail.ICLASS
                    .create();
            entitySourceDetail.setProfileVersionKey(profileVersionKey);
            entitySourceDetail.setProfileRunKey(profileRunKey);
            entitySourceDetail.setProfileTaskID(profileTaskID);
            entitySourceDetail.setProfileableRecordID(profileableRecordID);
            entitySourceDetail.setProfileableRecordName(profileableRecordName);
            entitySourceDetail.setSourceID(sourceID);
            entitySourceDetail.setSourceName(sourceName);
            entitySourceDetail.setConnectionName(connectionName);
            entitySourceDetails.add(entitySourceDetail);
        }
    }

    /**
     * Sort the PK-FK clusters within the each task
     * @param clusters
     */
    private void sortClustersWithinEachTask(List<ProfileResultGroup> clusters) {
        // Sorts PK-FK groups by the task ID of their first summary. Within one task, groups named
        // Others... go after the rest and the rest go largest first by summary count. For example,
        // groups of 5 and 3 summaries in task A come as 5, 3, then Others.
        if (clusters.size() <= 1)
            return;
        // The comparator reads the first summary of each group, which exists because every group
        // is created from a row that also adds a summary.
        Comparator<ProfileResultGroup> comparator = new Comparator<ProfileResultGroup>() {
            String sOthers = "Others";
            @Override
            public int compare(ProfileResultGroup obj1, ProfileResultGroup obj2) {
                ProfileRecordGroup rg1 = (ProfileRecordGroup)obj1;
                ProfileRecordGroup rg2 = (ProfileRecordGroup)obj2;

                // A group's task is taken from its first summary, so groups are compared by that
                // task only.
                String taskID1 = rg1.getRecordGroupSummaries().get(0).getProfileTaskID();
                String taskID2 = rg2.getRecordGroupSummaries().get(0).getProfileTaskID();
                // Groups of the same task are ranked by name and size; groups of different tasks
                // follow plain string order of their task IDs.
                if (taskID1.equals(taskID2)) {
                    String name1 = rg1.getIdentity().getRecordGroupName();
                    String name2 = rg2.getIdentity().getRecordGroupName();
                    // An Others group is placed after any other group of the same task.
                    if (name1.startsWith(sOthers))
                        return 1;
                    if (name2.startsWith(sOthers))
                        return -1;

                    // More summaries rank earlier, so a group with 5 records precedes one with 3.
                    int size1 = rg1.getRecordGroupSummaries().size();
                    int size2 = rg2.getRecordGroupSummaries().size();
                    if (size1 < size2)
                        return 1;
                    if (size1 > size2)
                        return -1;
                    return 0;
                } else
                    return taskID1.compareTo(taskID2);
            }
        };
        // Collections.sort is stable, so groups that compare equal keep their query order.
        Collections.sort(clusters, comparator);
    }

    /**
     * Sort the entities within each task
     * @param clusters
     */
    private void sortEntityWithinEachTask(List<EntityResult> clusters) {
        // Entity version of the task sort: by first source detail's task ID, then Others last and
        // larger entities first within a task.
        if (clusters.size() <= 1)
            return;
        Comparator<EntityResult> comparator = new Comparator<EntityResult>() {
            String sOthers = "Others";
            @Override
            public int compare(EntityResult obj1, EntityResult obj2) {
                EntityResult rg1 = obj1;
                EntityResult rg2 = obj2;

                // Each entity has at least one source detail because the row that creates it also
                // adds one.
                String taskID1 = rg1.getEntitySourceDetails().get(0).getProfileTaskID();
                String taskID2 = rg2.getEntitySourceDetails().get(0).getProfileTaskID();
                if (taskID1.equals(taskID2)) {
                    String name1 = rg1.getIdentity().getEntityName();
                    String name2 = rg2.getIdentity().getEntityName();
                    if (name1.startsWith(sOthers))
                        return 1;
                    if (name2.startsWith(sOthers))
                        return -1;

                    int size1 = rg1.getEntitySourceDetails().size();
                    int size2 = rg2.getEntitySourceDetails().size();
                    if (size1 < size2)
                        return 1;
                    if (size1 > size2)
                        return -1;
                    return 0;
                } else
                    return taskID1.compareTo(taskID2);
            }
        };
        // Stable sort, so equal entities keep the order the query returned them in.
        Collections.sort(clusters, comparator);
    }

    /**
     * foreach profile task, name the PK-FK clusters with [Entity_n]; clusters
     * whose name starts with Others are simply named Others
     * @param clusters
     */
    private void setUserFriendlyPKFKClusterNames(List<ProfileResultGroup> clusters) {
        // Replaces each PK-FK group name with Entity_n, numbering from 1 within each profile task
        // in list order; groups whose name starts with Others become exactly Others and do not
        // take a number. For example, task A groups g1, g2, Others-x and task B group g3 become
        // Entity_1, Entity_2, Others, Entity_1.
        String sSourceGroup = "Entity";
        String sOthers = "Others";
        String separator = "_";
        // Empty so that the first group with a task ID always starts a new numbering series.
        String prevProfileTaskID = "";
        // Next number to hand out in the current task.
        int nClusterIndex = 1;
        for (ProfileResultGroup resultGroup : clusters) {
            ProfileRecordGroup pkfkCluster = (ProfileRecordGroup)resultGroup;
            String profileTaskID = "";
            // A group without summaries has an empty task ID and continues the current numbering
            // series.
            if (pkfkCluster.hasRecordGroupSummaries()) {
                profileTaskID = pkfkCluster.getRecordGroupSummaries().get(0).getProfileTaskID();
            }

            // start a new series of source names if this is a new set for a different profile task
            if (!profileTaskID.isEmpty() && !profileTaskID.equals(prevProfileTaskID)) {
                // Remembers the task so that later groups of the same task keep counting.
                prevProfileTaskID = profileTaskID;
                nClusterIndex = 1;
            }

            ProfileRecordGroupIdentifier clusterIdentifier = pkfkCluster.getIdentity();
            StringBuilder sb = new StringBuilder();
            // Others groups keep the name Others and leave the counter unchanged.
            if (clusterIdentifier.getRecordGroupName().startsWith("Others")) {
                sb.append(sOthers);
                clusterIdentifier.setRecordGroupName(sb.toString());
            } else {
                // Post-increment uses the current number and then advances it for the next group
                // of the same task.
                String sourceGroupName = sSourceGroup + separator + nClusterIndex++;
                clusterIdentifier.setRecordGroupName(sourceGroupName);
            }
        }
    }

    /**
     * foreach profile task, name the entities with [Entity_n]; entities
     * whose name starts with Others are simply named Others
     * @param clusters
     */
    private void setUserFriendlyEntityNames(List<EntityResult> clusters) {
        // Entity version of the naming pass: Entity_n per task, with Others... names shortened to
        // Others and not counted.
        String sSourceGroup = "Entity";
        String sOthers = "Others";
        String separator = "_";
        String prevProfileTaskID = "";
        int nClusterIndex = 1;
        for (EntityResult resultGroup : clusters) {
            EntityResult pkfkCluster = resultGroup;
            String profileTaskID = "";
            if (pkfkCluster.hasEntitySourceDetails()) {
                profileTaskID = pkfkCluster.getEntitySourceDetails().get(0).getProfileTaskID();
            }

            // start a new series of source names if this is a new set for a different profile task
            if (!profileTaskID.isEmpty() && !profileTaskID.equals(prevProfileTaskID)) {
                // A new task restarts numbering at 1.
                prevProfileTaskID = profileTaskID;
                nClusterIndex = 1;
            }

            EntityIdentifier clusterIdentifier = pkfkCluster.getIdentity();
            StringBuilder sb = new StringBuilder();
            // Names beginning with Others become exactly Others and do not use up a number.
            if (clusterIdentifier.getEntityName().startsWith("Others")) {
                sb.append(sOthers);
                clusterIdentifier.setEntityName(sb.toString());
            } else {
                // Numbers increase only across non-Others entities of the same task.
                String sourceGroupName = sSourceGroup + separator + nClusterIndex++;
                clusterIdentifier.setEntityName(sourceGroupName);
            }
        }
    }

    /**
     * Constructs the collection of PK-FK cluster details from the ResultSet.
     * @param rs - the ResultSet
     * @param results - the collection of PK-FK cluster details
     * @param stringValueHandler - maps the string values to short values
     * @throws SQLException
     */
    private void constructPKFKClusterDetails(ResultSet rs, List<RecordFunctionResultSummaryDetails> results,
        StringValueHandler stringValueHandler) throws SQLException {
        // Parses inferred PK-FK rows, ordered by ROW_IDENTIFIER then SEQ_NUMBER. The first row of
        // each row identifier creates the summary and supplies the parent record, the second
        // supplies the child and adds the detail to results, and every row adds its key field as
        // an analysis detail to the current summary's sources. Strings are stored as codes from
        // the shared handler.
        long prevRowId = -1;
        // Counts rows seen so far for the current row identifier; only positions 0 and 1 change
        // the summary.
        int resRowCount = 0;
        RecordFunctionResultSummaryDetails rfrsd = null;
        InterSourceStructureAnalysisResultSummary issars = null;
        PK_FK_AnalysisDetail pkfkad = null;
        while (rs.next()) {
            // These strings repeat across many rows, and interning makes equal values share one
            // instance; RECORD_ID, SOURCE_ID, RECORD_NAME, SOURCE_NAME and FIELD_NAME must be
            // non-null because intern is called on them directly.
            String recordId = rs.getString("RECORD_ID").intern();
            String sourceId = rs.getString("SOURCE_ID").intern();
            String recordName = rs.getString("RECORD_NAME").intern();
            String sourceName = rs.getString("SOURCE_NAME").intern();
            String connectionName = null;
            // CONNECTION_NAME may be null, so it is interned only when present; a null name still
            // gets its own code from the handler.
            if (rs.getString("CONNECTION_NAME") != null) {
                connectionName = rs.getString("CONNECTION_NAME").intern();
            }
            long profileVersionKey = rs.getLong("PROFILE_VERSION_KEY");
            long profileRunKey = rs.getLong("PROFILE_RUN_KEY");
            long functionKey = rs.getLong("FUNCTION_KEY");
            long rowIdentifier = rs.getLong("ROW_IDENTIFIER");
            long sequenceNumber = rs.getLong("SEQ_NUMBER");
            String fieldName = rs.getString("FIELD_NAME").intern();
            long fieldPosition = rs.getLong("FIELD_POSITION");
            // These values describe the key field of this row and go into the analysis detail
            // built next.
            boolean isSourcePK = rs.getBoolean("IS_SOURCE_PK");

            // create and populate the PK_FK Analysis
            pkfkad = (PK_FK_AnalysisDetail)PK_FK_AnalysisDetail.ICLASS.create();
            // One analysis detail is created per row, carrying the field of this row's record.
            pkfkad.setFieldName(fieldName);
            pkfkad.setFieldPosition(fieldPosition);
            pkfkad.setIsSourcePK(isSourcePK);

            // The source is stored as a code here and also as a plain string below.
            pkfkad.setSourceIntId(stringValueHandler.getIntValue(sourceId));
            // dedupePKPKEntries compares the source ids and relation types by their string forms.
            pkfkad.setSourceId(sourceId);

            // set the PKFK Detail identifier
            PKFKDetailIdentifier pkfkdi = new PKFKDetailIdentifier();
            // The identifier combines version, run, function, row identifier and sequence number
            // with the source code to identify this field entry.
            pkfkdi.setProfileVersionKey(profileVersionKey);
            pkfkdi.setProfileRunKey(profileRunKey);
            pkfkdi.setFunctionKey(functionKey);
            pkfkdi.setRowIdentifier(rowIdentifier);
            pkfkdi.setSequenceNumber(sequenceNumber);
            pkfkdi.setSourceIntId(stringValueHandler.getIntValue(sourceId));
            // Attaches the identifier as the detail's identity through the IMF runtime.
            IMFRuntime.getInstance().getIObjectInfo(pkfkad).setIdentity(pkfkdi);

            // reset the row count if there is a new row
            if (prevRowId != rowIdentifier) {
                // A new row identifier starts a new relationship, so the parent/child position
                // resets.
                prevRowId = rowIdentifier;
                resRowCount = 0;
            }

            // only the first 2 rows are important for the result summary detail
            if (resRowCount < 2) {
                // if it's the first row then create the result summary detail object
                if (0 == resRowCount) {
                    // get the other columns for the function result detail object
                    Date resultSummaryCreationTime = rs.getTimestamp("TIME_CREATED");

                    // RELATION_TYPE is interned and kept both as a string, which the PK-PK
                    // de-duplication compares, and as a code.
                    String relationType = rs.getString("RELATION_TYPE").intern();

                    float estParentContainmentPercent = rs.getFloat("EST_PARENT_CONTAINMENT_PERCENT");
                    float estChildContainmentPercent = rs.getFloat("EST_CHILD_CONTAINMENT_PERCENT");
                    float estParentUnmatchedPercent = rs.getFloat("EST_PARENT_UNMATCHED_PERCENT");
                    float estChildUnmatchedPercent = rs.getFloat("EST_CHILD_UNMATCHED_PERCENT");
                    float estParentNullPercent = rs.getFloat("EST_PARENT_NULL_PERCENT");
                    float estChildNullPercent = rs.getFloat("EST_CHILD_NULL_PERCENT");
                    float estOverlapPercent = rs.getFloat("EST_OVERLAP_PERCENT");

                    long parentRowCount = rs.getLong("TOTAL_ROWS_IN_PARENT");
                    long childRowCount = rs.getLong("TOTAL_ROWS_IN_CHILD");

                    // create the inter source structure analysis result summary
                    issars =
                            (InterSourceStructureAnalysisResultSummary)InterSourceStructureAnalysisResultSummary.ICLASS.create();
                    // The relation type's code comes from the same handler, so it appears in the
                    // string table too.
                    issars.setRelationIntType(stringValueHandler.getIntValue(relationType));
                    issars.setRelationType(relationType);
                    issars.setEstParentContainmentPercent(estParentContainmentPercent);
                    issars.setEstChildContainmentPercent(estChildContainmentPercent);
                    issars.setEstParentUnmatchedPercent(estParentUnmatchedPercent);
                    issars.setEstChildUnmatchedPercent(estChildUnmatchedPercent);
                    issars.setEstParentNullPercent(estParentNullPercent);
                    issars.setEstChildNullPercent(estChildNullPercent);
                    issars.setEstOverlapPercent(estOverlapPercent);
                    issars.setParentRowCount(parentRowCount);
                    issars.setChildRowCount(childRowCount);

                    // set the inter source structure analysis result summary identifier
                    FunctionResultSummaryIdentifier frsi = new FunctionResultSummaryIdentifier();
                    // The summary identity uses version, run, function key and row identifier,
                    // without the sequence number.
                    frsi.setProfileVersionKey(profileVersionKey);
                    frsi.setProfileRunKey(profileRunKey);
                    frsi.setFunctionKey(functionKey);
                    frsi.setRowIdentifier(rowIdentifier);
                    // Attaches the identifier to the summary through the IMF runtime.
                    IMFRuntime.getInstance().getIObjectInfo(issars).setIdentity(frsi);

                    // create the record function result summary detail object
                    rfrsd =
                            (RecordFunctionResultSummaryDetails)RecordFunctionResultSummaryDetails.ICLASS.create();
                    // The detail object is created on the first row but added to results only on
                    // the second, when the child side is known.
                    rfrsd.setProfileVersionKey(profileVersionKey);
                    rfrsd.setProfileRunKey(profileRunKey);
                    rfrsd.setFunctionKey(functionKey);
                    rfrsd.setRowIdentifier(rowIdentifier);
                    rfrsd.setResultSummaryCreationTime(resultSummaryCreationTime);
                    // The first row of each row identifier is treated as the parent side.
                    rfrsd.setParentRecordIntID(stringValueHandler.getIntValue(recordId));
                    rfrsd.setParentSourceIntID(stringValueHandler.getIntValue(sourceId));
                    rfrsd.setParentRecordIntName(stringValueHandler.getIntValue(recordName));
                    rfrsd.setParentSourceIntName(stringValueHandler.getIntValue(sourceName));
                    // A null connection name is coded like any other string.
                    rfrsd.setParentSourceConnectionIntName(stringValueHandler.getIntValue(connectionName));
                } else {
                    // add the child record to the result summary detail
                    rfrsd.setChildRecordIntID(stringValueHandler.getIntValue(recordId));
                    // The second row supplies the child side of the relationship.
                    rfrsd.setChildSourceIntID(stringValueHandler.getIntValue(sourceId));
                    rfrsd.setChildRecordIntName(stringValueHandler.getIntValue(recordName));
                    rfrsd.setChildSourceIntName(stringValueHandler.getIntValue(sourceName));
                    rfrsd.setChildSourceConnectionIntName(stringValueHandler.getIntValue(connectionName));
                    // The summary now holds both sides and the sources gathered so far; later rows
                    // of this identifier still add sources to it.
                    rfrsd.setResultSummary(issars);
                    // A row identifier that returns only one row never reaches this line, so it
                    // produces no result.
                    results.add(rfrsd);
                }
                // Counting stops mattering after 2; later rows skip the block above but still add
                // their field below.
                resRowCount++;
            }
            // add the PK_FK Analysis object to the PK_FK List
            if (null != issars) {
                // Every row's field is appended in SEQ_NUMBER order, giving the alternating parent
                // and child entries that the relationship tests read by index.
                issars.getSources().add(pkfkad);
            }

        }
    }


    /**
     * Constructs the collection of entity result details from the ResultSet.
     * @param rs - the ResultSet
     * @param results - the collection of entity result details
     * @throws SQLException
     */
    private void constructEntityResultDetails(ResultSet rs, List<EntityResultSummaryDetail> results) throws SQLException {
        // Entity version of the inferred row parser: same parent-then-child layout per row
        // identifier and same source accumulation, but strings are stored as they are instead of
        // as codes.
        long prevRowId = -1;
        int resRowCount = 0;
        EntityResultSummaryDetail entityResultSummaryDetail = null;
        InterSourceStructureAnalysisResultSummary issars = null;
        PK_FK_AnalysisDetail pkfkad = null;
        while (rs.next()) {
            // No interning or code mapping is done here; entity details keep the raw strings.
            String recordId = rs.getString("RECORD_ID");
            String sourceId = rs.getString("SOURCE_ID");
            String recordName = rs.getString("RECORD_NAME");
            String sourceName = rs.getString("SOURCE_NAME");
            String connectionName = rs.getString("CONNECTION_NAME");
            long profileVersionKey = rs.getLong("PROFILE_VERSION_KEY");
            long profileRunKey = rs.getLong("PROFILE_RUN_KEY");
            long functionKey = rs.getLong("FUNCTION_KEY");
            long rowIdentifier = rs.getLong("ROW_IDENTIFIER");
            long sequenceNumber = rs.getLong("SEQ_NUMBER");
            String fieldName = rs.getString("FIELD_NAME");
            long fieldPosition = rs.getLong("FIELD_POSITION");
            boolean isSourcePK = rs.getBoolean("IS_SOURCE_PK");

            // create and populate the PK_FK Analysis
            pkfkad = (PK_FK_AnalysisDetail)PK_FK_AnalysisDetail.ICLASS.create();
            pkfkad.setFieldName(fieldName);
            pkfkad.setFieldPosition(fieldPosition);
            pkfkad.setIsSourcePK(isSourcePK);

            // The analysis detail keeps the plain source ID, which the PK-PK de-duplication
            // compares.
            pkfkad.setSourceId(sourceId);

            // set the PKFK Detail identifier
            PKFKDetailIdentifier pkfkdi = new PKFKDetailIdentifier();
            pkfkdi.setProfileVersionKey(profileVersionKey);
            pkfkdi.setProfileRunKey(profileRunKey);
            pkfkdi.setFunctionKey(functionKey);
            pkfkdi.setRowIdentifier(rowIdentifier);
            pkfkdi.setSequenceNumber(sequenceNumber);
            // The entity identifier uses the plain source ID where the PK-FK parser uses a code.
            pkfkdi.setSourceId(sourceId);
            IMFRuntime.getInstance().getIObjectInfo(pkfkad).setIdentity(pkfkdi);

            // reset the row count if there is a new row
            if (prevRowId != rowIdentifier) {
                prevRowId = rowIdentifier;
                resRowCount = 0;
            }

            // only the first 2 rows are important for the result summary detail
            if (resRowCount < 2) {
                // if it's the first row then create the result summary detail object
                if (0 == resRowCount) {
                    // get the other columns for the function result detail object
                    Date resultSummaryCreationTime = rs.getTimestamp("TIME_CREATED");

                    // Stored as a string only; entity summaries have no relation type code.
                    String relationType = rs.getString("RELATION_TYPE");

                    float estParentContainmentPercent = rs.getFloat("EST_PARENT_CONTAINMENT_PERCENT");
                    float estChildContainmentPercent = rs.getFloat("EST_CHILD_CONTAINMENT_PERCENT");
                    float estParentUnmatchedPercent = rs.getFloat("EST_PARENT_UNMATCHED_PERCENT");
                    float estChildUnmatchedPercent = rs.getFloat("EST_CHILD_UNMATCHED_PERCENT");
                    float estParentNullPercent = rs.getFloat("EST_PARENT_NULL_PERCENT");
                    float estChildNullPercent = rs.getFloat("EST_CHILD_NULL_PERCENT");
                    float estOverlapPercent = rs.getFloat("EST_OVERLAP_PERCENT");

                    long parentRowCount = rs.getLong("TOTAL_ROWS_IN_PARENT");
                    long childRowCount = rs.getLong("TOTAL_ROWS_IN_CHILD");

                    // create the inter source structure analysis result summary
                    issars =
                            (InterSourceStructureAnalysisResultSummary)InterSourceStructureAnalysisResultSummary.ICLASS.create();
                    // The relation type is what dedupeEntityDetailEntries checks for PK-PK
                    // entries.
                    issars.setRelationType(relationType);
                    issars.setEstParentContainmentPercent(estParentContainmentPercent);
                    issars.setEstChildContainmentPercent(estChildContainmentPercent);
                    issars.setEstParentUnmatchedPercent(estParentUnmatchedPercent);
                    issars.setEstChildUnmatchedPercent(estChildUnmatchedPercent);
                    issars.setEstParentNullPercent(estParentNullPercent);
                    issars.setEstChildNullPercent(estChildNullPercent);
                    issars.setEstOverlapPercent(estOverlapPercent);
                    issars.setParentRowCount(parentRowCount);
                    issars.setChildRowCount(childRowCount);

                    // set the inter source structure analysis result summary identifier
                    FunctionResultSummaryIdentifier frsi = new FunctionResultSummaryIdentifier();
                    frsi.setProfileVersionKey(profileVersionKey);
                    frsi.setProfileRunKey(profileRunKey);
                    frsi.setFunctionKey(functionKey);
                    frsi.setRowIdentifier(rowIdentifier);
                    IMFRuntime.getInstance().getIObjectInfo(issars).setIdentity(frsi);

                    // create the entity result summary detail object
                    entityResultSummaryDetail =
                            (EntityResultSummaryDetail)EntityResultSummaryDetail.ICLASS.create();
                    entityResultSummaryDetail.setProfileVersionKey(profileVersionKey);
                    entityResultSummaryDetail.setProfileRunKey(profileRunKey);
                    entityResultSummaryDetail.setFunctionKey(functionKey);
                    entityResultSummaryDetail.setRowIdentifier(rowIdentifier);
                    entityResultSummaryDetail.setResultSummaryCreationTime(resultSummaryCreationTime);
                    // The first row of a row identifier is the parent side.
                    entityResultSummaryDetail.setParentRecordID(recordId);
                    entityResultSummaryDetail.setParentSourceID(sourceId);
                    entityResultSummaryDetail.setParentRecordName(recordName);
                    entityResultSummaryDetail.setParentSourceName(sourceName);
                    entityResultSummaryDetail.setParentSourceConnectionName(connectionName);

                } else {
                    // add the child record to the result summary detail
                    entityResultSummaryDetail.setChildRecordID(recordId);
                    // The second row completes the relationship with its child side.
                    entityResultSummaryDetail.setChildSourceID(sourceId);
                    entityResultSummaryDetail.setChildRecordName(recordName);
                    entityResultSummaryDetail.setChildSourceName(sourceName);
                    entityResultSummaryDetail.setChildSourceConnectionName(connectionName);
                    entityResultSummaryDetail.setResultSummary(issars);
                    // The entity detail is added only once its child side is known.
                    results.add(entityResultSummaryDetail);
                }
                resRowCount++;
            }
            // add the PK_FK Analysis object to the PK_FK List
            if (null != issars) {
                // Every row adds its key field to the current summary's sources in sequence order.
                issars.getSources().add(pkfkad);
            }

        }
    }

    /**
     * De-duplicates PK-FK cluster details
     * @param results - the collection of PK-FK cluster details
     */
    private void dedupePKFKClusterDetails(List<RecordFunctionResultSummaryDetails> results) {
        // Sorts details by row identifier, keeps one per identifier, then removes mirrored PK-PK
        // entries. For example, identifiers 3, 1, 3 sort to 1, 3, 3 and reduce to 1, 3.
        int resultsCount = results.size();
        // Zero or one entry cannot hold duplicates, so both passes are skipped.
        if (resultsCount <= 1) {
            return;
        }
        // Orders by row identifier alone, so entries from different runs that share a row
        // identifier are treated as duplicates.
        final class PKFKSummaryDetailsComparator implements Comparator<FunctionResultSummaryDetails> {
            @Override
            public int compare(FunctionResultSummaryDetails o1, FunctionResultSummaryDetails o2) {
                long rowId1 = o1.getRowIdentifier();
                long rowId2 = o2.getRowIdentifier();
                if (rowId1 < rowId2)
                    return -1;
                if (rowId1 > rowId2)
                    return 1;
                return 0;
            }
        }

        PKFKSummaryDetailsComparator comparator = new PKFKSummaryDetailsComparator();
        // Sorting puts equal identifiers next to each other so that one linear pass can remove
        // them.
        Collections.sort(results, comparator);

        // drop entries with the same row identifier as their predecessor
        for (int i = 0; i < resultsCount - 1;) {
            // i does not advance after a removal, so a run of three equal identifiers collapses to
            // a single entry.
            if (0 == comparator.compare(results.get(i), results.get(i + 1))) {
                // Keeps the first entry of each run; stable sorting means that is the one that
                // came first in the query results.
                results.remove(i + 1);
                resultsCount--;
            } else {
                // Moves on only when the next entry has a different row identifier.
                i++;
            }
        }

        // PK-PK relationships can appear once per direction with different row identifiers, so
        // they need the separate match below.
        dedupePKPKEntries(results);
    }
    /**
     * Removes mirrored PK-PK entity entries: for each PK-PK entry not already marked, the first
     * later PK-PK entry with the same set of source and field pairs is marked, and all marked
     * entries are removed at the end.
     */
    private void dedupeEntityDetailEntries(List<EntityResultSummaryDetail> results) {
        // Only PK-PK relationships are considered; other relation types are left alone.
        List<EntityResultSummaryDetail> pkpkEntries = new ArrayList<EntityResultSummaryDetail>();
        for (EntityResultSummaryDetail frsd : results) {
            InterSourceStructureAnalysisResultSummary issars = frsd.getResultSummary();
            // The relation type string must be non-null, because equals is called on it.
            if (issars.getRelationType().equals("PK-PK")) {
                pkpkEntries.add(frsd);
            }
        }
        // At least two PK-PK entries are needed for a mirrored pair.
        if (pkpkEntries.size() < 2) {
            return;
        }
        // Capacity of half the entries, since each removal pairs two entries.
        List<EntityResultSummaryDetail> pkpkEntriesToBeRemoved = new ArrayList<EntityResultSummaryDetail>(pkpkEntries.size() / 2);
        for (int i = 0; i < pkpkEntries.size(); i++) {
            // An entry already marked as a mirror is not used to mark others, so each pair removes
            // only its later entry.
            if (!pkpkEntriesToBeRemoved.contains(pkpkEntries.get(i))) {
                InterSourceStructureAnalysisResultSummary issaOuter = pkpkEntries.get(i).getResultSummary();
                for (int j = i + 1; j < pkpkEntries.size(); j++) {
                    InterSourceStructureAnalysisResultSummary issaInner = pkpkEntries.get(j).getResultSummary();
                    // Related when both summaries list the same source and field pairs, in any
                    // order.
                    if (isRelatedPKPKRelationships(issaOuter, issaInner)) {
                        pkpkEntriesToBeRemoved.add(pkpkEntries.get(j));
                        // Only the first mirror is marked; any further match is left for a later
                        // outer pass.
                        break;
                    }
                }
            }
        }
        if (0 < pkpkEntriesToBeRemoved.size()) {
            // removeAll drops every marked entry from the full result list.
            results.removeAll(pkpkEntriesToBeRemoved);
        }
    }
    /**
     * PK-FK version of the mirrored PK-PK removal; it compares the plain source IDs and relation
     * type strings that constructPKFKClusterDetails stores beside the codes.
     */
    private void dedupePKPKEntries(List<RecordFunctionResultSummaryDetails> results) {
        List<RecordFunctionResultSummaryDetails> pkpkEntries = new ArrayList<RecordFunctionResultSummaryDetails>();
        for (RecordFunctionResultSummaryDetails frsd : results) {
            // The cast is needed because the detail's summary is typed generally, while PK-FK
            // summaries are inter-source structure summaries.
            InterSourceStructureAnalysisResultSummary issars = (InterSourceStructureAnalysisResultSummary) frsd.getResultSummary();
            // Equality is tested on the relation type string, so it must be non-null.
            if (issars.getRelationType().equals("PK-PK")) {
                pkpkEntries.add(frsd);
            }
        }
        // Fewer than two PK-PK entries cannot contain a mirrored pair.
        if (pkpkEntries.size() < 2) {
            return;
        }
        // Sized for the most removals possible, one per pair.
        List<RecordFunctionResultSummaryDetails> pkpkEntriesToBeRemoved = new ArrayList<RecordFunctionResultSummaryDetails>(pkpkEntries.size() / 2);
        for (int i = 0; i < pkpkEntries.size(); i++) {
            // Already-marked entries are skipped as outer candidates, so of each pair the earlier
            // entry stays.
            if (!pkpkEntriesToBeRemoved.contains(pkpkEntries.get(i))) {
                InterSourceStructureAnalysisResultSummary issaOuter = (InterSourceStructureAnalysisResultSummary) pkpkEntries.get(i).getResultSummary();
                for (int j = i + 1; j < pkpkEntries.size(); j++) {
                    InterSourceStructureAnalysisResultSummary issaInner = (InterSourceStructureAnalysisResultSummary) pkpkEntries.get(j).getResultSummary();
                    // A later entry covering the same sources and fields is taken as the mirror of
                    // this one.
                    if (isRelatedPKPKRelationships(issaOuter, issaInner)) {
                        pkpkEntriesToBeRemoved.add(pkpkEntries.get(j));
                        break;
                    }
                }
            }
        }
        if (0 < pkpkEntriesToBeRemoved.size()) {
            // All marked entries are removed in one pass.
            results.removeAll(pkpkEntriesToBeRemoved);
        }
    }
    /**
     * Two relationships match when their source lists have the same length and every entry of the
     * first has an entry in the second with the same source ID and field name, regardless of
     * order. For example, [S1.a, S2.b] matches [S2.b, S1.a].
     */
    private boolean isRelatedPKPKRelationships(
            InterSourceStructureAnalysisResultSummary rel1, InterSourceStructureAnalysisResultSummary rel2) {
        List<PK_FK_AnalysisDetail> details1 = rel1.getSources();
        List<PK_FK_AnalysisDetail> details2 = rel2.getSources();
        // Lists of different lengths cannot be the same set of fields.
        if (details1.size() != details2.size()) {
            return false;
        }
        // Each entry of the first list is looked up in the second; entries of the second are not
        // marked as used, so repeats are not counted.
        for (PK_FK_AnalysisDetail ad1 : details1) {
            boolean bMatchFound = false;
            for (PK_FK_AnalysisDetail ad2 : details2) {
                // Both the source ID and the field name must be equal for a match.
                if (ad1.getSourceId().equals(ad2.getSourceId())
                        && ad1.getFieldName().equals(ad2.getFieldName())) {
                    bMatchFound = true;
                    break;
                }
            }
            // One missing entry is enough to reject the pair.
            if (false == bMatchFound) {
                return false;
            }
        }
        // Every entry found a counterpart.
        return true;
    }
    /**
     * Entity version of the row-identifier de-duplication: sort by row identifier, keep the first
     * of each run, then remove mirrored PK-PK entries.
     */
    private void dedupeEntityResultDetails(List<EntityResultSummaryDetail> results) {
        int resultsCount = results.size();
        if (resultsCount <= 1) {
            return;
        }
        final class PKFKSummaryDetailsComparator implements Comparator<EntityResultSummaryDetail> {
            @Override
            public int compare(EntityResultSummaryDetail o1, EntityResultSummaryDetail o2) {
                long rowId1 = o1.getRowIdentifier();
                long rowId2 = o2.getRowIdentifier();
                if (rowId1 < rowId2) {
                    return -1;
                }
                if (rowId1 > rowId2) {
                    return 1;
                }
                return 0;
            }
        }
        PKFKSummaryDetailsComparator comparator = new PKFKSummaryDetailsComparator();
        // Sorting puts equal row identifiers side by side for the single pass below.
        Collections.sort(results, comparator);
        // remove duplicates from the sorted list
        for (int i = 0; i < resultsCount - 1;) {
            // i stays put after a removal so longer runs of one identifier reduce to one entry.
            if (0 == comparator.compare(results.get(i), results.get(i + 1))) {
                results.remove(i + 1);
                --resultsCount;
            } else {
                ++i;
            }
        }
        // Mirrored PK-PK entity entries need this separate check because their row identifiers
        // differ.
        dedupeEntityDetailEntries(results);
    }
    /**
     * Parses verified rows into one VerifiedPKFKResultSummaryDetails per run of rows with the same
     * FUNCTION_KEY; the join details come from the first row of the run, and each row's field name
     * is collected under its PR_ID. When the function key changes, and after the last row, the
     * collected fields are handed to populateVerificationResult to set record IDs and key lists.
     */
    private void constructVerifiedPKFKClusterDetails(ResultSet rs,
            List<VerifiedPKFKResultSummaryDetails> results)
                    throws SQLException {
        // -1 makes the first row start a new verified result, given that function keys differ from
        // -1.
        long prevFuncKey = -1;
        VerifiedPKFKResultSummaryDetails result = null;
        RecordFunctionResultSummaryDetails resultDetails = null;
        // Collects field names by record ID for the current function and is cleared by
        // populateVerificationResult; as a HashMap, its key iteration order is not insertion
        // order.
        Map<String, List<String>> recordConditions = new HashMap<String, List<String>>();
        while (rs.next()) {
            // The rows are ordered by run key then function key, so rows of one verified function
            // are consecutive.
            long functionKey = rs.getLong("FUNCTION_KEY");
            // A new function key first completes the previous result, then builds a new one from
            // this row.
            if (prevFuncKey != functionKey) {
                prevFuncKey = functionKey;
                // On the first row result is null and the map is empty, so this call does nothing.
                populateVerificationResult(recordConditions, result);
                long profileVersionKey = rs.getLong("PROFILE_VERSION_KEY");
                long profileRunKey = rs.getLong("PROFILE_RUN_KEY");
                long rowIdentifier = rs.getLong("ROW_IDENTIFIER");
                long parentUnmatchedRows = rs.getLong("UNMATCHED_ROWS_IN_PARENT");
                long parentNullCount = rs.getLong("NULL_COUNT_IN_PARENT");
                String parentSourceName = rs.getString("PARENT_SOURCE_NAME");
                long parentTotalRows = rs.getLong("TOTAL_ROWS_IN_PARENT");
                long childUnmatchedRows = rs.getLong("UNMATCHED_ROWS_IN_CHILD");
                long childNullCount = rs.getLong("NULL_COUNT_IN_CHILD");
                String childSourceName = rs.getString("CHILD_SOURCE_NAME");
                long childTotalRows = rs.getLong("TOTAL_ROWS_IN_CHILD");
                float parentUnmatchedRowsPercent = rs.getFloat("PARENT_UNMATCHEDROWS_PERCENT");
                float childUnmatchedRowsPercent = rs.getFloat("CHILD_UNMATCHEDROWS_PERCENT");
                float parentNullPercent = rs.getFloat("PARENT_NULL_PERCENT");
                float childNullPercent = rs.getFloat("CHILD_NULL_PERCENT");
                long joinedRows = rs.getLong("JOINED_ROWS");
                Date resultSummaryCreationTime = rs.getTimestamp("TIME_CREATED");
                // The referential integrity counts and percentages of this function are taken from
                // its first row.
                ReferentialIntegrityAnalysisResultSummary joinDetails =
                        (ReferentialIntegrityAnalysisResultSummary) ReferentialIntegrityAnalysisResultSummary.ICLASS.create();
                joinDetails.setParentNullCount(parentNullCount);
                joinDetails.setParentNullPercent(parentNullPercent);
                joinDetails.setParentSourceName(parentSourceName);
                joinDetails.setParentTotalRows(parentTotalRows);
                joinDetails.setParentUnmatchedRows(parentUnmatchedRows);
                joinDetails.setParentUnmatchedRowsPercent(parentUnmatchedRowsPercent);
                joinDetails.setChildNullCount(childNullCount);
                joinDetails.setChildNullPercent(childNullPercent);
                joinDetails.setChildSourceName(childSourceName);
                joinDetails.setChildTotalRows(childTotalRows);
                joinDetails.setChildUnmatchedRows(childUnmatchedRows);
                joinDetails.setChildUnmatchedRowsPercent(childUnmatchedRowsPercent);
                joinDetails.setJoinedRows(joinedRows);
                FunctionResultSummaryIdentifier frsi = new FunctionResultSummaryIdentifier();
                frsi.setProfileVersionKey(profileVersionKey);
                frsi.setProfileRunKey(profileRunKey);
                frsi.setFunctionKey(functionKey);
                frsi.setRowIdentifier(rowIdentifier);
                // Attaches the version, run, function and row identifier as the summary's identity
                // through the IMF runtime.
                IMFRuntime.getInstance().getIObjectInfo(joinDetails).setIdentity(
                                frsi);
                resultDetails =
                        (RecordFunctionResultSummaryDetails) RecordFunctionResultSummaryDetails.ICLASS.create();
                resultDetails.setProfileVersionKey(profileVersionKey);
                resultDetails.setProfileRunKey(profileRunKey);
                resultDetails.setFunctionKey(functionKey);
                resultDetails.setRowIdentifier(rowIdentifier);
                resultDetails.setResultSummaryCreationTime(resultSummaryCreationTime);
                resultDetails.setResultSummary(joinDetails);
                // The new result is added to results right away; its record IDs and key lists are
                // set later when its rows have been read.
                result = new VerifiedPKFKResultSummaryDetails();
                result.setFunctionResultSummaryDetails(resultDetails);
                // The list holds the object itself, so later filling by populateVerificationResult
                // is visible through it.
                results.add(result);
            }
            // Every row, including the first of a function, contributes one key field name for its
            // record.
            String profileableRecordId = rs.getString("PR_ID");
            List<String> conditionFields = recordConditions.get(
                    profileableRecordId);
            // The first field of a record creates that record's list.
            if (null == conditionFields) {
                conditionFields = new ArrayList<String>();
                recordConditions.put(profileableRecordId, conditionFields);
            }
            String fieldName = rs.getString("FIELD_NAME");
            // Field names are appended in query order: condition ID, then field key.
            conditionFields.add(fieldName);
        }
        // Completes the last verified result, whose fields no function-key change has flushed.
        populateVerificationResult(recordConditions, result);
    }

    /**
     * Removes older duplicates among verified PK-FK results: for every related pair the result
     * with the lower or equal run key is marked, so with run keys 4 and 6 the one from run 4 goes.
     * Removal happens once at the end.
     */
    private void dedupeVerifiedPKFKClusterDetails(
            List<VerifiedPKFKResultSummaryDetails> results) {
        int size = results.size();
        // Fewer than two results cannot contain a duplicate pair.
        if (size < 2) {
            return;
        }
        // VerifiedPKFKResultSummaryDetails does not override equals or hashCode, so this set and
        // removeAll match by object identity.
        Set<VerifiedPKFKResultSummaryDetails> resultsToBeRemoved = new HashSet<VerifiedPKFKResultSummaryDetails>();
        for (int i = 0; i < size; i++) {
            VerifiedPKFKResultSummaryDetails iResult = results.get(i);
            // A result already marked is not used as the outer one; it can still be compared as
            // the inner one for later i.
            if (!resultsToBeRemoved.contains(iResult)) {
                for (int j = i + 1; j < size; j++) {
                    VerifiedPKFKResultSummaryDetails jResult = results.get(j);
                    // Related when both verified results join the same records on the same key
                    // fields, in either direction.
                    if (isRelatedResultPair(iResult, jResult)) {
                        long iRunKey = iResult.getFunctionResultSummaryDetails().getProfileRunKey();
                        long jRunKey = jResult.getFunctionResultSummaryDetails().getProfileRunKey();
                        // On equal run keys the earlier result, i, is the one marked.
                        resultsToBeRemoved.add(iRunKey <= jRunKey ? iResult
                                : jResult);
                    }
                }
            }
        }
        // Removes the marked objects from the list in one pass.
        results.removeAll(resultsToBeRemoved);
    }
    /**
     * Entity version of the verified parser: one verified entity result per run of rows with the
     * same function key, with key field names collected by record ID and applied when the function
     * key changes or the rows end.
     */
    private void constructVerifiedEntityResultSummaryDetails(ResultSet rs,
            List<VerifiedEntityResultSummaryDetails> results)
                    throws SQLException {
        long prevFuncKey = -1;
        VerifiedEntityResultSummaryDetails result = null;
        EntityResultSummaryDetail resultDetails = null;
        Map<String, List<String>> recordConditions = new HashMap<String, List<String>>();
        while (rs.next()) {
            long functionKey = rs.getLong("FUNCTION_KEY");
            if (prevFuncKey != functionKey) {
                prevFuncKey = functionKey;
                // Completes the previous entity result before a new one is started; on the first
                // row nothing has been collected.
                populateEntityVerificationResult(recordConditions, result);
                long profileVersionKey = rs.getLong("PROFILE_VERSION_KEY");
                long profileRunKey = rs.getLong("PROFILE_RUN_KEY");
                long rowIdentifier = rs.getLong("ROW_IDENTIFIER");
                long parentUnmatchedRows = rs.getLong("UNMATCHED_ROWS_IN_PARENT");
                long parentNullCount = rs.getLong("NULL_COUNT_IN_PARENT");
                String parentSourceName = rs.getString("PARENT_SOURCE_NAME");
                long parentTotalRows = rs.getLong("TOTAL_ROWS_IN_PARENT");
                long childUnmatchedRows = rs.getLong("UNMATCHED_ROWS_IN_CHILD");
                long childNullCount = rs.getLong("NULL_COUNT_IN_CHILD");
                String childSourceName = rs.getString("CHILD_SOURCE_NAME");
                long childTotalRows = rs.getLong("TOTAL_ROWS_IN_CHILD");
                float parentUnmatchedRowsPercent = rs.getFloat("PARENT_UNMATCHEDROWS_PERCENT");
                float childUnmatchedRowsPercent = rs.getFloat("CHILD_UNMATCHEDROWS_PERCENT");
                float parentNullPercent = rs.getFloat("PARENT_NULL_PERCENT");
                float childNullPercent = rs.getFloat("CHILD_NULL_PERCENT");
                long joinedRows = rs.getLong("JOINED_ROWS");
                Date resultSummaryCreationTime = rs.getTimestamp("TIME_CREATED");
                ReferentialIntegrityAnalysisResultSummary joinDetails =
                        (ReferentialIntegrityAnalysisResultSummary) ReferentialIntegrityAnalysisResultSummary.ICLASS.create();
                joinDetails.setParentNullCount(parentNullCount);
                joinDetails.setParentNullPercent(parentNullPercent);
                joinDetails.setParentSourceName(parentSourceName);
                joinDetails.setParentTotalRows(parentTotalRows);
                joinDetails.setParentUnmatchedRows(parentUnmatchedRows);
                joinDetails.setParentUnmatchedRowsPercent(parentUnmatchedRowsPercent);
                joinDetails.setChildNullCount(childNullCount);
                joinDetails.setChildNullPercent(childNullPercent);
                joinDetails.setChildSourceName(childSourceName);
                joinDetails.setChildTotalRows(childTotalRows);
                joinDetails.setChildUnmatchedRows(childUnmatchedRows);
                joinDetails.setChildUnmatchedRowsPercent(childUnmatchedRowsPercent);
                joinDetails.setJoinedRows(joinedRows);
                FunctionResultSummaryIdentifier frsi = new FunctionResultSummaryIdentifier();
                frsi.setProfileVersionKey(profileVersionKey);
                frsi.setProfileRunKey(profileRunKey);
                frsi.setFunctionKey(functionKey);
                frsi.setRowIdentifier(rowIdentifier);
                IMFRuntime.getInstance().getIObjectInfo(joinDetails).setIdentity(
                                frsi);
                resultDetails =
                        (EntityResultSummaryDetail) EntityResultSummaryDetail.ICLASS.create();
                resultDetails.setProfileVersionKey(profileVersionKey);
                resultDetails.setProfileRunKey(profileRunKey);
                resultDetails.setFunctionKey(functionKey);
                resultDetails.setRowIdentifier(rowIdentifier);
                resultDetails.setResultSummaryCreationTime(resultSummaryCreationTime);
                // Entity details keep the join results in the verified summary slot, which the
                // entity merge reads.
                resultDetails.setVerifiedResultSummary(joinDetails);
                result = new VerifiedEntityResultSummaryDetails();
                // Stores the detail through the setter named setFunctionResultSummaryDetails,
                // which for this class sets the entity detail.
                result.setFunctionResultSummaryDetails(resultDetails);
                results.add(result);
            }
            String profileableRecordId = rs.getString("PR_ID");
            List<String> conditionFields = recordConditions.get(
                    profileableRecordId);
            if (null == conditionFields) {
                conditionFields = new ArrayList<String>();
                recordConditions.put(profileableRecordId, conditionFields);
            }
            String fieldName = rs.getString("FIELD_NAME");
            conditionFields.add(fieldName);
        }
        // Flushes the fields collected for the last function.
        populateEntityVerificationResult(recordConditions, result);
    }
    /**
     * Sets record IDs and key field lists on a verified result from the field names collected for
     * one function. One record means a self-reference whose fields alternate parent and child, so
     * [a, b, c, d] becomes parent [a, c] and child [b, d]; two records take the first key in map
     * order as parent and the second as child. The map is cleared for the next function.
     */
    private void populateVerificationResult(
            Map<String, List<String>> recordConditions,
            VerifiedPKFKResultSummaryDetails result) {
        // An empty map means no rows were collected, which is the case on the first call where
        // result is null.
        if (0 < recordConditions.size()) {
            RecordFunctionResultSummaryDetails resultDetails =
                    result.getFunctionResultSummaryDetails();
            // A single record on both sides of the join marks a self-referencing relationship.
            if (1 == recordConditions.size()) {
                String recordID = recordConditions.keySet().iterator()
                        .next();
                resultDetails.setParentRecordID(recordID);
                resultDetails.setChildRecordID(recordID);
                List<String> fieldNames = recordConditions.get(recordID);
                // Reads fields in pairs, so the list needs an even number of entries; an odd count
                // would read past the end.
                for (int i = 0; i < fieldNames.size(); i += 2) {
                    result.getParentKeyFieldNames().add(fieldNames.get(i));
                    result.getChildKeyFieldNames().add(fieldNames.get(i + 1));
                }
            } else if (2 == recordConditions.size()) {
                // HashMap order decides which record is parent; the relationship tests accept
                // either order by swapping the lists.
                Iterator<String> iterator = recordConditions.keySet()
                        .iterator();
                // Takes the first two keys in the map's iteration order as parent and child.
                String parentRecordID = iterator.next();
                String childRecordID = iterator.next();
                resultDetails.setParentRecordID(parentRecordID);
                resultDetails.setChildRecordID(childRecordID);
                result.getParentKeyFieldNames().addAll(
                        recordConditions.get(parentRecordID));
                result.getChildKeyFieldNames().addAll(
                        recordConditions.get(childRecordID));
            }
            // With more than two records neither branch runs and the fields are only discarded
            // here.
            recordConditions.clear();
        }
    }
    /**
     * Entity version of populateVerificationResult, with the same one-record alternating split and
     * two-record parent/child assignment.
     */
    private void populateEntityVerificationResult(
            Map<String, List<String>> recordConditions,
            VerifiedEntityResultSummaryDetails result) {
        if (0 < recordConditions.size()) {
            EntityResultSummaryDetail resultDetails =
                    result.getEntityResultSummaryDetail();
            // One record on both sides means a self-referencing entity relationship.
            if (1 == recordConditions.size()) {
                String recordID = recordConditions.keySet().iterator()
                        .next();
                resultDetails.setParentRecordID(recordID);
                resultDetails.setChildRecordID(recordID);
                List<String> fieldNames = recordConditions.get(recordID);
                // Even positions go to the parent list and odd positions to the child list.
                for (int i = 0; i < fieldNames.size(); i += 2) {
                    result.getParentKeyFieldNames().add(fieldNames.get(i));
                    result.getChildKeyFieldNames().add(fieldNames.get(i + 1));
                }
            } else if (2 == recordConditions.size()) {
                Iterator<String> iterator = recordConditions.keySet()
                        .iterator();
                // The second key in the map's iteration order is taken as the child.
                String parentRecordID = iterator.next();
                String childRecordID = iterator.next();
                resultDetails.setParentRecordID(parentRecordID);
                resultDetails.setChildRecordID(childRecordID);
                result.getParentKeyFieldNames().addAll(
                        recordConditions.get(parentRecordID));
                result.getChildKeyFieldNames().addAll(
                        recordConditions.get(childRecordID));
            }
            // Clearing lets the next function key start with an empty map.
            recordConditions.clear();
        }
    }
    /**
     * Removes older duplicates among verified entity results, marking the lower or equal run key
     * of each related pair and removing all marks at the end.
     */
    private void dedupeVerifiedEntityResultDetails(
            List<VerifiedEntityResultSummaryDetails> results) {
        int size = results.size();
        if (size < 2) {
            return;
        }
        Set<VerifiedEntityResultSummaryDetails> resultsToBeRemoved = new HashSet<VerifiedEntityResultSummaryDetails>();
        for (int i = 0; i < size; i++) {
            VerifiedEntityResultSummaryDetails iResult = results.get(i);
            if (!resultsToBeRemoved.contains(iResult)) {
                for (int j = i + 1; j < size; j++) {
                    VerifiedEntityResultSummaryDetails jResult = results.get(j);
                    // Uses the verified-to-verified entity relationship test defined below.
                    if (isRelatedResultPair(iResult, jResult)) {
                        long iRunKey = iResult.getEntityResultSummaryDetail().getProfileRunKey();
                        long jRunKey = jResult.getEntityResultSummaryDetail().getProfileRunKey();
                        // Ties mark the earlier result, so the later one in query order survives.
                        resultsToBeRemoved.add(iRunKey <= jRunKey ? iResult
                                : jResult);
                    }
                }
            }
        }
        results.removeAll(resultsToBeRemoved);
    }

	/**
	 * Tests whether two verified PK-FK results describe the same relationship: record IDs must
	 * match directly or reversed, parent key lists must be the same length, and key field names
	 * must match position by position after any swap.
	 */
	private boolean isRelatedResultPair(VerifiedPKFKResultSummaryDetails res1, VerifiedPKFKResultSummaryDetails res2) {
		RecordFunctionResultSummaryDetails verRes1 = res1.getFunctionResultSummaryDetails();
		RecordFunctionResultSummaryDetails verRes2 = res2.getFunctionResultSummaryDetails();
		String verRes1ParentPRId = verRes1.getParentRecordID();
		String verRes1ChildPRId = verRes1.getChildRecordID();
		String verRes2ParentPRId = verRes2.getParentRecordID();
		String verRes2ChildPRId = verRes2.getChildRecordID();
		boolean toggle = false;
		// Matches when res1's parent is res2's child and res1's child is res2's parent.
		if (verRes1ParentPRId.equals(verRes2ChildPRId)
				&& verRes1ChildPRId.equals(verRes2ParentPRId)) {
			/*
			 * This can denote one of two cases:
			 * 1. The parent and child cases are reversed.
			 * 2. We are actually comparing the same 2 records, (and in this case have hit across by accident)
			 */
			if( false == verRes1ParentPRId.equals(verRes1ChildPRId) )
			{
				// Look at case 1
				toggle = true;
			}
		} else
		if (false == verRes1ParentPRId.equals(verRes2ParentPRId)
				|| false == verRes1ChildPRId.equals(verRes2ChildPRId)) {
			return false;
		}

		// The comparison below indexes res2's lists by res1's positions, so equal lengths keep it
		// in range.
		List<String> verRes1ParentKeyFieldNames = res1.getParentKeyFieldNames();
		List<String> verRes2ParentKeyFieldNames = res2.getParentKeyFieldNames();
		// Different numbers of key pairs cannot be the same join.
		if (verRes1ParentKeyFieldNames.size() != verRes2ParentKeyFieldNames
				.size()) {
			return false;
		}

		// These child lists are used as they are unless the records were found reversed.
		List<String> verRes1ChildKeyFieldNames = res1.getChildKeyFieldNames();
		List<String> verRes2ChildKeyFieldNames = res2.getChildKeyFieldNames();

		// Swaps res1's lists so its roles line up with res2's.
		if( toggle )
        {
			verRes1ParentKeyFieldNames = res1.getChildKeyFieldNames();
			verRes1ChildKeyFieldNames = res1.getParentKeyFieldNames();
        }

		// Compares the four lists position by position.
		boolean bMismatchSeen = keyFieldMismatchSeen(verRes1ParentKeyFieldNames,verRes1ChildKeyFieldNames,verRes2ParentKeyFieldNames,verRes2ChildKeyFieldNames);

		if( bMismatchSeen && verRes1ParentPRId.equals(verRes1ChildPRId) )
        {
			// Check both pairs of records when we know that they are the same records, but in different orders...
			bMismatchSeen = keyFieldMismatchSeen(verRes1ChildKeyFieldNames,verRes1ParentKeyFieldNames,verRes2ParentKeyFieldNames,verRes2ChildKeyFieldNames);
        }

		// Related only when some comparison found all key fields equal.
		return false==bMismatchSeen;
	}

	/**
	 * Entity version of the verified-to-verified relationship test, with the same direction,
	 * length and positional rules.
	 */
	private boolean isRelatedResultPair(VerifiedEntityResultSummaryDetails res1, VerifiedEntityResultSummaryDetails res2) {
		EntityResultSummaryDetail verRes1 = res1.getEntityResultSummaryDetail();
		EntityResultSummaryDetail verRes2 = res2.getEntityResultSummaryDetail();
		String verRes1ParentPRId = verRes1.getParentRecordID();
		String verRes1ChildPRId = verRes1.getChildRecordID();
		String verRes2ParentPRId = verRes2.getParentRecordID();
		String verRes2ChildPRId = verRes2.getChildRecordID();
		boolean toggle = false;
		// A reversed match of the record IDs may mean swapped roles or a self-reference.
		if (verRes1ParentPRId.equals(verRes2ChildPRId)
				&& verRes1ChildPRId.equals(verRes2ParentPRId)) {
			/*
			 * This can denote one of two cases:
			 * 1. The parent and child cases are reversed.
			 * 2. We are actually comparing the same 2 records, (and in this case have hit across by accident)
			 */
			if( false == verRes1ParentPRId.equals(verRes1ChildPRId) )
			{
				// Look at case 1
				toggle = true;
			}
		} else
		if (false == verRes1ParentPRId.equals(verRes2ParentPRId)
				|| false == verRes1ChildPRId.equals(verRes2ChildPRId)) {
			return false;
		}
		List<String> verRes1ParentKeyFieldNames = res1.getParentKeyFieldNames();
		List<String> verRes2ParentKeyFieldNames = res2.getParentKeyFieldNames();
		// Equal parent-list lengths are required before positional comparison.
		if (verRes1ParentKeyFieldNames.size() != verRes2ParentKeyFieldNames
				.size()) {
			return false;
		}
		List<String> verRes1ChildKeyFieldNames = res1.getChildKeyFieldNames();
		List<String> verRes2ChildKeyFieldNames = res2.getChildKeyFieldNames();
		
		// Lines res1's lists up with res2's roles when the records were reversed.
		if( toggle )
        {
			verRes1ParentKeyFieldNames = res1.getChildKeyFieldNames();
			verRes1ChildKeyFieldNames = res1.getParentKeyFieldNames();
        }
		
		// Positional comparison of parent and child key names.
		boolean bMismatchSeen = keyFieldMismatchSeen(verRes1ParentKeyFieldNames,verRes1ChildKeyFieldNames,verRes2ParentKeyFieldNames,verRes2ChildKeyFieldNames);
		
		if( bMismatchSeen && verRes1ParentPRId.equals(verRes1ChildPRId) )
        {
			// Check both pairs of records when we know that they are the same records, but in different orders...
			bMismatchSeen = keyFieldMismatchSeen(verRes1ChildKeyFieldNames,verRes1ParentKeyFieldNames,verRes2ParentKeyFieldNames,verRes2ChildKeyFieldNames);
        }
		
		// True only when no mismatch remained.
		return false==bMismatchSeen;
	}

	/**
	 * Compares two verified results' key lists position by position and reports the first
	 * difference. For example, parents [a] and children [b] against [a] and [b] give no mismatch;
	 * against [a] and [c] they do.
	 */
	private boolean keyFieldMismatchSeen(List<String> verRes1ParentKeyFieldNames,
			List<String> verRes1ChildKeyFieldNames, List<String> verRes2ParentKeyFieldNames,
			List<String> verRes2ChildKeyFieldNames) {
		// Loops over res1's parent list; callers check that res2's parent list has the same
		// length.
		for (int i = 0; i < verRes1ParentKeyFieldNames.size(); i++) {
			if (false == verRes1ParentKeyFieldNames.get(i).equals(
					verRes2ParentKeyFieldNames.get(i))
					|| false == verRes1ChildKeyFieldNames.get(i).equals(
					verRes2ChildKeyFieldNames.get(i))) {
				// A single differing parent or child name rejects the match at this position.
				return true;
			}
		}
		return false;
	}

    /**
     * Loads the latest data domain clusters and the domain-to-group memberships for the whole
     * profile, then arranges them as domain groups followed by ungrouped domains.
     */
    private List<ProfileResultGroup> getLatestDataDomainClusters(
    												ProfileIdentifier profileID) {
    	// Both loaders run on separate sessions before the arrangement step combines their maps.
    	return constructDataDomainClusters(profileID,
    			getLatestDataDomains(profileID),
    			getLatestDataDomainGroups(profileID));
    }

    /**
     * Same two loads as getLatestDataDomainClusters, arranged into a DataDomainInferenceResult
     * with grouped and ungrouped lists kept apart.
     */
    private DataDomainInferenceResult getLatestDataDomainResults(
                    ProfileIdentifier profileID) {
        return constructDataDomainResults(profileID,
                        getLatestDataDomains(profileID),
                        getLatestDataDomainGroups(profileID));
    }

    /**
     * Task-limited data domain cluster loader: removes duplicate task IDs once and passes the same
     * list to both loaders.
     */
    private List<ProfileResultGroup> getLatestDataDomainClusters(
    								ProfileIdentifier profileID,
    								List<ProfileTaskIdentifier> profileTaskIDs){
    	// Duplicate tasks are removed here because the two task-limited data domain loaders do not
    	// remove them.
    	List<ProfileTaskIdentifier> uniqueProfileTaskIDs = dedupePTIDs(profileTaskIDs);
    	return constructDataDomainClusters(profileID,
    			getLatestDataDomains(profileID, uniqueProfileTaskIDs),
    			getLatestDataDomainGroups(profileID, uniqueProfileTaskIDs));
    }

	/**
	 * Builds data domain cluster details: inferred rows are always loaded, and when merging is
	 * requested verified rows are loaded too and attached to inferred rows from older runs.
	 */
	private ProfileRecordGroupDetails getLatestDataDomainClusterDetails(ProfileRecordGroupIdentifier recordGroupID, 
			List<ProfileableRecordIdentifier> profileRecordIDs, boolean mergeVerificationResults) {
		
		// Repeated record IDs are dropped so no record is bound twice.
		List<ProfileableRecordIdentifier> uniqueProfileRecordIDs = dedupePRIDs(profileRecordIDs);
		long clusterId = recordGroupID.getRecordGroupID();
		
		// false selects the inferred query, which also loads group memberships for each domain
		// met.
		List<FieldFunctionResultSummaryDetails> inferredResults = getLatestDataDomainClusterDetails(clusterId, uniqueProfileRecordIDs, false);
		ProfileRecordGroupDetails profileClusterDetails = createClusterDetails(recordGroupID);
		if (mergeVerificationResults) 
		{
			// true selects the verified query, whose results are de-duplicated to the latest run
			// before merging.
			List<FieldFunctionResultSummaryDetails> verifiedResults = getLatestDataDomainClusterDetails(clusterId, uniqueProfileRecordIDs, true);
			// The merge changes the inferred results in place and returns that list.
			List<FieldFunctionResultSummaryDetails> mergedResults = mergeInferredAndVerifiedDataDomainClusterDetails(inferredResults, verifiedResults);
			profileClusterDetails.getResultsSummaryDetails().addAll(mergedResults);
		}
		else
		{
			// Without merging, only inferred details are returned.
			profileClusterDetails.getResultsSummaryDetails().addAll(inferredResults);
		}
		return profileClusterDetails;
	}

	/**
	 * Data domain detail loader without a merge option; the local flag below is fixed to false, so
	 * only inferred details are returned.
	 */
	private DataDomainResultDetail getLatestDataDomainResultDetails(
												DataDomainIdentifier dataDomainIdentifier,
												List<ProfileableRecordIdentifier> profileRecordIDs) {
		// Fixed to false and not changed, so the verified query never runs in this overload.
		boolean mergeVerificationResults = false;
		
		List<ProfileableRecordIdentifier> uniqueProfileRecordIDs = dedupePRIDs(profileRecordIDs);
		long clusterId = dataDomainIdentifier.getDataDomainResultID();
		
		// Inferred detail rows, with domain groups loaded for every domain key met.
		List<DataDomainResultSummaryDetail> inferredResults = getLatestDataDomainResDetails(clusterId, uniqueProfileRecordIDs, false);
		DataDomainResultDetail dataDomainResultDetail = createDataDomainDetails(dataDomainIdentifier);
		if (mergeVerificationResults) 
		{
			List<DataDomainResultSummaryDetail> verifiedResults = getLatestDataDomainResDetails(clusterId, uniqueProfileRecordIDs, true);
			List<DataDomainResultSummaryDetail> mergedResults = mergeInferredAndVerifiedDataDomainResultDetails(inferredResults, verifiedResults);
			dataDomainResultDetail.getDataDomainResultSummaryDetails().addAll(mergedResults);
		}
		else
		{
			dataDomainResultDetail.getDataDomainResultSummaryDetails().addAll(inferredResults);
		}
		return dataDomainResultDetail;
	}

	
	/**
	 * Data domain detail loader that merges verified results into inferred ones when asked.
	 */
	private DataDomainResultDetail getLatestDataDomainResultDetails(
						DataDomainIdentifier dataDomainIdentifier,
						List<ProfileableRecordIdentifier> profileRecordIDs, boolean mergeVerificationResults) {

		List<ProfileableRecordIdentifier> uniqueProfileRecordIDs = dedupePRIDs(profileRecordIDs);
		long clusterId = dataDomainIdentifier.getDataDomainResultID();
		
		// Inferred rows are loaded in every case, with group memberships filled in.
		List<DataDomainResultSummaryDetail> inferredResults = getLatestDataDomainResDetails(clusterId, uniqueProfileRecordIDs, false);
		DataDomainResultDetail dataDomainResultDetail = createDataDomainDetails(dataDomainIdentifier);
		if (mergeVerificationResults) 
		{
			// Verified details are loaded only when merging is requested.
			List<DataDomainResultSummaryDetail> verifiedResults = getLatestDataDomainResDetails(clusterId, uniqueProfileRecordIDs, true);
			List<DataDomainResultSummaryDetail> mergedResults = mergeInferredAndVerifiedDataDomainResultDetails(inferredResults, verifiedResults);
			dataDomainResultDetail.getDataDomainResultSummaryDetails().addAll(mergedResults);
		}
		else
		{
			dataDomainResultDetail.getDataDomainResultSummaryDetails().addAll(inferredResults);
		}
		return dataDomainResultDetail;
	}

	/**
	 * Loads data domain cluster details for the given records in batches of up to 100, using the
	 * verified query when isVerification is set and the inferred query otherwise. Verified results
	 * are then reduced to the latest run per record, field and domain; inferred results get their
	 * domain group memberships loaded.
	 */
	private List<FieldFunctionResultSummaryDetails> getLatestDataDomainClusterDetails(long recordGroupID, 
			List<ProfileableRecordIdentifier> uniqueProfileRecordIDs, boolean isVerification) {
		List<FieldFunctionResultSummaryDetails> results = new ArrayList<FieldFunctionResultSummaryDetails>();
		
		int nProfileRecordCount = uniqueProfileRecordIDs.size();
		// No records means no query and an empty list.
		if( 0==nProfileRecordCount )
		{
			return results;
		}
		
		Session session = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		// Only inferred loading caches domain metadata by key, so rows with the same domain share
		// one object that the group loader can fill; verified loading passes null.
		Map<Long, DataDomainMetaData> mapDomainKey2DomainMetaData = isVerification ? null : new HashMap<Long, DataDomainMetaData>();
		try {
			session = getSession();
			String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
			int startIndex = 0;
			int endIndex = 0;
			// Query the record IDs in batches of at most 100 bind parameters
			do
			{
				// Batch end is min(record count, start + 100); 120 records give batches of 100 and
				// 20.
				endIndex = nProfileRecordCount < startIndex+RECORD_GROUP_ENTITY_QUERY_PARAM_LIMIT ? nProfileRecordCount : (startIndex+RECORD_GROUP_ENTITY_QUERY_PARAM_LIMIT);
				int nSubPRCount = endIndex - startIndex;

				String strPRIDsParameter = "?";
				for (int i=1; i< nSubPRCount; i++)
				{
					strPRIDsParameter += ",?";
				}
				// The verified query binds the group ID once and the records from parameter 2; the
				// inferred query binds the group ID three times and the records from parameter 4.
				if (isVerification) {
					// Record and source values come from the record view, and only verified rows
					// of successful runs are returned.
					String sqlQuery = String.format("SELECT rv.PR_ID as RECORD_ID, rv.CONNECTION_NAME, rv.PR_NAME as RECORD_NAME, rv.DBD_NAME as SOURCE_ID, rv.RECORD_NAME as SOURCE_NAME, fd.FIELD_NAME, fd.NATIVE_FIELD_TYPE, fd.PRECISION, fd.SCALE, fn.FUNCTION_NAME, di.*, dm.DATA_DOMAIN_ID, dm.DATA_DOMAIN_NAME,dm.IS_DATA_INFERENCE, dm.IS_METADATA_INFERENCE, rn.TIME_CREATED FROM %1$sIDP_SOURCE_GROUP_DETAILS_DD cd, %2$sIDP_FIELD_VIEW fd, %3$sIDP_FUNCTION_VIEW fn, %4$sIDP_DATA_DOM_INF_RES_SMRY di, %5$sIDP_DATA_DOMAINS dm, %6$sIDP_PROFILE_RUN rn, %7$sIDP_RECORD_VIEW rv, %8$sIDP_RECORD_DEFN rd WHERE cd.SOURCE_GROUP_ID=? AND cd.IS_VERIFIED=1 AND cd.PR_ID IN (%9$s) AND di.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND di.PROFILE_RUN_KEY=cd.PROFILE_RUN_KEY AND di.FUNCTION_KEY=cd.FUNCTION_KEY AND di.ROW_IDENTIFIER=cd.ROW_IDENTIFIER AND fn.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND fn.FUNCTION_KEY=cd.FUNCTION_KEY AND fn.FIELD_KEY=fd.FIELD_KEY AND di.DATA_DOMAIN_KEY=dm.DATA_DOMAIN_KEY AND rn.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND rn.PROFILE_RUN_KEY=cd.PROFILE_RUN_KEY AND rn.RUN_STATUS='Success' AND rd.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND rv.RECORD_KEY=rd.RECORD_KEY AND rv.DBD_NAME=fd.DBD_NAME AND rv.PR_ID=cd.PR_ID ORDER BY di.PROFILE_RUN_KEY, di.FUNCTION_KEY, rv.PR_NAME, rv.PR_ID, fd.FIELD_NAME",
							schemaName, schemaName, schemaName, schemaName, schemaName, schemaName, schemaName, schemaName, strPRIDsParameter);
					stmt = session.connection().prepareStatement(sqlQuery);
					// One group ID placeholder precedes the record IDs in this query.
					stmt.setLong(1, recordGroupID);
					for (int j = 0; j < nSubPRCount; j++) {
						stmt.setString(2 + j, uniqueProfileRecordIDs.get(startIndex+j).getProfileableRecordID());
					}
				} else {
					// The subquery picks the latest successful run key per requested record,
					// limiting the outer rows to those runs.
					String sqlQuery = String.format("SELECT cs.PR_ID as RECORD_ID, cs.PR_NAME as RECORD_NAME, cs.CONNECTION_NAME, cs.SOURCE_ID, cs.SOURCE_NAME, fd.FIELD_NAME, fd.NATIVE_FIELD_TYPE, fd.PRECISION, fd.SCALE, fn.FUNCTION_NAME, di.*, dm.DATA_DOMAIN_ID, dm.DATA_DOMAIN_NAME,dm.IS_DATA_INFERENCE, dm.IS_METADATA_INFERENCE, rn.TIME_CREATED FROM %1$sIDP_SOURCE_GROUP_DETAILS_DD cd, %2$sIDP_SOURCE_GROUP_SMRY cs, %3$sIDP_FIELD_VIEW fd, %4$sIDP_FUNCTION_VIEW fn, %5$sIDP_DATA_DOM_INF_RES_SMRY di, %6$sIDP_DATA_DOMAINS dm, %7$sIDP_PROFILE_RUN rn WHERE cd.SOURCE_GROUP_ID=? AND cs.SOURCE_GROUP_ID=? AND cs.PR_ID=cd.PR_ID AND cs.PROFILE_RUN_KEY=cd.PROFILE_RUN_KEY AND cs.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND di.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND di.PROFILE_RUN_KEY=cd.PROFILE_RUN_KEY AND di.FUNCTION_KEY=cd.FUNCTION_KEY AND di.ROW_IDENTIFIER=cd.ROW_IDENTIFIER AND fn.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND fn.FUNCTION_KEY=cd.FUNCTION_KEY AND fn.FIELD_KEY=fd.FIELD_KEY AND rn.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND rn.PROFILE_RUN_KEY=cd.PROFILE_RUN_KEY AND di.DATA_DOMAIN_KEY=dm.DATA_DOMAIN_KEY AND cd.PROFILE_RUN_KEY IN (SELECT max(cs1.PROFILE_RUN_KEY) FROM %8$sIDP_SOURCE_GROUP_SMRY cs1, %9$sIDP_PROFILE_RUN pr WHERE cs1.PROFILE_RUN_KEY=pr.PROFILE_RUN_KEY AND cs1.PROFILE_VERSION_KEY=pr.PROFILE_VERSION_KEY AND cs1.SOURCE_GROUP_ID=? AND cs1.PR_ID IN (%10$s) AND pr.RUN_STATUS='Success' GROUP BY cs1.PR_ID) ORDER BY cs.PR_NAME, cs.PR_ID, fd.FIELD_NAME",
							schemaName, schemaName, schemaName, schemaName, schemaName, schemaName, schemaName, schemaName, schemaName, strPRIDsParameter);
					stmt = session.connection().prepareStatement(sqlQuery);
					// The three group ID placeholders are, in order, cd, cs and the subquery's
					// cs1, all before the record list.
					stmt.setLong(1, recordGroupID);
					stmt.setLong(2, recordGroupID);
					stmt.setLong(3, recordGroupID);
					for (int j = 0; j < nSubPRCount; j++) {
						// Record IDs fill the IN list that follows the three group IDs.
						stmt.setString(4 + j, uniqueProfileRecordIDs.get(startIndex+j).getProfileableRecordID());
					}
				}
				rs = stmt.executeQuery();
				// The metadata map lives across batches, so a domain key seen in an earlier batch
				// reuses its object.
				constructDataDomainClusterDetails(rs, results, mapDomainKey2DomainMetaData);
				// Released before the next batch prepares its statement; finally closes whatever
				// an exception left open.
				DbUtil.closeResultSet(rs);
				rs = null;
				DbUtil.closeStatement(stmt);
				stmt = null;
				startIndex = endIndex;
			} while( startIndex<nProfileRecordCount );
		} catch (SQLException e) {
			throw new DataAccessException(e,
					IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}
		
		// Post-processing runs once after every batch has been read.
		if (isVerification) 
		{
			// Keeps only the newest verified result per record, field and domain name.
			dedupeVerifiedDataDomainClusterDetails(results);
		}
		else
		{
			// Adds group metadata to every cached domain, and through the shared objects to every
			// inferred summary that references it.
			constructDataDomainClusterGroupDetails(mapDomainKey2DomainMetaData);
		}
		
		return results;
	}
	
	/**
	 * DataDomainResultSummaryDetail version of the data domain detail loader, with the same
	 * batching, query choice and post-processing.
	 */
	private List<DataDomainResultSummaryDetail> getLatestDataDomainResDetails(long recordGroupID, List<ProfileableRecordIdentifier> uniqueProfileRecordIDs, boolean isVerification) {
		List<DataDomainResultSummaryDetail> results = new ArrayList<DataDomainResultSummaryDetail>();
		
		int nProfileRecordCount = uniqueProfileRecordIDs.size();
		if (0 == nProfileRecordCount) {
			return results;
		}
		
		Session session = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		// A metadata cache is kept only for inferred loading, where group memberships are added
		// afterwards.
		Map<Long, DataDomainMetaData> mapDomainKey2DomainMetaData = isVerification? null:new HashMap<Long, DataDomainMetaData>();

		try {

			session = getSession();

			String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
			
			int startIndex = 0;
			int endIndex = 0;
			do {
				//start a batch of at most 100 profile records
				endIndex = nProfileRecordCount < (startIndex + RECORD_GROUP_ENTITY_QUERY_PARAM_LIMIT)? nProfileRecordCount : (startIndex + RECORD_GROUP_ENTITY_QUERY_PARAM_LIMIT);
				int nSubPRCount = endIndex - startIndex;
				
				String strPRIDsParameter = "?";
				for (int i = 1; i < nSubPRCount; i++) {
					strPRIDsParameter += ",?";
				}				
				
				// Verified rows bind one group ID, then the records from parameter 2.
				if (isVerification) {
					String sqlQuery = String.format(
							"SELECT rv.PR_ID as RECORD_ID, rv.CONNECTION_NAME, rv.PR_NAME as RECORD_NAME, rv.DBD_NAME as SOURCE_ID, rv.RECORD_NAME as SOURCE_NAME, fd.FIELD_NAME, fd.NATIVE_FIELD_TYPE, fd.PRECISION, fd.SCALE, fn.FUNCTION_NAME, di.*, dm.DATA_DOMAIN_ID, dm.DATA_DOMAIN_NAME,dm.IS_DATA_INFERENCE, dm.IS_METADATA_INFERENCE, rn.TIME_CREATED FROM %1$sIDP_SOURCE_GROUP_DETAILS_DD cd, %2$sIDP_FIELD_VIEW fd, %3$sIDP_FUNCTION_VIEW fn, %4$sIDP_DATA_DOM_INF_RES_SMRY di, %5$sIDP_DATA_DOMAINS dm, %6$sIDP_PROFILE_RUN rn, %7$sIDP_RECORD_VIEW rv, %8$sIDP_RECORD_DEFN rd WHERE cd.SOURCE_GROUP_ID=? AND cd.IS_VERIFIED=1 AND cd.PR_ID IN (%9$s) AND di.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND di.PROFILE_RUN_KEY=cd.PROFILE_RUN_KEY AND di.FUNCTION_KEY=cd.FUNCTION_KEY AND di.ROW_IDENTIFIER=cd.ROW_IDENTIFIER AND fn.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND fn.FUNCTION_KEY=cd.FUNCTION_KEY AND fn.FIELD_KEY=fd.FIELD_KEY AND di.DATA_DOMAIN_KEY=dm.DATA_DOMAIN_KEY AND rn.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND rn.PROFILE_RUN_KEY=cd.PROFILE_RUN_KEY AND rn.RUN_STATUS='Success' AND rd.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND rv.RECORD_KEY=rd.RECORD_KEY AND rv.DBD_NAME=fd.DBD_NAME AND rv.PR_ID=cd.PR_ID ORDER BY di.PROFILE_RUN_KEY, di.FUNCTION_KEY, rv.PR_NAME, rv.PR_ID, fd.FIELD_NAME",
							schemaName, schemaName, schemaName, schemaName, schemaName, schemaName, schemaName, schemaName, strPRIDsParameter);
					stmt = session.connection().prepareStatement(sqlQuery);
					stmt.setLong(1, recordGroupID);
					for (int j = 0; j < nSubPRCount; j ++) {
						stmt.setString(2 + j, uniqueProfileRecordIDs.get(startIndex + j).getProfileableRecordID());
					}		
				} else {
					// Inferred rows bind three group IDs, then the records from parameter 4.
					String sqlQuery = String.format(
							"SELECT cs.PR_ID as RECORD_ID, cs.PR_NAME as RECORD_NAME, cs.CONNECTION_NAME, cs.SOURCE_ID, cs.SOURCE_NAME, fd.FIELD_NAME, fd.NATIVE_FIELD_TYPE, fd.PRECISION, fd.SCALE, fn.FUNCTION_NAME, di.*, dm.DATA_DOMAIN_ID, dm.DATA_DOMAIN_NAME,dm.IS_DATA_INFERENCE, dm.IS_METADATA_INFERENCE, rn.TIME_CREATED FROM %1$sIDP_SOURCE_GROUP_DETAILS_DD cd, %2$sIDP_SOURCE_GROUP_SMRY cs, %3$sIDP_FIELD_VIEW fd, %4$sIDP_FUNCTION_VIEW fn, %5$sIDP_DATA_DOM_INF_RES_SMRY di, %6$sIDP_DATA_DOMAINS dm, %7$sIDP_PROFILE_RUN rn WHERE cd.SOURCE_GROUP_ID=? AND cs.SOURCE_GROUP_ID=? AND cs.PR_ID=cd.PR_ID AND cs.PROFILE_RUN_KEY=cd.PROFILE_RUN_KEY AND cs.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND di.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND di.PROFILE_RUN_KEY=cd.PROFILE_RUN_KEY AND di.FUNCTION_KEY=cd.FUNCTION_KEY AND di.ROW_IDENTIFIER=cd.ROW_IDENTIFIER AND fn.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND fn.FUNCTION_KEY=cd.FUNCTION_KEY AND fn.FIELD_KEY=fd.FIELD_KEY AND rn.PROFILE_VERSION_KEY=cd.PROFILE_VERSION_KEY AND rn.PROFILE_RUN_KEY=cd.PROFILE_RUN_KEY AND di.DATA_DOMAIN_KEY=dm.DATA_DOMAIN_KEY AND cd.PROFILE_RUN_KEY IN (SELECT max(cs1.PROFILE_RUN_KEY) FROM %8$sIDP_SOURCE_GROUP_SMRY cs1, %9$sIDP_PROFILE_RUN pr WHERE cs1.PROFILE_RUN_KEY=pr.PROFILE_RUN_KEY AND cs1.PROFILE_VERSION_KEY=pr.PROFILE_VERSION_KEY AND cs1.SOURCE_GROUP_ID=? AND cs1.PR_ID IN (%10$s) AND pr.RUN_STATUS='Success' GROUP BY cs1.PR_ID) ORDER BY cs.PR_NAME, cs.PR_ID, fd.FIELD_NAME",
							schemaName, schemaName, schemaName, schemaName, schemaName, schemaName, schemaName, schemaName, schemaName, strPRIDsParameter);
					stmt = session.connection().prepareStatement(sqlQuery);
					stmt.setLong(1, recordGroupID);
					stmt.setLong(2, recordGroupID);
					stmt.setLong(3, recordGroupID);
					for (int j = 0; j < nSubPRCount; j ++) {
						stmt.setString(4 + j, uniqueProfileRecordIDs.get(startIndex + j).getProfileableRecordID());
					}
				}
				
				rs = stmt.executeQuery();
				// The cache persists across batches, so the same domain key maps to one metadata
				// object throughout.
				constructDataDomainResultDetails(rs, results, mapDomainKey2DomainMetaData);
				
				//release this batch's result set and statement before the next batch
				DbUtil.closeResultSet(rs);
				rs = null;
				DbUtil.closeStatement(stmt);
				stmt = null;
				
				startIndex = endIndex;
				
			} while(startIndex < nProfileRecordCount);
		} catch (SQLException e) {
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}
		
		// Verified results are reduced to the latest run; inferred results have their group
		// memberships loaded.
		if (isVerification) {
   			dedupeVerifiedDataDomainResultDetails(results);			
		} else {	
			// Group rows are added to the cached metadata objects that the inferred summaries
			// already reference.
			constructDataDomainClusterGroupDetails(mapDomainKey2DomainMetaData);
		}
	
		return results;
	}
	
	// remove identical or equivalent verified records, keep the latest verified record for each cluster
	private void dedupeVerifiedDataDomainClusterDetails(List<FieldFunctionResultSummaryDetails> results) {
		// Fewer than two results cannot hold a duplicate.
		int size = results.size();
		if (size < 2) { //no dedupe needed
			return; 
		}
		
		//we need to find out duplicates and keep the latest among them
		//the duplicates need to meet the condition that same field, dataObject, and domain. Dedupe based on meaningless RECORD_ID is not good enough
		
		Set<FieldFunctionResultSummaryDetails> resultsToBeRemoved = new HashSet<FieldFunctionResultSummaryDetails>();
		
		// Compares every pair once, marking the older result of each related pair.
		for (int i = 0; i < size; i ++) {
			FieldFunctionResultSummaryDetails iResult = results.get(i);
		    // An already-marked result is not used to mark others.
		    if (resultsToBeRemoved.contains(iResult)) { //this is already marked to be removed
		    	continue;
		    }
			
			// Only later results are compared, so each pair is checked once from its earlier
			// member.
			for (int j = i + 1; j < size; j ++) {
				FieldFunctionResultSummaryDetails jResult = results.get(j);
				// Related means same record ID, same field name and same domain name, with the
				// second result not a metadata inference.
				if (isRelatedResultPair(iResult, jResult)) {
					long iRunKey = iResult.getProfileRunKey();
					long jRunKey = jResult.getProfileRunKey();					

					// The lower or equal run key is marked; for run keys 5 and 8 the one from run
					// 5 is removed, and on a tie the earlier one is.
					resultsToBeRemoved.add(iRunKey <= jRunKey? iResult : jResult);
				}
			}
		}
		
		// Removes all marked results in one pass.
		results.removeAll(resultsToBeRemoved);
	}
	
	/**
	 * Same latest-run de-duplication for DataDomainResultSummaryDetail results.
	 */
	private void dedupeVerifiedDataDomainResultDetails(List<DataDomainResultSummaryDetail> results) {
		int size = results.size();
		if (size < 2) { //no dedupe needed
			return; 
		}
		
		//we need to find out duplicates and keep the latest among them
		//the duplicates need to meet the condition that same field, dataObject, and domain. Dedupe based on meaningless RECORD_ID is not good enough
		
		Set<DataDomainResultSummaryDetail> resultsToBeRemoved = new HashSet<DataDomainResultSummaryDetail>();
		
		// Each pair is considered once, from its earlier index.
		for (int i = 0; i < size; i ++) {
			DataDomainResultSummaryDetail iResult = results.get(i);
		    if (resultsToBeRemoved.contains(iResult)) { //this is already marked to be removed
		    	continue;
		    }
			
			for (int j = i + 1; j < size; j ++) {
				DataDomainResultSummaryDetail jResult = results.get(j);
				if (isRelatedResultPair(iResult, jResult)) {
					long iRunKey = iResult.getProfileRunKey();
					long jRunKey = jResult.getProfileRunKey();					

					// Ties mark the earlier result, keeping the later one.
					resultsToBeRemoved.add(iRunKey <= jRunKey? iResult : jResult);
				}
			}
		}
		
		// Marked results are removed after the scan so indexes stay stable during it.
		results.removeAll(resultsToBeRemoved);
	}	
	
	/**
	 * Two data domain results are related when they cover the same record ID, field name and
	 * domain name. A second result whose domain type is SemanticMetaDataInference is never
	 * related, whatever the first one is.
	 */
	private boolean isRelatedResultPair(FieldFunctionResultSummaryDetails res1, FieldFunctionResultSummaryDetails res2) {
		DataDomainInferenceResultSummary rs1 = (DataDomainInferenceResultSummary)res1.getResultSummary();
		DataDomainInferenceResultSummary rs2 = (DataDomainInferenceResultSummary)res2.getResultSummary();
		
		// Only the second argument's type is checked; the merge passes the inferred result second,
		// and de-duplication passes the later one.
		if ("SemanticMetaDataInference".equals(rs2.getDataDomainType())) { //only deal with data inference
			return false;
		}
		
		// The record ID must be non-null on the first result, because equals is called on it.
		if (false == res1.getRecordID().equals(res2.getRecordID())) {
			return false;
		}			
		
		// Results on different fields of the same record are separate findings.
		if (false == res1.getFieldName().equals(res2.getFieldName())) {
			return false;
		}
		
		// The domain is compared by name rather than by key, so the same domain from different
		// runs still matches.
		if (false == rs1.getDataDomain().getDataDomainName().equals(rs2.getDataDomain().getDataDomainName())) {
			return false;
		}	
		
		return true;
	}	
	
	/**
	 * DataDomainResultSummaryDetail version of the data domain relationship test, with the same
	 * record, field, domain name and metadata-type rules.
	 */
	private boolean isRelatedResultPair(DataDomainResultSummaryDetail res1, DataDomainResultSummaryDetail res2) {
		DataDomainInferenceResultSummary rs1 = res1.getResultSummary();
		DataDomainInferenceResultSummary rs2 = res2.getResultSummary();
		
		// Metadata inference results in the second position are not matched.
		if ("SemanticMetaDataInference".equals(rs2.getDataDomainType())) { //only deal with data inference
			return false;
		}
		
		if (false == res1.getRecordID().equals(res2.getRecordID())) {
			return false;
		}			
		
		if (false == res1.getFieldName().equals(res2.getFieldName())) {
			return false;
		}
		
		if (false == rs1.getDataDomain().getDataDomainName().equals(rs2.getDataDomain().getDataDomainName())) {
			return false;
		}	
		
		return true;
	}	
	
	/**
	 * Attaches each verified data domain result to the first related inferred result when the
	 * inferred run key is lower, and copies the inferred domain's groups into the verified domain
	 * metadata. For example, inferred run 3 with verified run 5 is attached; inferred run 5 with
	 * verified run 3 is not. The inferred list is changed in place and returned.
	 */
	private List<FieldFunctionResultSummaryDetails> mergeInferredAndVerifiedDataDomainClusterDetails(List<FieldFunctionResultSummaryDetails> inferredResults, List<FieldFunctionResultSummaryDetails> verifiedResults) {

		// Each verified result searches the inferred list independently.
		for(int i = 0; i < verifiedResults.size(); i ++) {
			FieldFunctionResultSummaryDetails verifiedResult = verifiedResults.get(i);			
			// Scans inferred results in order; only the first related one is considered.
			for (int j = 0; j < inferredResults.size(); j++) {
				FieldFunctionResultSummaryDetails inferredResult = inferredResults.get(j);
				
				// The verified result is passed first, so the metadata-inference check applies to
				// the inferred result.
				if (false == isRelatedResultPair(verifiedResult, inferredResult)) {
					continue;
				}
				
				long verProfileRunKey = verifiedResult.getProfileRunKey();
				long infProfileRunKey = inferredResult.getProfileRunKey();				
				
				// A newer or equal inferred run stops the search for this verified result without
				// attaching it.
				if (infProfileRunKey >= verProfileRunKey) { //this verified record should not be put there
					break;
				}
				
				// The verified metadata object receives the inferred groups below.
				DataDomainMetaData verDataDomain = ((DataDomainInferenceResultSummary)verifiedResult.getResultSummary()).getDataDomain();
				// The whole verified summary, including its domain metadata, is attached to the
				// inferred result.
				inferredResult.setVerifiedResultSummary(verifiedResult.getResultSummary());
				inferredResult.setVerifiedResultSummaryCreationTime(verifiedResult.getResultSummaryCreationTime());
					
				// The inferred domain's groups were loaded by
				// constructDataDomainClusterGroupDetails.
				DataDomainMetaData infDataDomain = ((DataDomainInferenceResultSummary)inferredResult.getResultSummary()).getDataDomain();
				if (infDataDomain.hasDataDomainGroups()) {
					// This adds the inferred domain's groups that it does not already hold to the
					// verified domain's metadata object, which the inferred result now also
					// references through the verified summary.
					for (DataDomainGroupMetaData group : infDataDomain.getDataDomainGroups()) {
						if (!verDataDomain.getDataDomainGroups().contains(group)) {
							verDataDomain.getDataDomainGroups().add(group);
						}
					}
				}

				// Only the first related inferred result is updated for each verified result.
				break;
			}
		}
		
		// The same list that was passed in, now carrying the attached verified summaries.
		return inferredResults;
	}
	
	/**
	 * DataDomainResultSummaryDetail version of the verified-to-inferred merge, with the same
	 * run-key rule and group copying.
	 */
	private List<DataDomainResultSummaryDetail> mergeInferredAndVerifiedDataDomainResultDetails(List<DataDomainResultSummaryDetail> inferredResults, List<DataDomainResultSummaryDetail> verifiedResults) {

		for(int i = 0; i < verifiedResults.size(); i ++) {
			DataDomainResultSummaryDetail verifiedResult = verifiedResults.get(i);			
			for (int j = 0; j < inferredResults.size(); j++) {
				DataDomainResultSummaryDetail inferredResult = inferredResults.get(j);
				
				if (false == isRelatedResultPair(verifiedResult, inferredResult)) {
					continue;
				}
				
				long verProfileRunKey = verifiedResult.getProfileRunKey();
				long infProfileRunKey = inferredResult.getProfileRunKey();				
				
				// Verified results from an older or equal run are not attached.
				if (infProfileRunKey >= verProfileRunKey) { //this verified record should not be put there
					break;
				}
				
				// Getting the summary needs no cast here because this detail type returns the data
				// domain summary directly.
				DataDomainMetaData verDataDomain = verifiedResult.getResultSummary().getDataDomain();
				inferredResult.setVerifiedResultSummary(verifiedResult.getResultSummary());
				inferredResult.setVerifiedResultSummaryCreationTime(verifiedResult.getResultSummaryCreationTime());
					
				DataDomainMetaData infDataDomain = inferredResult.getResultSummary().getDataDomain();
				// Adds each inferred group that the verified domain does not already list, so the
				// attached verified metadata shows the inferred group memberships too.
				if (infDataDomain.hasDataDomainGroups()) {
					for (DataDomainGroupMetaData group : infDataDomain.getDataDomainGroups()) {
						if (!verDataDomain.getDataDomainGroups().contains(group)) {
							verDataDomain.getDataDomainGroups().add(group);
						}
					}
				}

				// One inferred result at most per verified result.
				break;
			}
		}
		
		return inferredResults;
	}	
	
	
	/**
	 * Loads the latest successful data domain source-group summaries for every task of the profile
	 * into a map keyed by domain name, version key and run key.
	 */
	private Map<DataDomain, DataDomainCluster> getLatestDataDomains(ProfileIdentifier profileID) {
		Session session = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		// Keyed by DataDomain so group lists, which hold the same three values, can look their
		// clusters up.
		Map<DataDomain, DataDomainCluster> domains = new HashMap<DataDomain, DataDomainCluster>();

		try {
			String parentID = profileID.getProfileID();

			session = getSession();

			String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

			// Rows with PR_ID '-' are excluded, and each task keeps only its highest successful
			// run key.
			String sqlQuery = String.format(
					"SELECT c1.SOURCE_GROUP_NAME, s1.* FROM %1$sIDP_SOURCE_GROUP c1, %2$sIDP_SOURCE_GROUP_SMRY s1 WHERE c1.PARENT_ID=? AND c1.SOURCE_GROUP_TYPE=? AND c1.SOURCE_GROUP_ID=s1.SOURCE_GROUP_ID AND s1.PROFILE_RUN_KEY IN (SELECT max(s2.PROFILE_RUN_KEY) FROM %3$sIDP_SOURCE_GROUP_SMRY s2, %4$sIDP_PROFILE_RUN rn WHERE s2.PROFILE_RUN_KEY=rn.PROFILE_RUN_KEY AND s2.PROFILE_VERSION_KEY=rn.PROFILE_VERSION_KEY AND s1.PT_ID=s2.PT_ID AND rn.RUN_STATUS='Success') AND s1.PR_ID <> '-'",
					schemaName, schemaName, schemaName, schemaName);
			stmt = session.connection().prepareStatement(sqlQuery);
			stmt.setString(1, parentID);
			// Restricts the source groups to data domain groups.
			stmt.setString(2, "DATADOMAIN");
			rs = stmt.executeQuery();
				
			// Fills the map; when two rows share name, version and run, the later row replaces the
			// earlier one.
			constructDataDomains(rs, domains);
		} catch (SQLException e) {
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}

		return domains;
	}
	
	/**
	 * Loads, for the latest successful data domain summaries of the profile, which groups each
	 * domain belongs to, as a map from group name to domain keys.
	 */
	private Map<String, List<DataDomain>> getLatestDataDomainGroups(ProfileIdentifier profileID) {
		Session session = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		// Group name maps to the domains listed under it, in the SQL order by group then domain
		// name.
		Map<String, List<DataDomain>> groups = new HashMap<String, List<DataDomain>>();

		try {
			String parentID = profileID.getProfileID();

			session = getSession();

			String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

			// The ORDER BY keeps rows of one group together and domain names sorted, so this path
			// needs no sort afterwards.
			String sqlQuery = String.format(
					"SELECT c1.SOURCE_GROUP_NAME, s1.PROFILE_VERSION_KEY, s1.PROFILE_RUN_KEY, dg.DATA_DOMAIN_GROUP_NAME FROM %1$sIDP_SOURCE_GROUP c1, %2$sIDP_SOURCE_GROUP_SMRY s1, %3$sIDP_DATA_DOMAINS dm, %4$sIDP_DATA_DOMAIN_GRPS dg WHERE c1.PARENT_ID=? AND c1.SOURCE_GROUP_TYPE=? AND c1.SOURCE_GROUP_ID=s1.SOURCE_GROUP_ID AND s1.PROFILE_RUN_KEY IN (SELECT max(s2.PROFILE_RUN_KEY) FROM %5$sIDP_SOURCE_GROUP_SMRY s2, %6$sIDP_PROFILE_RUN rn WHERE s2.PROFILE_RUN_KEY=rn.PROFILE_RUN_KEY AND s2.PROFILE_VERSION_KEY=rn.PROFILE_VERSION_KEY AND s1.PT_ID=s2.PT_ID AND rn.RUN_STATUS='Success') AND s1.PR_ID <> '-' AND dm.PROFILE_VERSION_KEY=s1.PROFILE_VERSION_KEY AND dm.PROFILE_RUN_KEY=s1.PROFILE_RUN_KEY AND dm.DATA_DOMAIN_NAME=c1.SOURCE_GROUP_NAME AND dm.DATA_DOMAIN_KEY=dg.DATA_DOMAIN_KEY ORDER BY dg.DATA_DOMAIN_GROUP_NAME, c1.SOURCE_GROUP_NAME",
					schemaName, schemaName, schemaName, schemaName, schemaName, schemaName);
			stmt = session.connection().prepareStatement(sqlQuery);
			stmt.setString(1, parentID);
			stmt.setString(2, "DATADOMAIN");
			rs = stmt.executeQuery();
				
			// Builds group lists; one domain can appear in several groups.
			constructDataDomainGroups(rs, groups);
		} catch (SQLException e) {
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}

		// Returned in the order the query gave, which is already sorted within each group.
		return groups;
	}

	/**
	 * Task-limited form of getLatestDataDomains, querying the given task IDs in batches of
	 * STEP_INDEX and collecting all batches into one map.
	 */
	private Map<DataDomain, DataDomainCluster> getLatestDataDomains(ProfileIdentifier profileID, List<ProfileTaskIdentifier> profileTaskIDs) {
		Map<ProfileResultGroupDAO.DataDomain, ProfileResultGroupDAO.DataDomainCluster> domains = new HashMap<ProfileResultGroupDAO.DataDomain, ProfileResultGroupDAO.DataDomainCluster>();

		// Task IDs are used as given, so callers remove duplicates first; an empty list returns an
		// empty map without a session.
		int nProfileTaskCount = profileTaskIDs.size();
		if (0 == nProfileTaskCount) {
			return domains;
		}

		Session session = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			String parentID = profileID.getProfileID();

			session = getSession();

			String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

			// Query the profile tasks in batches of at most 100 IDs
			int startIndex = 0;
			int endIndex = 0;
			do {
				// Batch end is min(task count, start + 100); 130 tasks give batches of 100 and 30.
				endIndex = (nProfileTaskCount < (startIndex + STEP_INDEX)) ? nProfileTaskCount : (startIndex + STEP_INDEX);
				int nSubPTCount = endIndex - startIndex;

				String strPTIDsParameter = "?";
				for (int i = 1; i < nSubPTCount; i++) {
					strPTIDsParameter += ",?";
				}

				// The subquery yields the latest successful run key of each listed task; rows with
				// PR_ID '-' are dropped.
				String sqlQuery = String.format("SELECT c1.SOURCE_GROUP_NAME, s1.* " +
						"FROM %1$sIDP_SOURCE_GROUP c1, %2$sIDP_SOURCE_GROUP_SMRY s1 " +
						"WHERE c1.PARENT_ID=? AND c1.SOURCE_GROUP_TYPE=? " +
						"AND c1.SOURCE_GROUP_ID=s1.SOURCE_GROUP_ID " +
						"AND s1.PROFILE_RUN_KEY IN (SELECT max(s2.PROFILE_RUN_KEY) " +
						"FROM %3$sIDP_SOURCE_GROUP_SMRY s2, %4$sIDP_PROFILE_RUN rn " +
						"WHERE s2.PROFILE_RUN_KEY=rn.PROFILE_RUN_KEY " +
						"AND s2.PROFILE_VERSION_KEY=rn.PROFILE_VERSION_KEY " +
						"AND s2.PT_ID IN (%5$s) " +
						"AND rn.RUN_STATUS='Success' GROUP BY s2.PT_ID) " +
						"AND s1.PR_ID <> '-'",
						schemaName, schemaName, schemaName, schemaName, strPTIDsParameter);
				stmt = session.connection().prepareStatement(sqlQuery);
				stmt.setString(1, parentID);
				stmt.setString(2, "DATADOMAIN");
				for (int j = 0; j < nSubPTCount; j++) {
					// Task IDs follow the parent ID and group type, so they start at parameter 3.
					stmt.setString(3 + j, profileTaskIDs.get(startIndex + j).getProfileTaskID());
				}

				rs = stmt.executeQuery();
				// All batches write into the same map, so a repeated key from a later batch
				// replaces the earlier cluster.
				constructDataDomains(rs, domains);

				// Released before the next batch; finally covers resources left open by an
				// exception.
				DbUtil.closeResultSet(rs);
				DbUtil.closeStatement(stmt);
				rs = null;
				stmt = null;

				startIndex = endIndex;
			} while(startIndex < nProfileTaskCount);
		} catch (SQLException e) {
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}

		return domains;
	}

	/**
	 * Task-limited form of getLatestDataDomainGroups; batches are merged into one map and each
	 * group's domain list is sorted at the end.
	 */
	private Map<String, List<DataDomain>> getLatestDataDomainGroups(ProfileIdentifier profileID, List<ProfileTaskIdentifier> profileTaskIDs) {
		Map<String, List<DataDomain>> groups = new HashMap<String, List<DataDomain>>();

		// An empty task list returns an empty map without opening a session.
		int nProfileTaskCount = profileTaskIDs.size();
		if (0 == nProfileTaskCount) {
			return groups;
		}

		Session session = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			String parentID = profileID.getProfileID();

			session = getSession();

			String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

			// Query the profile tasks in batches of at most 100 IDs
			int startIndex = 0;
			int endIndex = 0;
			do {
				// Batch end is min(task count, start + 100).
				endIndex = (nProfileTaskCount < (startIndex + STEP_INDEX)) ? nProfileTaskCount : (startIndex + STEP_INDEX);
				int nSubPTCount = endIndex - startIndex;

				String strPTIDsParameter = "?";
				for (int i = 1; i < nSubPTCount; i++) {
					strPTIDsParameter += ",?";
				}

				// Each batch's rows are ordered by group and domain name, but only within that
				// batch.
				String sqlQuery = String.format("SELECT c1.SOURCE_GROUP_NAME, s1.PROFILE_VERSION_KEY, s1.PROFILE_RUN_KEY, dg.DATA_DOMAIN_GROUP_NAME " +
						"FROM %1$sIDP_SOURCE_GROUP c1, %2$sIDP_SOURCE_GROUP_SMRY s1, " +
						"%3$sIDP_DATA_DOMAINS dm, %4$sIDP_DATA_DOMAIN_GRPS dg " +
						"WHERE c1.PARENT_ID=? AND c1.SOURCE_GROUP_TYPE=? " +
						"AND c1.SOURCE_GROUP_ID=s1.SOURCE_GROUP_ID " +
						"AND s1.PROFILE_RUN_KEY IN (SELECT max(s2.PROFILE_RUN_KEY) " +
						"FROM %5$sIDP_SOURCE_GROUP_SMRY s2, %6$sIDP_PROFILE_RUN rn " +
						"WHERE s2.PROFILE_RUN_KEY=rn.PROFILE_RUN_KEY " +
						"AND s2.PROFILE_VERSION_KEY=rn.PROFILE_VERSION_KEY " +
						"AND s2.PT_ID IN (%7$s) " +
						"AND rn.RUN_STATUS='Success' GROUP BY s2.PT_ID) " +
						"AND s1.PR_ID <> '-' " +
						"AND dm.PROFILE_VERSION_KEY=s1.PROFILE_VERSION_KEY " +
						"AND dm.PROFILE_RUN_KEY=s1.PROFILE_RUN_KEY " +
						"AND dm.DATA_DOMAIN_NAME=c1.SOURCE_GROUP_NAME " +
						"AND dm.DATA_DOMAIN_KEY=dg.DATA_DOMAIN_KEY " +
						"ORDER BY dg.DATA_DOMAIN_GROUP_NAME, c1.SOURCE_GROUP_NAME",
						schemaName, schemaName, schemaName, schemaName, schemaName, schemaName, strPTIDsParameter);
				stmt = session.connection().prepareStatement(sqlQuery);
				stmt.setString(1, parentID);
				stmt.setString(2, "DATADOMAIN");
				for (int j = 0; j < nSubPTCount; j++) {
					// Parameters 1 and 2 are parent ID and type; task IDs start at 3.
					stmt.setString(3 + j, profileTaskIDs.get(startIndex + j).getProfileTaskID());
				}

				rs = stmt.executeQuery();
				// A group seen in several batches keeps appending to the same list.
				constructDataDomainGroups(rs, groups);

				DbUtil.closeResultSet(rs);
				DbUtil.closeStatement(stmt);
				rs = null;
				stmt = null;

				startIndex = endIndex;
			} while(startIndex < nProfileTaskCount);
		} catch (SQLException e) {
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}

		// Batches can interleave domain names within a group, so the lists are re-sorted by name
		// once all batches are in.
		sortDomainListForEachGroup(groups);

		return groups;
	}

	/**
	 * Turns each summary row into a DataDomain key and a DataDomainCluster holding the row's
	 * record and source details; a later row with the same name, version key and run key replaces
	 * the earlier entry.
	 */
	private void constructDataDomains(ResultSet rs,
			Map<DataDomain, DataDomainCluster> domains) throws SQLException {
		while (rs.next()) {
			String clusterName = rs.getString("SOURCE_GROUP_NAME");
			long profileVersionKey = rs.getLong("PROFILE_VERSION_KEY");
			long profileRunKey = rs.getLong("PROFILE_RUN_KEY");
			// The source group name is used as the domain name, matching how the group query joins
			// domains by name.
			DataDomain domain = new DataDomain(clusterName, profileVersionKey, profileRunKey);

			long currClusterID = rs.getLong("SOURCE_GROUP_ID");
			String profileTaskID = rs.getString("PT_ID");
			String profileableRecordID = rs.getString("PR_ID");
			String profileableRecordName = rs.getString("PR_NAME");
			String sourceID = rs.getString("SOURCE_ID");
			String sourceName = rs.getString("SOURCE_NAME");
			String sourceType = rs.getString("SOURCE_TYPE");
			// The cluster keeps a reference to its key so the builders can read the domain name
			// and run keys from it.
			DataDomainCluster cluster = new DataDomainCluster(currClusterID, profileTaskID,
					profileableRecordID, profileableRecordName,
					sourceID, sourceType, sourceName, domain);

			// put replaces any existing cluster with the same key.
			domains.put(domain, cluster);
		}
	}


	/**
	 * Appends each row's domain to its group's list. The map lookup happens only when the group
	 * name changes, so rows must be ordered by group name for one list to take all of a group's
	 * rows in one pass; a group met again later, for example in another batch, continues its
	 * existing list.
	 */
	private void constructDataDomainGroups(ResultSet rs,
			Map<String, List<DataDomain>> groups) throws SQLException {
		// Empty so that the first row's group name always triggers the lookup below.
		String sPrevGroupName = "";
		List<DataDomain> domains = null;

		while (rs.next()) {
			String groupName = rs.getString("DATA_DOMAIN_GROUP_NAME");
			// Consecutive rows of the same group reuse the list found for the first one.
			if (!sPrevGroupName.equals(groupName)) {
				sPrevGroupName = groupName;
				// Reuses a list from an earlier batch or creates and registers a new one.
				if (null == (domains = groups.get(groupName))) {
					domains = new ArrayList<DataDomain>();
					groups.put(groupName, domains);
				}
			}

			String clusterName = rs.getString("SOURCE_GROUP_NAME");
			long profileVersionKey = rs.getLong("PROFILE_VERSION_KEY");
			long profileRunKey = rs.getLong("PROFILE_RUN_KEY");
			// A new key object per row; it equals the domains-map key when name, version and run
			// key all match.
			domains.add(new DataDomain(clusterName, profileVersionKey, profileRunKey));
		}
	}

	/**
	 * Sorts each group's domain list by domain name only, leaving groups in their map order.
	 */
	private void sortDomainListForEachGroup(Map<String, List<DataDomain>> groups) {
		Comparator<DataDomain> comparator = new Comparator<ProfileResultGroupDAO.DataDomain>() {
			@Override
			public int compare(DataDomain obj1, DataDomain obj2) {
				// Ties on name keep their existing order, since Collections.sort is stable.
				return obj1.getDomainName().compareTo(obj2.getDomainName());
			}
		};

		// Sorts the lists in place, so the caller's map sees the sorted order.
		for (List<DataDomain> domains : groups.values()) {
			Collections.sort(domains, comparator);
		}
	}

	/**
	 * Arranges data domain clusters into result groups: one ProfileDataDomainGroup per group name
	 * that has at least one loaded domain, sorted by group name, then plain ProfileRecordGroup
	 * entries for domains in no group, sorted by domain name. A domain listed in several groups
	 * appears under each of them.
	 */
	private List<ProfileResultGroup> constructDataDomainClusters(
			ProfileIdentifier profileID,
			Map<DataDomain, DataDomainCluster> domains,
			Map<String, List<DataDomain>> groups) {

		List<ProfileResultGroup> resultGroups = new ArrayList<ProfileResultGroup>();
		// Without loaded domains there is nothing to group, so group memberships are ignored.
		if (0 == domains.size()) {
			return resultGroups;
		}

		// With no group rows, every domain is handled as ungrouped below.
		if (0 < groups.size()) {
			Set<Map.Entry<String, List<DataDomain>>> entrySet = groups.entrySet();
			// The map's iteration order is arbitrary, which is why the groups are sorted by name
			// afterwards.
			for (Map.Entry<String, List<DataDomain>> entry : entrySet) {
				// A new group object is built for each group name; it is kept only if a domain is
				// found.
				ProfileDataDomainGroup domainGroup = (ProfileDataDomainGroup) ProfileDataDomainGroup.ICLASS.create();
				domainGroup.setDataDomainGroupName(entry.getKey());

				List<ProfileRecordGroup> recordGroups = domainGroup.getRecordGroups();
				long prevClusterID = -1;
				ProfileRecordGroup recordGroup = null;
				List<ProfileRecordGroupSummary> recordGroupSummaries = null;

				// Walks the domains in the group's list order, which is by domain name.
				for (DataDomain domain : entry.getValue()) {
					// A group entry whose key matches no loaded cluster, for example from a
					// different run, is skipped.
					DataDomainCluster cluster = domains.get(domain);
					if (null == cluster) {
						continue;
					}

					// Marks the cluster as grouped so it is not listed again as ungrouped.
					cluster.markAsGroupAssociated();
					long clusterID = cluster.getClusterID();

					// Consecutive domains with the same source group ID share one record group; a
					// new ID starts another.
					if (prevClusterID != clusterID) {
						prevClusterID = clusterID;

						ProfileRecordGroupIdentifier id = (ProfileRecordGroupIdentifier) ProfileRecordGroupIdentifier.ICLASS.create();
						id.setParentID(profileID.getProfileID());
						id.setRecordGroupID(clusterID);
						// The record group is named after the domain, as stored in the source
						// group name.
						id.setRecordGroupName(domain.getDomainName());
						id.setRecordGroupType("DATADOMAIN");

						recordGroup = (ProfileRecordGroup) ProfileRecordGroup.ICLASS.create();
						recordGroup.setIdentity(id);
						recordGroups.add(recordGroup);

						recordGroupSummaries = recordGroup.getRecordGroupSummaries();
					}

					// Each domain adds one summary built from its key's run values and the
					// cluster's record and source details.
					ProfileRecordGroupSummary summary = (ProfileRecordGroupSummary) ProfileRecordGroupSummary.ICLASS.create();
					summary.setProfileVersionKey(domain.getProfileVersionKey());
					summary.setProfileRunKey(domain.getProfileRunKey());
					summary.setProfileTaskID(cluster.getProfileTaskID());
					summary.setProfileableRecordID(cluster.getProfileRecordID());
					summary.setProfileableRecordName(cluster.getProfileRecordName());
					summary.setSourceID(cluster.getSourceID());
					summary.setSourceName(cluster.getSourceName());
					summary.setSourceType(cluster.getSourceType());
					recordGroupSummaries.add(summary);
				}

				// Groups whose domains matched no cluster are left out.
				if (0 < recordGroups.size()) {
					resultGroups.add(domainGroup);
				}
			}

			// Sorting is done only while the list holds groups, before ungrouped record groups are
			// appended, because the comparator casts every element to ProfileDataDomainGroup.
			if (0 < resultGroups.size()) {
				// Orders data domain groups by their group names in string order.
				Collections.sort(resultGroups, new Comparator<ProfileResultGroup>() {
					public int compare(ProfileResultGroup obj1,	ProfileResultGroup obj2) {
						ProfileDataDomainGroup o1 = (ProfileDataDomainGroup)obj1;
						ProfileDataDomainGroup o2 = (ProfileDataDomainGroup)obj2;
						return o1.getDataDomainGroupName().compareTo(o2.getDataDomainGroupName());
					}
				});
			}
		}

		// Domains not associated with any group are added as plain record groups
		List<DataDomainCluster> clusters = new ArrayList<DataDomainCluster>();
		// Any cluster not marked by the group pass belongs to no group.
		for (DataDomainCluster cluster : domains.values()) {
			if (cluster.isOrphanDomain()) {
				clusters.add(cluster);
			}
		}
		// With no ungrouped domains the sorted groups are the whole result.
		if (0 == clusters.size()) {
			return resultGroups;
		}

		// Sorts ungrouped domains by name so they follow the groups alphabetically.
		Collections.sort(clusters, new Comparator<DataDomainCluster>() {
			public int compare(DataDomainCluster obj1,	DataDomainCluster obj2) {
				return obj1.getDataDomainInfo().getDomainName().compareTo(obj2.getDataDomainInfo().getDomainName());
			}
		});
		
		// -1 makes the first ungrouped cluster open a record group.
		long prevClusterID = -1;
		ProfileRecordGroup recordGroup = null;
		List<ProfileRecordGroupSummary> recordGroupSummaries = null;
		for (DataDomainCluster cluster : clusters) {
			long clusterID = cluster.getClusterID();

			// Adjacent clusters with the same source group ID are folded into one record group.
			if (prevClusterID != clusterID) {
				prevClusterID = clusterID;

				ProfileRecordGroupIdentifier id = (ProfileRecordGroupIdentifier) ProfileRecordGroupIdentifier.ICLASS.create();
				id.setParentID(profileID.getProfileID());
				id.setRecordGroupID(clusterID);
				id.setRecordGroupName(cluster.getDataDomainInfo().getDomainName());
				id.setRecordGroupType("DATADOMAIN");

				recordGroup = (ProfileRecordGroup) ProfileRecordGroup.ICLASS.create();
				recordGroup.setIdentity(id);
				// Ungrouped record groups are appended after every domain group.
				resultGroups.add(recordGroup);

				recordGroupSummaries = recordGroup.getRecordGroupSummaries();
			}

			ProfileRecordGroupSummary summary = (ProfileRecordGroupSummary) ProfileRecordGroupSummary.ICLASS.create();
			summary.setProfileVersionKey(cluster.getDataDomainInfo().getProfileVersionKey());
			summary.setProfileRunKey(cluster.getDataDomainInfo().getProfileRunKey());
			summary.setProfileTaskID(cluster.getProfileTaskID());
			summary.setProfileableRecordID(cluster.getProfileRecordID());
			summary.setProfileableRecordName(cluster.getProfileRecordName());
			summary.setSourceID(cluster.getSourceID());
			summary.setSourceName(cluster.getSourceName());
			summary.setSourceType(cluster.getSourceType());
			recordGroupSummaries.add(summary);
		}

		return resultGroups;
	}
	
	/**
	 * Arranges the same inputs as constructDataDomainClusters into a DataDomainInferenceResult:
	 * grouped domains go into DataDomainGroupResult entries sorted by group name, and ungrouped
	 * domains go into the result's own domain list sorted by name.
	 */
	private DataDomainInferenceResult constructDataDomainResults(
			ProfileIdentifier profileID,
			Map<DataDomain, DataDomainCluster> domains,
			Map<String, List<DataDomain>> groups) {

		List<DataDomainGroupResult> dataDomainGroupResults = new ArrayList<DataDomainGroupResult>();
		// Created before the empty check, so a profile with no domains gets an empty result object
		// rather than null.
		DataDomainInferenceResult dataDomainInferenceResult = (DataDomainInferenceResult) DataDomainInferenceResult.ICLASS.create();

		// Without domains, group memberships are ignored and the empty result is returned.
		if (0 == domains.size()) {
			return dataDomainInferenceResult;
		}

		if (0 < groups.size()) {
			Set<Map.Entry<String, List<DataDomain>>> entrySet = groups.entrySet();
			for (Map.Entry<String, List<DataDomain>> entry : entrySet) {
				// One group result per group name, kept only if at least one of its domains was
				// loaded.
				DataDomainGroupResult domainGroup = (DataDomainGroupResult) DataDomainGroupResult.ICLASS.create();
				domainGroup.setDataDomainGroupName(entry.getKey());

				List<DataDomainResult> dataDomainResults = domainGroup.getDataDomainResults();
				long prevClusterID = -1;
				DataDomainResult dataDomainResult = null;
				List<DataDomainSourceDetail> dataDomainSourceDetails = null;

				for (DataDomain domain : entry.getValue()) {
					DataDomainCluster cluster = domains.get(domain);
					if (null == cluster) {
						continue;
					}

					// Marking here decides which clusters appear in the ungrouped list later.
					cluster.markAsGroupAssociated();
					long clusterID = cluster.getClusterID();

					// Adjacent domains with the same source group ID are folded into one domain
					// result.
					if (prevClusterID != clusterID) {
						prevClusterID = clusterID;

						DataDomainIdentifier id = (DataDomainIdentifier) DataDomainIdentifier.ICLASS.create();
						id.setParentID(profileID.getProfileID());
						id.setDataDomainResultID(clusterID);
						id.setDataDomainName(domain.getDomainName());

						dataDomainResult = (DataDomainResult) DataDomainResult.ICLASS.create();
						dataDomainResult.setIdentity(id);
						dataDomainResults.add(dataDomainResult);

						dataDomainSourceDetails = dataDomainResult.getDataDomainSourceDetails();
					}

					DataDomainSourceDetail summary = (DataDomainSourceDetail) DataDomainSourceDetail.ICLASS.create();
					summary.setProfileVersionKey(domain.getProfileVersionKey());
					summary.setProfileRunKey(domain.getProfileRunKey());
					summary.setProfileTaskID(cluster.getProfileTaskID());
					summary.setProfileableRecordID(cluster.getProfileRecordID());
					summary.setProfileableRecordName(cluster.getProfileRecordName());
					summary.setSourceID(cluster.getSourceID());
					summary.setSourceName(cluster.getSourceName());
					dataDomainSourceDetails.add(summary);
				}

				// Groups without a matching domain are dropped.
				if (0 < dataDomainResults.size()) {
					dataDomainGroupResults.add(domainGroup);
				}
			}

			// Orders group results by group name; unlike the cluster version, ungrouped domains
			// are kept in a separate list, so no casts are needed.
			if (0 < dataDomainGroupResults.size()) {
				Collections.sort(dataDomainGroupResults, new Comparator<DataDomainGroupResult>() {
					public int compare(DataDomainGroupResult obj1,	DataDomainGroupResult obj2) {
						DataDomainGroupResult o1 = obj1;
						DataDomainGroupResult o2 = obj2;
						return o1.getDataDomainGroupName().compareTo(o2.getDataDomainGroupName());
					}
				});
			}
		}

		// Domains not associated with any group are added as plain data domain results
		List<DataDomainCluster> clusters = new ArrayList<DataDomainCluster>();
		// Clusters never placed under a group are collected as ungrouped.
		for (DataDomainCluster cluster : domains.values()) {
			if (cluster.isOrphanDomain()) {
				clusters.add(cluster);
			}
		}
		// Even with no ungrouped domains the group results still need to be attached before
		// returning.
		if (0 == clusters.size()) {
			// Attaches the sorted group results to the returned object.
			dataDomainInferenceResult.getDataDomainGroupResults().addAll(dataDomainGroupResults);
			return dataDomainInferenceResult;
		}

		// Sorted by domain name so ungrouped results come out alphabetically.
		Collections.sort(clusters, new Comparator<DataDomainCluster>() {
			public int compare(DataDomainCluster obj1,	DataDomainCluster obj2) {
				return obj1.getDataDomainInfo().getDomainName().compareTo(obj2.getDataDomainInfo().getDomainName());
			}
		});
		
		// -1 makes the first ungrouped cluster start a new domain result.
		long prevClusterID = -1;
		DataDomainResult ddResult = null;
		List<DataDomainSourceDetail> recordGroupSummaries = null;
		for (DataDomainCluster cluster : clusters) {
			long clusterID = cluster.getClusterID();

			if (prevClusterID != clusterID) {
				prevClusterID = clusterID;

				DataDomainIdentifier id = (DataDomainIdentifier) DataDomainIdentifier.ICLASS.create();
				id.setParentID(profileID.getProfileID());
				id.setDataDomainResultID(clusterID);
				id.setDataDomainName(cluster.getDataDomainInfo().getDomainName());

				ddResult = (DataDomainResult) DataDomainResult.ICLASS.create();
				ddResult.setIdentity(id);
				// Ungrouped results go into the result's own domain list, separate from the group
				// results.
				dataDomainInferenceResult.getDataDomainResults().add(ddResult);

				recordGroupSummaries = ddResult.getDataDomainSourceDetails();
			}

			DataDomainSourceDetail  ddSourceDetail = (DataDomainSourceDetail) DataDomainSourceDetail.ICLASS.create();
			ddSourceDetail.setProfileVersionKey(cluster.getDataDomainInfo().getProfileVersionKey());
			ddSourceDetail.setProfileRunKey(cluster.getDataDomainInfo().getProfileRunKey());
			ddSourceDetail.setProfileTaskID(cluster.getProfileTaskID());
			ddSourceDetail.setProfileableRecordID(cluster.getProfileRecordID());
			ddSourceDetail.setProfileableRecordName(cluster.getProfileRecordName());
			ddSourceDetail.setSourceID(cluster.getSourceID());
			ddSourceDetail.setSourceName(cluster.getSourceName());
			recordGroupSummaries.add(ddSourceDetail);
		}

		// Group results are attached last, after the ungrouped list is filled.
		dataDomainInferenceResult.getDataDomainGroupResults().addAll(dataDomainGroupResults);
		return dataDomainInferenceResult;
	}

    /**
     * Turns each data domain detail row into a FieldFunctionResultSummaryDetails whose summary
     * points to a DataDomainMetaData object. With a cache map, rows of the same domain key share
     * one metadata object across calls; without one, only consecutive rows with the same key share
     * it.
     */
    private void constructDataDomainClusterDetails(ResultSet rs, List<FieldFunctionResultSummaryDetails> results,
            Map<Long, DataDomainMetaData> mapDomainKey2DomainMetaData) throws SQLException {
        // Tracks the domain key of the previous row so the cache is consulted only when the key
        // changes.
        long prevDataDomainKey = -1;
        DataDomainMetaData dataDomain = null;
        while (rs.next()) {
            // Every row produces one result, so all columns are read on each row.
            long profileVersionKey = rs.getLong("PROFILE_VERSION_KEY");
            long profileRunKey = rs.getLong("PROFILE_RUN_KEY");
            long functionKey = rs.getLong("FUNCTION_KEY");
            long rowIdentifier = rs.getLong("ROW_IDENTIFIER");
            long totalRows = rs.getLong("TOTAL_ROWS");
            long satisfiedCount = rs.getLong("SATISFIED_COUNT");
            long dataDomainKey = rs.getLong("DATA_DOMAIN_KEY");
            float satisfiedCountPercent = rs.getFloat("SATISFIED_COUNT_PERCENT");
            long nullCount = rs.getLong("NULL_COUNT");
            float nullCountPercent = rs.getFloat("NULL_COUNT_PERCENT");
            String recordID = rs.getString("RECORD_ID");
            String recordName = rs.getString("RECORD_NAME");
            String connectionName = rs.getString("CONNECTION_NAME");
            String sourceID = rs.getString("SOURCE_ID");
            String sourceName = rs.getString("SOURCE_NAME");
            String fieldName = rs.getString("FIELD_NAME");
            String fieldType = rs.getString("NATIVE_FIELD_TYPE");
            long fieldPrecision = rs.getLong("PRECISION");
            long fieldScale = rs.getLong("SCALE");
            String functionName = rs.getString("FUNCTION_NAME");
            String dataDomainType = rs.getString("DATA_DOMAIN_TYPE");
            String dataDomainID = rs.getString("DATA_DOMAIN_ID");
            String dataDomainName = rs.getString("DATA_DOMAIN_NAME");
            boolean isDataInference = rs.getBoolean("IS_DATA_INFERENCE");
            boolean isMetadataInference = rs.getBoolean("IS_METADATA_INFERENCE");
            // The query orders by record and field, so a key may come back after other keys: a key
            // already in the map reuses its metadata object. The -1 start value makes the first
            // row open a group whenever real keys differ from -1.
            if (prevDataDomainKey != dataDomainKey) {
                // Remembers the new key so following rows with the same key skip the lookup.
                prevDataDomainKey = dataDomainKey;
                // Without a cache a key change always clears the current object, so a new one is
                // made below.
                dataDomain = null == mapDomainKey2DomainMetaData ? null : mapDomainKey2DomainMetaData.get(dataDomainKey);
            }
            // A missing or cleared metadata object is created from this row's domain columns.
            if (null == dataDomain) {
                DataDomainMetaDataIdentifier domainMetaDataID = new DataDomainMetaDataIdentifier();
                domainMetaDataID.setDataDomainKey(dataDomainKey);
                dataDomain = (DataDomainMetaData) DataDomainMetaData.ICLASS.create();
                dataDomain.setDataDomainId(dataDomainID);
                dataDomain.setDataDomainName(dataDomainName);
                dataDomain.setDataInference(isDataInference);
                dataDomain.setMetaDataInference(isMetadataInference);
                dataDomain.setProfileVersionKey(profileVersionKey);
                dataDomain.setProfileRunKey(profileRunKey);
                // The metadata's identity is the domain key, which
                // constructDataDomainClusterGroupDetails also uses to find it.
                IMFRuntime.getInstance().getIObjectInfo(dataDomain).setIdentity(domainMetaDataID);
                // Caching lets later rows and batches with this key reuse the object and lets the
                // group loader fill it.
                if (null != mapDomainKey2DomainMetaData) {
                    mapDomainKey2DomainMetaData.put(dataDomainKey, dataDomain);
                }
            }
            // Each row's summary is identified by version, run, function key and row identifier.
            FunctionResultSummaryIdentifier frsi = new FunctionResultSummaryIdentifier();
            frsi.setProfileVersionKey(profileVersionKey);
            frsi.setProfileRunKey(profileRunKey);
            frsi.setFunctionKey(functionKey);
            frsi.setRowIdentifier(rowIdentifier);

            // One summary per row, each pointing at the possibly shared domain metadata.
            DataDomainInferenceResultSummary ddirs = (DataDomainInferenceResultSummary) DataDomainInferenceResultSummary.ICLASS.create();
            ddirs.setDataDomainType(dataDomainType);
            ddirs.setSatisfiedCount(satisfiedCount);
            ddirs.setSatisfiedCountPercent(satisfiedCountPercent);
            ddirs.setTotalRows(totalRows);
            ddirs.setNullCount(nullCount);
            ddirs.setNullCountPercent(nullCountPercent);
            // Shared metadata means groups added later appear in every summary for this domain
            // key.
            ddirs.setDataDomain(dataDomain);
            IMFRuntime.getInstance().getIObjectInfo(ddirs).setIdentity(frsi);

            Date resultSummaryCreationTime = rs.getTimestamp("TIME_CREATED");
            // The detail row carries the record, source and field facts needed for matching by
            // record, field and domain.
            FieldFunctionResultSummaryDetails ffrsd = (FieldFunctionResultSummaryDetails) FieldFunctionResultSummaryDetails.ICLASS.create();
            ffrsd.setProfileVersionKey(profileVersionKey);
            ffrsd.setProfileRunKey(profileRunKey);
            ffrsd.setFunctionKey(functionKey);
            ffrsd.setRowIdentifier(rowIdentifier);
            ffrsd.setResultSummaryCreationTime(resultSummaryCreationTime);
            ffrsd.setSourceID(sourceID);
            ffrsd.setConnectionName(connectionName);
            ffrsd.setRecordID(recordID);
            ffrsd.setSourceName(sourceName);
            ffrsd.setRecordName(recordName);
            ffrsd.setFunctionName(functionName);
            ffrsd.setFieldName(fieldName);
            ffrsd.setFieldType(fieldType);
            ffrsd.setFieldPrecision(fieldPrecision);
            ffrsd.setFieldScale(fieldScale);
            ffrsd.setResultSummary(ddirs);
            // Results are appended in query order.
            results.add(ffrsd);
        }
    }

    /**
     * DataDomainResultSummaryDetail version of the detail row parser, with the same metadata
     * sharing rules.
     */
    private void constructDataDomainResultDetails(ResultSet rs, List<DataDomainResultSummaryDetail> results,
            Map<Long, DataDomainMetaData> mapDomainKey2DomainMetaData) throws SQLException {
        long prevDataDomainKey = -1;
        DataDomainMetaData dataDomain = null;
        while (rs.next()) {
            long profileVersionKey = rs.getLong("PROFILE_VERSION_KEY");
            long profileRunKey = rs.getLong("PROFILE_RUN_KEY");
            long functionKey = rs.getLong("FUNCTION_KEY");
            long rowIdentifier = rs.getLong("ROW_IDENTIFIER");
            long totalRows = rs.getLong("TOTAL_ROWS");
            long satisfiedCount = rs.getLong("SATISFIED_COUNT");
            long dataDomainKey = rs.getLong("DATA_DOMAIN_KEY");
            float satisfiedCountPercent = rs.getFloat("SATISFIED_COUNT_PERCENT");
            long nullCount = rs.getLong("NULL_COUNT");
            float nullCountPercent = rs.getFloat("NULL_COUNT_PERCENT");
            String recordID = rs.getString("RECORD_ID");
            String recordName = rs.getString("RECORD_NAME");
            String connectionName = rs.getString("CONNECTION_NAME");
            String sourceID = rs.getString("SOURCE_ID");
            String sourceName = rs.getString("SOURCE_NAME");
            String fieldName = rs.getString("FIELD_NAME");
            String fieldType = rs.getString("NATIVE_FIELD_TYPE");
            long fieldPrecision = rs.getLong("PRECISION");
            long fieldScale = rs.getLong("SCALE");
            String functionName = rs.getString("FUNCTION_NAME");
            String dataDomainType = rs.getString("DATA_DOMAIN_TYPE");
            String dataDomainID = rs.getString("DATA_DOMAIN_ID");
            String dataDomainName = rs.getString("DATA_DOMAIN_NAME");
            boolean isDataInference = rs.getBoolean("IS_DATA_INFERENCE");
            boolean isMetadataInference = rs.getBoolean("IS_METADATA_INFERENCE");
            // The cache is read only when the domain key changes from the previous row.
            if (prevDataDomainKey != dataDomainKey) {
                prevDataDomainKey = dataDomainKey;
                // No cache means a new metadata object for each new key.
                dataDomain = null == mapDomainKey2DomainMetaData ? null : mapDomainKey2DomainMetaData.get(dataDomainKey);
            }
            // Creates metadata from this row when none is cached or carried over.
            if (null == dataDomain) {
                DataDomainMetaDataIdentifier domainMetaDataID = new DataDomainMetaDataIdentifier();
                domainMetaDataID.setDataDomainKey(dataDomainKey);
                dataDomain = (DataDomainMetaData) DataDomainMetaData.ICLASS.create();
                dataDomain.setDataDomainId(dataDomainID);
                dataDomain.setDataDomainName(dataDomainName);
                dataDomain.setDataInference(isDataInference);
                dataDomain.setMetaDataInference(isMetadataInference);
                dataDomain.setProfileVersionKey(profileVersionKey);
                dataDomain.setProfileRunKey(profileRunKey);
                IMFRuntime.getInstance().getIObjectInfo(dataDomain).setIdentity(domainMetaDataID);
                if (null != mapDomainKey2DomainMetaData) {
                    mapDomainKey2DomainMetaData.put(dataDomainKey, dataDomain);
                }
            }
            FunctionResultSummaryIdentifier frsi = new FunctionResultSummaryIdentifier();
            frsi.setProfileVersionKey(profileVersionKey);
            frsi.setProfileRunKey(profileRunKey);
            frsi.setFunctionKey(functionKey);
            frsi.setRowIdentifier(rowIdentifier);

            DataDomainInferenceResultSummary ddirs = (DataDomainInferenceResultSummary) DataDomainInferenceResultSummary.ICLASS.create();
            ddirs.setDataDomainType(dataDomainType);
            ddirs.setSatisfiedCount(satisfiedCount);
            ddirs.setSatisfiedCountPercent(satisfiedCountPercent);
            ddirs.setTotalRows(totalRows);
            // The summary keeps a reference, so groups added to the metadata later are visible
            // here.
            ddirs.setDataDomain(dataDomain);
            ddirs.setNullCount(nullCount);
            ddirs.setNullCountPercent(nullCountPercent);
            IMFRuntime.getInstance().getIObjectInfo(ddirs).setIdentity(frsi);

            Date resultSummaryCreationTime = rs.getTimestamp("TIME_CREATED");
            DataDomainResultSummaryDetail ffrsd = (DataDomainResultSummaryDetail) DataDomainResultSummaryDetail.ICLASS.create();
            ffrsd.setProfileVersionKey(profileVersionKey);
            ffrsd.setProfileRunKey(profileRunKey);
            ffrsd.setFunctionKey(functionKey);
            ffrsd.setRowIdentifier(rowIdentifier);
            ffrsd.setResultSummaryCreationTime(resultSummaryCreationTime);
            ffrsd.setSourceID(sourceID);
            ffrsd.setConnectionName(connectionName);
            ffrsd.setRecordID(recordID);
            ffrsd.setSourceName(sourceName);
            ffrsd.setRecordName(recordName);
            ffrsd.setFunctionName(functionName);
            ffrsd.setFieldName(fieldName);
            ffrsd.setFieldType(fieldType);
            // This detail type stores precision and scale under setPrecision and setScale.
            ffrsd.setPrecision(fieldPrecision);
            ffrsd.setScale(fieldScale);
            ffrsd.setResultSummary(ddirs);
            // One result per row in query order.
            results.add(ffrsd);
        }
    }

    /**
     * Loads the group memberships of every cached domain key and adds one DataDomainGroupMetaData
     * per group row to that key's metadata object. Keys are queried in batches of STEP_INDEX, and
     * because result summaries share these objects, the groups become visible through every
     * summary of the domain. The map must not be null.
     */
    private void constructDataDomainClusterGroupDetails(Map<Long, DataDomainMetaData> mapDomainKey2DomainMetaData) {
        // Copies the keys into a list so they can be indexed by batch position.
        List<Long> dataDomainKeys = new ArrayList<Long>(mapDomainKey2DomainMetaData.keySet());
        int nDataDomainCount = dataDomainKeys.size();
        // With no domain keys there is nothing to look up, so no session is opened.
        if (0 == nDataDomainCount) return;
        Session session = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            session = getSession();
            String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);

            // Query the keys in batches of 100 per IN (...) expression.
            int startIndex = 0;
            int endIndex = 0;
            do {
                // Batch end is min(key count, start + 100); 250 keys give batches of 100, 100 and
                // 50.
                endIndex = nDataDomainCount < startIndex + STEP_INDEX ? nDataDomainCount : startIndex + STEP_INDEX;
                int nSubDataDomainCount = endIndex - startIndex;
                String strDataDomainKeysParameter = "?";
                for (int i = 1; i < nSubDataDomainCount; i++) {
                    strDataDomainKeysParameter += ",?";
                }
                // Rows are ordered by domain key and then group name, so all groups of one key
                // arrive together.
                String sqlQuery = String.format("SELECT * FROM %1$sIDP_DATA_DOMAIN_GRPS WHERE DATA_DOMAIN_KEY IN(%2$s) ORDER BY DATA_DOMAIN_KEY, DATA_DOMAIN_GROUP_NAME", schemaName, strDataDomainKeysParameter);
                stmt = session.connection().prepareStatement(sqlQuery);
                for (int j = 0; j < nSubDataDomainCount; j++) {
                    // Each key is bound as a long; the list holds boxed Long values taken from the
                    // map's key set.
                    stmt.setLong(1 + j, dataDomainKeys.get(startIndex + j));
                }
                // The rows of each batch are applied straight to the cached metadata objects.
                rs = stmt.executeQuery();
                // Reset per batch so the first row of each batch looks up its key.
                long prevDataDomainKey = -1;
                DataDomainMetaData dataDomain = null;
                while (rs.next()) {
                    long dataDomainKey = rs.getLong("DATA_DOMAIN_KEY");
                    String dataDomainGroupID = rs.getString("DATA_DOMAIN_GROUP_ID");
                    String dataDomainGroupName = rs.getString("DATA_DOMAIN_GROUP_NAME");
                    // The map lookup runs only when the key changes from the previous row.
                    if (prevDataDomainKey != dataDomainKey) {
                        prevDataDomainKey = dataDomainKey;
                        dataDomain = mapDomainKey2DomainMetaData.get(dataDomainKey);
                    }
                    // Rows can only carry keys that were bound from the map, but a missing lookup
                    // is skipped rather than failing.
                    if (null != dataDomain) {
                        DataDomainGroupMetaDataIdentifier ddgmdId = new DataDomainGroupMetaDataIdentifier();
                        ddgmdId.setDataDomainGroupId(dataDomainGroupID);
                        ddgmdId.setDataDomainKey(dataDomainKey);
                        DataDomainGroupMetaData ddgmd = (DataDomainGroupMetaData) DataDomainGroupMetaData.ICLASS.create();
                        ddgmd.setDataDomainGroupName(dataDomainGroupName);
                        IMFRuntime.getInstance().getIObjectInfo(ddgmd).setIdentity(ddgmdId);
                        // Each group row becomes one entry on the domain's group list, with the
                        // group ID and domain key as its identity.
                        dataDomain.getDataDomainGroups().add(ddgmd);
                    }
                }
                // Each batch releases its result set and statement before the next batch prepares
                // its own.
                DbUtil.closeResultSet(rs);
                rs = null;
                DbUtil.closeStatement(stmt);
                stmt = null;
                startIndex = endIndex;
            } while (startIndex < nDataDomainCount);
        } catch (SQLException e) {
            throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
        } finally {
            DbUtil.closeResultSet(rs);
            DbUtil.closeStatement(stmt);
            DbUtil.closeSession(session);
        }
    }

}
