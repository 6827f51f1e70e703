package com.valmeto.profiling.services.apiimpl.dao;
import com.valmeto.profiling.services.apiimpl.DbUtil;
import com.valmeto.profiling.services.model.ProfileIdentifier;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.ProfileableRecordIdentifier;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.model.persist.result.DataDomainIdentifier;
import com.valmeto.profiling.services.model.persist.result.DataDomainInferenceResult;
import com.valmeto.profiling.services.model.persist.result.DataDomainResultDetail;
import com.valmeto.profiling.services.model.persist.result.EntityIdentifier;
import com.valmeto.profiling.services.model.persist.result.EntityResult;
import com.valmeto.profiling.services.model.persist.result.EntityResultDetail;
import com.valmeto.profiling.services.model.persist.result.ProfileRecordGroupDetails;
import com.valmeto.profiling.services.model.persist.result.ProfileRecordGroupIdentifier;
import com.valmeto.profiling.services.model.persist.result.ProfileResultGroup;
import com.valmeto.profiling.services.util.exception.IdpMsg;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Reads the latest successful profile results for source groups and entities straight through JDBC
 * on the Hibernate session's connection. Table names are prefixed with the schema prefix derived
 * from the target connection.
 */
public class ProfileResultGroupDAO
{
	private SessionFactory sessionFactory;
	private TargetConnectInfo defaultTargetConnection;

	/**
	 * Takes nine format arguments: %1$s to %8$s are schema prefixes and %9$s is the placeholder
	 * list for PR IDs. The first bound parameter is SOURCE_GROUP_ID. Only verified rows from
	 * successful runs are returned, ordered by run key, function key, record name, record ID and
	 * field name.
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

	static public ProfileResultGroupDAO newInstance()
	{
		return new ProfileResultGroupDAO();
	}

	/**
	 * The session factory must be set before any query method runs, since getSession dereferences
	 * it.
	 */
	public void setSessionFactory(SessionFactory sessionFactory)
	{
		this.sessionFactory = sessionFactory;
	}

	/**
	 * This connection supplies the schema prefix that every query prepends to its table names.
	 */
	public void setTargetConnectInfo(TargetConnectInfo targetConnectInfo)
	{
		defaultTargetConnection = targetConnectInfo;
	}

	/**
	 * The type is compared with equals, so a null type throws NullPointerException. A type other
	 * than "PKFK" or "DATADOMAIN" yields an empty list rather than an error.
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
		return new ArrayList<ProfileResultGroup>();
	}
	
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
	 * Dispatches on the type carried by the identifier itself. An unrecognised type falls through
	 * to a details object that holds only the copied identity.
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

		return createClusterDetails(recordGroupID);
	}
	
	public List<EntityResult> getEntityResults(ProfileIdentifier profileIdentifier)
	{
		return getLatestEntityResults(profileIdentifier);
	}

	public List<EntityResult> getEntityResults(ProfileIdentifier profileIdentifier, List<ProfileTaskIdentifier> profileTaskIDs)
	{
		return getLatestEntityResults(profileIdentifier, profileTaskIDs);
	}
	
	public EntityResultDetail getEntityResultDetails(EntityIdentifier entityIdentifier, List<ProfileableRecordIdentifier> profileRecordIDs)
	{
		return getLatestEntityResultDetails(entityIdentifier, profileRecordIDs);
	}

	public DataDomainInferenceResult getDataDomainResults(ProfileIdentifier profileIdentifier)
	{
		return getLatestDataDomainResults(profileIdentifier);
	}

	public DataDomainResultDetail getDataDomainResultDetails(DataDomainIdentifier dataDomainIdentifier, List<ProfileableRecordIdentifier> profileRecordIDs)
	{
		return getLatestDataDomainResultDetails(dataDomainIdentifier, profileRecordIDs);
	}

	public DataDomainResultDetail getDataDomainResultDetails(DataDomainIdentifier dataDomainIdentifier, List<ProfileableRecordIdentifier> profileRecordIDs, boolean mergeVerificationResults)
	{
		return getLatestDataDomainResultDetails(dataDomainIdentifier, profileRecordIDs, mergeVerificationResults);
	}

	/**
	 * Opens a new session on every call; each caller must close it, which the query methods do in
	 * their finally blocks.
	 */
	private Session getSession()
	{
		return sessionFactory.openSession();
	}
	
	/**
	 * Builds a fresh identifier with the caller's fields copied into it, so the returned details
	 * never share the caller's identifier object.
	 */
	private ProfileRecordGroupDetails createClusterDetails(ProfileRecordGroupIdentifier recordGroupID)
	{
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
	 * Keeps the first entry for each distinct profile task ID and preserves input order. Lists of
	 * zero or one element, and null, are returned as the same reference without copying. The
	 * nested scan is quadratic in the list size.
	 */
	private List<ProfileTaskIdentifier> dedupePTIDs(List<ProfileTaskIdentifier> profileTaskIDs)
	{
		if(null != profileTaskIDs && profileTaskIDs.size() > 1)
		{
			List<ProfileTaskIdentifier> uniqueProfileTaskIDs = new ArrayList<ProfileTaskIdentifier>();
			for(ProfileTaskIdentifier id : profileTaskIDs)
			{
				boolean bAlreadySeen = false;
				for(ProfileTaskIdentifier id1 : uniqueProfileTaskIDs)
				{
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
		return profileTaskIDs;
	}

	/**
	 * Same rule as dedupePTIDs, keyed on the profileable record ID.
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

	private List<ProfileResultGroup> getLatestPKFKClusters(ProfileIdentifier profileID)
	{
		List<ProfileResultGroup> clusters = new ArrayList<ProfileResultGroup>();
		Session session = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try
		{
			String parentID = profileID.getProfileID();
			session = getSession();
			
			String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
			// The correlated subquery matches s2.PT_ID to s1.PT_ID, so each task under this parent
			// contributes rows only from its latest successful run. Tasks with no successful run
			// contribute nothing.
			String sqlQuery = String.format("SELECT c1.SOURCE_GROUP_NAME, c1.TYPE, s1.* FROM %1$sIDP_SOURCE_GROUP c1, %2$sIDP_SOURCE_GROUP_SMRY s1 WHERE c1.PARENT_ID=? AND c1.SOURCE_GROUP_TYPE=? AND c1.SOURCE_GROUP_ID=s1.SOURCE_GROUP_ID AND s1.PROFILE_RUN_KEY IN (SELECT max(s2.PROFILE_RUN_KEY) FROM %3$sIDP_SOURCE_GROUP_SMRY s2, %4$sIDP_PROFILE_RUN rn WHERE s2.PROFILE_RUN_KEY=rn.PROFILE_RUN_KEY AND s2.PROFILE_VERSION_KEY=rn.PROFILE_VERSION_KEY AND s1.PT_ID=s2.PT_ID AND rn.RUN_STATUS='Success') ORDER BY s1.SOURCE_GROUP_ID, s1.PR_NAME",
											schemaName,schemaName,schemaName,schemaName);
			stmt = session.connection().prepareStatement(sqlQuery);
			stmt.setString(1, parentID);
			stmt.setString(2, "PKFK");
			rs = stmt.executeQuery();
						
			constructPKFKClusters(parentID,rs,clusters);
		}
		catch (SQLException e)
		{
			// Any SQL failure, including one in a later batch, discards the rows gathered so far
			// and surfaces as a DataAccessException.
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		}
		finally
		{
			DbUtil.closeResultSet(rs);
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}

		sortClustersWithinEachTask(clusters);
		setUserFriendlyPKFKClusterNames(clusters);
		
		return clusters;
	}
	
	private List<ProfileResultGroup> getLatestPKFKClusters(ProfileIdentifier profileID, List<ProfileTaskIdentifier> profileTaskIDs) 
	{
		List<ProfileResultGroup> clusters = new ArrayList<ProfileResultGroup>();
		
		// Duplicate IDs are removed first, because an ID that landed in two batches would have its
		// groups fetched and constructed twice.
		List<ProfileTaskIdentifier> uniqueProfileTaskIDs = dedupePTIDs(profileTaskIDs);
		int nProfileTaskCount = uniqueProfileTaskIDs.size();
		
		// Returning early keeps the query from being built with a single "?" placeholder that
		// nothing would bind.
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
				// Each pass takes the next slice of up to 100 IDs; with 250 IDs the slices are
				// [0,100), [100,200) and [200,250), so nSubPTCount is 100, 100 and 50 and the loop
				// ends once startIndex reaches 250.
				endIndex = nProfileTaskCount < (startIndex + 100) ? nProfileTaskCount : startIndex + 100;
				int nSubPTCount = endIndex-startIndex;
				String strPTIDsParameter = "?";
				for(int i=1;i<nSubPTCount;i++)
				{
					strPTIDsParameter += ",?";
				}
				
				// The subquery groups by PT_ID, so it yields one key per task in this batch: the
				// highest PROFILE_RUN_KEY among that task's runs with RUN_STATUS 'Success'. Only
				// summary rows from those runs are returned.
				String sqlQuery = String.format("SELECT c1.SOURCE_GROUP_NAME, c1.TYPE, s1.* FROM %1$sIDP_SOURCE_GROUP c1, %2$sIDP_SOURCE_GROUP_SMRY s1 WHERE c1.PARENT_ID=? AND c1.SOURCE_GROUP_TYPE=? AND c1.SOURCE_GROUP_ID=s1.SOURCE_GROUP_ID AND s1.PROFILE_RUN_KEY IN (SELECT max(s2.PROFILE_RUN_KEY) FROM %3$sIDP_SOURCE_GROUP_SMRY s2, %4$sIDP_PROFILE_RUN rn WHERE s2.PROFILE_RUN_KEY=rn.PROFILE_RUN_KEY AND s2.PROFILE_VERSION_KEY=rn.PROFILE_VERSION_KEY AND s2.PT_ID IN (%5$s) AND rn.RUN_STATUS='Success' GROUP BY s2.PT_ID) ORDER BY s1.SOURCE_GROUP_ID, s1.PR_NAME",
												schemaName,schemaName,schemaName,schemaName,strPTIDsParameter);
				stmt = session.connection().prepareStatement(sqlQuery);
				stmt.setString(1, parentID);
				stmt.setString(2, "PKFK");
				// Parameters 1 and 2 are the parent ID and the group type, so task IDs are bound
				// from index 3 onward, in the same order as the placeholders built above.
				for(int j=0;j<nSubPTCount;j++)
				{
					stmt.setString(j+3, uniqueProfileTaskIDs.get(startIndex+j).getProfileTaskID());
				}
				
				rs = stmt.executeQuery();
							
				constructPKFKClusters(parentID,rs,clusters);		
				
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
		
		// Each batch's ORDER BY only orders rows within that batch, so sorting happens here, once
		// every batch has been added to the list.
		sortClustersWithinEachTask(clusters);
		setUserFriendlyPKFKClusterNames(clusters);
		
		return clusters;
	}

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
			String sqlQuery = String.format("SELECT c1.SOURCE_GROUP_NAME, c1.TYPE, s1.* FROM %1$sIDP_SOURCE_GROUP c1, %2$sIDP_SOURCE_GROUP_SMRY s1 WHERE c1.PARENT_ID=? AND c1.SOURCE_GROUP_TYPE=? AND c1.SOURCE_GROUP_ID=s1.SOURCE_GROUP_ID AND s1.PROFILE_RUN_KEY IN (SELECT max(s2.PROFILE_RUN_KEY) FROM %3$sIDP_SOURCE_GROUP_SMRY s2, %4$sIDP_PROFILE_RUN rn WHERE s2.PROFILE_RUN_KEY=rn.PROFILE_RUN_KEY AND s2.PROFILE_VERSION_KEY=rn.PROFILE_VERSION_KEY AND s1.PT_ID=s2.PT_ID AND rn.RUN_STATUS='Success') ORDER BY s1.SOURCE_GROUP_ID, s1.PR_NAME",
											schemaName,schemaName,schemaName,schemaName);
			stmt = session.connection().prepareStatement(sqlQuery);
			stmt.setString(1, parentID);
			// Entity results are read from the same PKFK source groups as the PKFK clusters; only
			// the row-to-object mapping differs.
			stmt.setString(2, "PKFK");
			rs = stmt.executeQuery();
						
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

		sortEntityWithinEachTask(clusters);
		setUserFriendlyEntityNames(clusters);
		
		return clusters;
			
	}

	
	private List<EntityResult> getLatestEntityResults(ProfileIdentifier profileID, List<ProfileTaskIdentifier> profileTaskIDs) 
	{
		List<EntityResult> clusters = new ArrayList<EntityResult>();
		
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
				endIndex = nProfileTaskCount < (startIndex + 100) ? nProfileTaskCount : startIndex + 100;
				int nSubPTCount = endIndex-startIndex;
				String strPTIDsParameter = "?";
				for(int i=1;i<nSubPTCount;i++)
				{
					strPTIDsParameter += ",?";
				}
				
				String sqlQuery = String.format("SELECT c1.SOURCE_GROUP_NAME, c1.TYPE, s1.* FROM %1$sIDP_SOURCE_GROUP c1, %2$sIDP_SOURCE_GROUP_SMRY s1 WHERE c1.PARENT_ID=? AND c1.SOURCE_GROUP_TYPE=? AND c1.SOURCE_GROUP_ID=s1.SOURCE_GROUP_ID AND s1.PROFILE_RUN_KEY IN (SELECT max(s2.PROFILE_RUN_KEY) FROM %3$sIDP_SOURCE_GROUP_SMRY s2, %4$sIDP_PROFILE_RUN rn WHERE s2.PROFILE_RUN_KEY=rn.PROFILE_RUN_KEY AND s2.PROFILE_VERSION_KEY=rn.PROFILE_VERSION_KEY AND s2.PT_ID IN (%5$s) AND rn.RUN_STATUS='Success' GROUP BY s2.PT_ID) ORDER BY s1.SOURCE_GROUP_ID, s1.PR_NAME",
												schemaName,schemaName,schemaName,schemaName,strPTIDsParameter);
				stmt = session.connection().prepareStatement(sqlQuery);
				stmt.setString(1, parentID);
				stmt.setString(2, "PKFK");
				for(int j=0;j<nSubPTCount;j++)
				{
					stmt.setString(j+3, uniqueProfileTaskIDs.get(startIndex+j).getProfileTaskID());
				}
				
				rs = stmt.executeQuery();
							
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
		
		sortEntityWithinEachTask(clusters);
		setUserFriendlyEntityNames(clusters);
		
		return clusters;
	}

	
}
