package com.valmeto.profiling.services.apiimpl.dao;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.model.persist.result.EntityResultSummaryDetail;
import com.valmeto.profiling.services.model.persist.result.RecordFunctionResultSummaryDetails;
import java.util.ArrayList;
import java.util.List;
import org.hibernate.SessionFactory;

public class ProfileResultGroupDAO {

	private SessionFactory sessionFactory;
	
	private TargetConnectInfo defaultTargetConnection;

	private final int STEP_INDEX = 100;
		
	/**
	 * Picks the latest successful run per profile task through a subquery correlated on PT_ID, so
	 * every task under the parent is covered. Each %n$s takes a table prefix, one per table
	 * occurrence, and the two ? bind PARENT_ID, then SOURCE_GROUP_TYPE. A run not marked 'Success'
	 * never counts as the latest.
	 */
	protected static final String GET_LATEST_PKFK_CLUSTERS_1 = "SELECT c1.SOURCE_GROUP_NAME, c1.TYPE, s1.* "
			+ "FROM %1$sIDP_SOURCE_GROUP c1, %2$sIDP_SOURCE_GROUP_SMRY s1 "
			+ "WHERE c1.PARENT_ID=? AND c1.SOURCE_GROUP_TYPE=? AND c1.SOURCE_GROUP_ID=s1.SOURCE_GROUP_ID AND "
			+ "s1.PROFILE_RUN_KEY IN (SELECT max(s2.PROFILE_RUN_KEY) "
			+ "FROM %3$sIDP_SOURCE_GROUP_SMRY s2, %4$sIDP_PROFILE_RUN rn "
			+ "WHERE s2.PROFILE_RUN_KEY=rn.PROFILE_RUN_KEY AND s2.PROFILE_VERSION_KEY=rn.PROFILE_VERSION_KEY AND "
			+ "s1.PT_ID=s2.PT_ID AND rn.RUN_STATUS='Success') ORDER BY s1.SOURCE_GROUP_ID, s1.PR_NAME";
	
	/**
	 * Same shape as the _1 form, but limited to the task IDs spliced into %5$s. GROUP BY yields
	 * one max run key per listed task. The spliced list needs at least one ID, since an empty IN
	 * () is not valid SQL.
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
	 * All three ? take a source group ID, bound in the order cd1, cd2, cs. Joining cd2 to cd1 on
	 * version, run, function and ROW_IDENTIFIER pairs each record listed in %7$s with every
	 * record, itself included, that shares the same result row. DISTINCT drops the duplicates this
	 * join produces, and the ordering keeps one result row's fields together in SEQ_NUMBER order.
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
	 * Both sides of a pair need IS_VERIFIED=1, and the run must be 'Success'. There are ten slots,
	 * and the last one, %10$s, is the ID list for cd.PR_ID. The ORDER BY keeps one function's join
	 * condition fields adjacent and in FIELD_KEY order.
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
	 * Pairs one verified result with its key field names. Both name lists exist from construction
	 * and the getters hand them out live, so callers fill them in place.
	 */
	private final class VerifiedPKFKResultSummaryDetails {
		
		private RecordFunctionResultSummaryDetails functionResultSummaryDetails;
		private List<String> parentKeyFieldNames;
		private List<String> childKeyFieldNames;
		
		public VerifiedPKFKResultSummaryDetails() {
			parentKeyFieldNames = new ArrayList<String>();
			childKeyFieldNames =  new ArrayList<String>();
		}

		public void setFunctionResultSummaryDetails(
				RecordFunctionResultSummaryDetails functionResultSummaryDetails) {
			this.functionResultSummaryDetails = functionResultSummaryDetails;
		}

		public RecordFunctionResultSummaryDetails getFunctionResultSummaryDetails() {
			return functionResultSummaryDetails;
		}

		public List<String> getParentKeyFieldNames() {
			return parentKeyFieldNames;
		}

		public List<String> getChildKeyFieldNames() {
			return childKeyFieldNames;
		}
	}

	/**
	 * Uses the same latest-run rule as GET_LATEST_PKFK_CLUSTERS_1, and leaves out rows whose PR_ID
	 * is '-'.
	 */
	protected static final String GET_LATEST_DATADOMAIN_CLUSTERS_1A = "SELECT c1.SOURCE_GROUP_NAME, s1.* "
			+ "FROM %1$sIDP_SOURCE_GROUP c1, %2$sIDP_SOURCE_GROUP_SMRY s1 "
			+ "WHERE c1.PARENT_ID=? AND c1.SOURCE_GROUP_TYPE=? AND c1.SOURCE_GROUP_ID=s1.SOURCE_GROUP_ID AND "
			+ "s1.PROFILE_RUN_KEY IN (SELECT max(s2.PROFILE_RUN_KEY) "
			+ "FROM %3$sIDP_SOURCE_GROUP_SMRY s2, %4$sIDP_PROFILE_RUN rn "
			+ "WHERE s2.PROFILE_RUN_KEY=rn.PROFILE_RUN_KEY AND s2.PROFILE_VERSION_KEY=rn.PROFILE_VERSION_KEY AND "
			+ "s1.PT_ID=s2.PT_ID AND rn.RUN_STATUS='Success') AND s1.PR_ID <> '-'";
	
	/**
	 * Adds each cluster's domain group by matching DATA_DOMAIN_NAME to the source group name
	 * within the same version and run. A cluster with no matching group row yields nothing here.
	 * Rows are sorted by group name, then cluster name.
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
	 * Task-limited form of _1A; %5$s must hold a non-empty ID list.
	 */
	protected static final String GET_LATEST_DATADOMAIN_CLUSTERS_2A = "SELECT c1.SOURCE_GROUP_NAME, s1.* "
			+ "FROM %1$sIDP_SOURCE_GROUP c1, %2$sIDP_SOURCE_GROUP_SMRY s1 "
			+ "WHERE c1.PARENT_ID=? AND c1.SOURCE_GROUP_TYPE=? AND c1.SOURCE_GROUP_ID=s1.SOURCE_GROUP_ID AND "
			+ "s1.PROFILE_RUN_KEY IN (SELECT max(s2.PROFILE_RUN_KEY) "
			+ "FROM %3$sIDP_SOURCE_GROUP_SMRY s2, %4$sIDP_PROFILE_RUN rn "
			+ "WHERE s2.PROFILE_RUN_KEY=rn.PROFILE_RUN_KEY AND s2.PROFILE_VERSION_KEY=rn.PROFILE_VERSION_KEY AND "
			+ "s2.PT_ID IN (%5$s) AND rn.RUN_STATUS='Success' GROUP BY s2.PT_ID) AND s1.PR_ID <> '-'";
	
	/**
	 * Task-limited form of _1B; here the ID list goes in %7$s, after six prefix slots.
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
	 * The three ? take the source group ID for cd, cs and the subquery's cs1, in that order. For
	 * each record in %10$s the subquery keeps only its latest successful run key, grouped by
	 * PR_ID.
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
	 * %2$s takes a list of DATA_DOMAIN_KEY values, and one key may return several group rows.
	 */
	protected static final String GET_LATEST_DATADOMAIN_CLUSTER_GROUP_DETAILS = "SELECT * FROM "
			+ "%1$sIDP_DATA_DOMAIN_GRPS WHERE DATA_DOMAIN_KEY IN(%2$s) ORDER BY DATA_DOMAIN_KEY, DATA_DOMAIN_GROUP_NAME";

	/**
	 * Entity counterpart of VerifiedPKFKResultSummaryDetails, with the same live lists that are
	 * never null.
	 */
	private final class VerifiedEntityResultSummaryDetails {
		
		private EntityResultSummaryDetail entityResultSummaryDetail;
		private List<String> parentKeyFieldNames;
		private List<String> childKeyFieldNames;
		
		public VerifiedEntityResultSummaryDetails() {
			parentKeyFieldNames = new ArrayList<String>();
			childKeyFieldNames =  new ArrayList<String>();
		}

		public void setFunctionResultSummaryDetails(
				EntityResultSummaryDetail entityResultSummaryDetail) {
			this.entityResultSummaryDetail = entityResultSummaryDetail;
		}

		public EntityResultSummaryDetail getEntityResultSummaryDetail() {
			return entityResultSummaryDetail;
		}

		public List<String> getParentKeyFieldNames() {
			return parentKeyFieldNames;
		}

		public List<String> getChildKeyFieldNames() {
			return childKeyFieldNames;
		}
	}

	private final class DataDomainCluster{
		private long clusterID;
		private String profileTaskID;
		private String profileRecordID;
		private String profileRecordName;
		private String sourceID;
		private String sourceType;
		private String sourceName;
		private DataDomain domainInfo;
		/**
		 * Starts false, so every cluster counts as an orphan until markAsGroupAssociated is
		 * called. Nothing shown sets it back to false.
		 */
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
		public boolean isOrphanDomain(){
			return !this.associatedWithDomainGroup;
		}
		public void markAsGroupAssociated(){
			this.associatedWithDomainGroup = true;
		}
		public DataDomain getDataDomainInfo(){
			return domainInfo;
		}
	}
	
	private final class DataDomain{
		/**
		 * Holds the cached hash, where 0 means not computed yet. The fields it depends on are
		 * final, so a cached value never goes stale.
		 */
		private int hash = 0;
		private final String domainName;
		private final long profileVersionKey;
		private final long profileRunKey;
		
		public DataDomain(String domainName, long profileVersionKey,
				long profileRunKey) {
			super();
			this.domainName = domainName;
			this.profileVersionKey = profileVersionKey;
			this.profileRunKey = profileRunKey;
		}	
		
		/**
		 * Two instances are equal only when the name, version key and run key all match.
		 * domainName must not be null, or equals and hashCode throw.
		 */
		@Override
	    public boolean equals(Object key1){
			if(null==key1){
				return false;
			}
			
	        if (this == key1) {
	            return true;
	        }
	        if (getClass() != key1.getClass()) {
	            return false;
	        }
	        DataDomain k1 = (DataDomain)key1;
	        return domainName.equals(k1.domainName) && 
	        		profileVersionKey==k1.profileVersionKey && profileRunKey==k1.profileRunKey;
	    }

	    @Override
	    public int hashCode(){
	        // Each long folds as (int)(v ^ (v >>> 32)), so 7 gives 7 and 4294967297 gives 0. If
	        // the sum comes out as 0 it is recomputed on every call, which is still correct, only
	        // slower.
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

}
