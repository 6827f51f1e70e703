package com.valmeto.profiling.services.apiimpl.dao;
import com.valmeto.profiling.services.apiimpl.DbUtil;
import com.valmeto.profiling.services.model.ProfileIdentifier;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.model.persist.result.DataDomainGroupResult;
import com.valmeto.profiling.services.model.persist.result.DataDomainIdentifier;
import com.valmeto.profiling.services.model.persist.result.DataDomainInferenceResult;
import com.valmeto.profiling.services.model.persist.result.DataDomainResult;
import com.valmeto.profiling.services.model.persist.result.DataDomainSourceDetail;
import com.valmeto.profiling.services.model.persist.result.ProfileDataDomainGroup;
import com.valmeto.profiling.services.model.persist.result.ProfileRecordGroup;
import com.valmeto.profiling.services.model.persist.result.ProfileRecordGroupIdentifier;
import com.valmeto.profiling.services.model.persist.result.ProfileRecordGroupSummary;
import com.valmeto.profiling.services.model.persist.result.ProfileResultGroup;
import com.valmeto.profiling.services.util.exception.IdpMsg;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;

/**
 * Loads the latest successful data domain results of a profile and arranges them by data domain
 * group. Domains that belong to no group are listed after the groups.
 */
public class ProfileResultGroupDAO {

	/**
	 * Supplies the schema prefix that is put in front of every table name in the queries.
	 */
	private TargetConnectInfo defaultTargetConnection;

	/**
	 * Maps each data domain (name, version key, run key) to its cluster row, taken from the latest
	 * successful run of each given profile task. An empty task list returns an empty map without
	 * opening a session.
	 */
	private Map<DataDomain, DataDomainCluster> getLatestDataDomains(ProfileIdentifier profileID, List<ProfileTaskIdentifier> profileTaskIDs) {
		Map<ProfileResultGroupDAO.DataDomain, ProfileResultGroupDAO.DataDomainCluster> domains = new HashMap<ProfileResultGroupDAO.DataDomain, ProfileResultGroupDAO.DataDomainCluster>();

		int nProfileTaskCount = profileTaskIDs.size();
		// The do-while below always runs at least once. Without this check, an empty list would
		// build "IN (?)" and leave parameter 3 unbound.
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
				// endIndex is the smaller of the task count and startIndex + 100. With 250 tasks
				// the batches are [0,100), [100,200) and [200,250).
				endIndex = (nProfileTaskCount < (startIndex + 100)) ? nProfileTaskCount : (startIndex + 100);
				int nSubPTCount = endIndex - startIndex;

				// One placeholder per task in this batch, so three tasks give "?,?,?".
				String strPTIDsParameter = "?";
				for (int i = 1; i < nSubPTCount; i++) {
					strPTIDsParameter += ",?";
				}

				// The schema prefix goes into the SQL text; only values are bound. For each task,
				// the subquery takes the highest run key among runs with status 'Success'. Rows
				// whose PR_ID is '-' are left out.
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
					// Parameters 1 and 2 are the parent ID and the group type, so task IDs start
					// at index 3.
					stmt.setString(3 + j, profileTaskIDs.get(startIndex + j).getProfileTaskID());
				}

				rs = stmt.executeQuery();
				constructDataDomains(rs, domains);

				// These are closed and set to null each batch, so the finally block only closes
				// what is still open when a later batch fails.
				DbUtil.closeResultSet(rs);
				DbUtil.closeStatement(stmt);
				rs = null;
				stmt = null;

				startIndex = endIndex;
			} while(startIndex < nProfileTaskCount);
		} catch (SQLException e) {
			// A failure in any batch discards the results gathered from earlier batches.
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}

		return domains;
	}

	/**
	 * Maps each data domain group name to the domains in it from the latest successful runs. Each
	 * list ends up sorted by domain name.
	 */
	private Map<String, List<DataDomain>> getLatestDataDomainGroups(ProfileIdentifier profileID, List<ProfileTaskIdentifier> profileTaskIDs) {
		Map<String, List<DataDomain>> groups = new HashMap<String, List<DataDomain>>();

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
				endIndex = (nProfileTaskCount < (startIndex + 100)) ? nProfileTaskCount : (startIndex + 100);
				int nSubPTCount = endIndex - startIndex;

				String strPTIDsParameter = "?";
				for (int i = 1; i < nSubPTCount; i++) {
					strPTIDsParameter += ",?";
				}

				// The ORDER BY lets constructDataDomainGroups read one group's rows as an unbroken
				// run. The order holds only within one batch.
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
					stmt.setString(3 + j, profileTaskIDs.get(startIndex + j).getProfileTaskID());
				}

				rs = stmt.executeQuery();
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

		// This sort runs after all batches, because each batch is ordered on its own and one list
		// may gather rows from several batches.
		sortDomainListForEachGroup(groups);

		return groups;
	}

	/**
	 * A row whose domain key equals an earlier one replaces it in the map. The map therefore holds
	 * one cluster per key, the last one read.
	 */
	private void constructDataDomains(ResultSet rs,
			Map<DataDomain, DataDomainCluster> domains) throws SQLException {
		while (rs.next()) {
			String clusterName = rs.getString("SOURCE_GROUP_NAME");
			long profileVersionKey = rs.getLong("PROFILE_VERSION_KEY");
			long profileRunKey = rs.getLong("PROFILE_RUN_KEY");
			DataDomain domain = new DataDomain(clusterName, profileVersionKey, profileRunKey);

			long currClusterID = rs.getLong("SOURCE_GROUP_ID");
			String profileTaskID = rs.getString("PT_ID");
			String profileableRecordID = rs.getString("PR_ID");
			String profileableRecordName = rs.getString("PR_NAME");
			String sourceID = rs.getString("SOURCE_ID");
			String sourceName = rs.getString("SOURCE_NAME");
			String sourceType = rs.getString("SOURCE_TYPE");
			DataDomainCluster cluster = new DataDomainCluster(currClusterID, profileTaskID,
					profileableRecordID, profileableRecordName,
					sourceID, sourceType, sourceName, domain);

			domains.put(domain, cluster);
		}
	}


	/**
	 * Appends rows to the per-group lists. A list created by an earlier batch is reused, not
	 * replaced.
	 */
	private void constructDataDomainGroups(ResultSet rs,
			Map<String, List<DataDomain>> groups) throws SQLException {
		String sPrevGroupName = "";
		List<DataDomain> domains = null;

		while (rs.next()) {
			String groupName = rs.getString("DATA_DOMAIN_GROUP_NAME");
			// Rows come ordered by group name, so the map lookup is needed only when the name
			// changes.
			if (!sPrevGroupName.equals(groupName)) {
				sPrevGroupName = groupName;
				if (null == (domains = groups.get(groupName))) {
					domains = new ArrayList<DataDomain>();
					groups.put(groupName, domains);
				}
			}

			String clusterName = rs.getString("SOURCE_GROUP_NAME");
			long profileVersionKey = rs.getLong("PROFILE_VERSION_KEY");
			long profileRunKey = rs.getLong("PROFILE_RUN_KEY");
			domains.add(new DataDomain(clusterName, profileVersionKey, profileRunKey));
		}
	}

	/**
	 * Collections.sort is stable, so domains with equal names keep the order in which they were
	 * read.
	 */
	private void sortDomainListForEachGroup(Map<String, List<DataDomain>> groups) {
		Comparator<DataDomain> comparator = new Comparator<ProfileResultGroupDAO.DataDomain>() {
			@Override
			public int compare(DataDomain obj1, DataDomain obj2) {
				return obj1.getDomainName().compareTo(obj2.getDomainName());
			}
		};

		for (List<DataDomain> domains : groups.values()) {
			Collections.sort(domains, comparator);
		}
	}

	/**
	 * Builds one ProfileDataDomainGroup for each group that matched at least one cluster, sorted
	 * by group name. After them come record groups for clusters that no group used, sorted by
	 * domain name. With no domains it returns an empty list, even when groups exist.
	 */
	private List<ProfileResultGroup> constructDataDomainClusters(
			ProfileIdentifier profileID,
			Map<DataDomain, DataDomainCluster> domains,
			Map<String, List<DataDomain>> groups) {

		List<ProfileResultGroup> resultGroups = new ArrayList<ProfileResultGroup>();
		if (0 == domains.size()) {
			return resultGroups;
		}

		if (0 < groups.size()) {
			Set<Map.Entry<String, List<DataDomain>>> entrySet = groups.entrySet();
			for (Map.Entry<String, List<DataDomain>> entry : entrySet) {
				ProfileDataDomainGroup domainGroup = (ProfileDataDomainGroup) ProfileDataDomainGroup.ICLASS.create();
				domainGroup.setDataDomainGroupName(entry.getKey());

				List<ProfileRecordGroup> recordGroups = domainGroup.getRecordGroups();
				// -1 means no record group has been started yet. Consecutive domains with the same
				// cluster ID share one record group, and each adds a summary to it. A cluster ID
				// that repeats without being adjacent starts a new record group.
				long prevClusterID = -1;
				ProfileRecordGroup recordGroup = null;
				List<ProfileRecordGroupSummary> recordGroupSummaries = null;

				for (DataDomain domain : entry.getValue()) {
					DataDomainCluster cluster = domains.get(domain);
					// A group's domain with no cluster in the latest results is skipped.
					if (null == cluster) {
						continue;
					}

					// This marking has to happen before the orphan scan below, which is meant to
					// leave out clusters that a group used.
					cluster.markAsGroupAssociated();
					long clusterID = cluster.getClusterID();

					if (prevClusterID != clusterID) {
						prevClusterID = clusterID;

						ProfileRecordGroupIdentifier id = (ProfileRecordGroupIdentifier) ProfileRecordGroupIdentifier.ICLASS.create();
						id.setParentID(profileID.getProfileID());
						id.setRecordGroupID(clusterID);
						id.setRecordGroupName(domain.getDomainName());
						id.setRecordGroupType("DATADOMAIN");

						recordGroup = (ProfileRecordGroup) ProfileRecordGroup.ICLASS.create();
						recordGroup.setIdentity(id);
						recordGroups.add(recordGroup);

						recordGroupSummaries = recordGroup.getRecordGroupSummaries();
					}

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

				// A group whose domains matched no cluster is dropped.
				if (0 < recordGroups.size()) {
					resultGroups.add(domainGroup);
				}
			}

			if (0 < resultGroups.size()) {
				// The cast holds because only ProfileDataDomainGroup instances are in the list at
				// this point. Orphan record groups are appended after this sort, so they always
				// come after the groups.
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
		// The map's values have no defined order. The sort below fixes the output order; clusters
		// with equal names keep the map's iteration order.
		for (DataDomainCluster cluster : domains.values()) {
			if (cluster.isOrphanDomain()) {
				clusters.add(cluster);
			}
		}
		if (0 == clusters.size()) {
			return resultGroups;
		}

		Collections.sort(clusters, new Comparator<DataDomainCluster>() {
			public int compare(DataDomainCluster obj1,	DataDomainCluster obj2) {
				return obj1.getDataDomainInfo().getDomainName().compareTo(obj2.getDataDomainInfo().getDomainName());
			}
		});
		
		// Same rule as in the group loop: only adjacent clusters with equal IDs share a record
		// group.
		long prevClusterID = -1;
		ProfileRecordGroup recordGroup = null;
		List<ProfileRecordGroupSummary> recordGroupSummaries = null;
		for (DataDomainCluster cluster : clusters) {
			long clusterID = cluster.getClusterID();

			if (prevClusterID != clusterID) {
				prevClusterID = clusterID;

				ProfileRecordGroupIdentifier id = (ProfileRecordGroupIdentifier) ProfileRecordGroupIdentifier.ICLASS.create();
				id.setParentID(profileID.getProfileID());
				id.setRecordGroupID(clusterID);
				id.setRecordGroupName(cluster.getDataDomainInfo().getDomainName());
				id.setRecordGroupType("DATADOMAIN");

				recordGroup = (ProfileRecordGroup) ProfileRecordGroup.ICLASS.create();
				recordGroup.setIdentity(id);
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
	 * Same arrangement as constructDataDomainClusters, but the two kinds of result go to different
	 * lists. Grouped results go to getDataDomainGroupResults, and ungrouped ones to
	 * getDataDomainResults. With no domains it returns an empty result, even when groups exist.
	 */
	private DataDomainInferenceResult constructDataDomainResults(
			ProfileIdentifier profileID,
			Map<DataDomain, DataDomainCluster> domains,
			Map<String, List<DataDomain>> groups) {

		List<DataDomainGroupResult> dataDomainGroupResults = new ArrayList<DataDomainGroupResult>();
		DataDomainInferenceResult dataDomainInferenceResult = (DataDomainInferenceResult) DataDomainInferenceResult.ICLASS.create();

		if (0 == domains.size()) {
			return dataDomainInferenceResult;
		}

		if (0 < groups.size()) {
			Set<Map.Entry<String, List<DataDomain>>> entrySet = groups.entrySet();
			for (Map.Entry<String, List<DataDomain>> entry : entrySet) {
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

					// This must run before the orphan scan below, as in
					// constructDataDomainClusters.
					cluster.markAsGroupAssociated();
					long clusterID = cluster.getClusterID();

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

				if (0 < dataDomainResults.size()) {
					dataDomainGroupResults.add(domainGroup);
				}
			}

			if (0 < dataDomainGroupResults.size()) {
				// Only the grouped results are sorted here; ungrouped ones are kept in a separate
				// list.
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
		for (DataDomainCluster cluster : domains.values()) {
			if (cluster.isOrphanDomain()) {
				clusters.add(cluster);
			}
		}
		if (0 == clusters.size()) {
			// Group results are still attached on this early return.
			dataDomainInferenceResult.getDataDomainGroupResults().addAll(dataDomainGroupResults);
			return dataDomainInferenceResult;
		}

		Collections.sort(clusters, new Comparator<DataDomainCluster>() {
			public int compare(DataDomainCluster obj1,	DataDomainCluster obj2) {
				return obj1.getDataDomainInfo().getDomainName().compareTo(obj2.getDataDomainInfo().getDomainName());
			}
		});
		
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

		dataDomainInferenceResult.getDataDomainGroupResults().addAll(dataDomainGroupResults);
		return dataDomainInferenceResult;
	}

}
