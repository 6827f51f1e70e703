package com.valmeto.profiling.services.apiimpl.dao;

import com.valmeto.profiling.services.apiimpl.DbUtil;
import com.valmeto.profiling.services.model.ProfileIdentifier;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.ProfileableRecordIdentifier;
import com.valmeto.profiling.services.model.ProfiledSourceDetail;
import com.valmeto.profiling.services.model.persist.result.DataDomainIdentifier;
import com.valmeto.profiling.services.model.persist.result.DataDomainInferenceResult;
import com.valmeto.profiling.services.model.persist.result.DataDomainResultDetail;
import com.valmeto.profiling.services.model.persist.result.EntityIdentifier;
import com.valmeto.profiling.services.model.persist.result.EntityResult;
import com.valmeto.profiling.services.model.persist.result.EntityResultDetail;
import com.valmeto.profiling.services.model.persist.result.ProfileRecordGroupDetails;
import com.valmeto.profiling.services.model.persist.result.ProfileRecordGroupIdentifier;
import com.valmeto.profiling.services.model.persist.result.ProfileResultGroup;
import com.valmeto.profiling.services.util.ProfileUtil;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.jdbc.Work;

public class ProfileResultManagerDAOImpl extends ProfileBaseDAOImpl implements
		ProfileResultManagerDAO, ProfileBaseDAO {

	private final ProfilingLogger log = ProfilingLogger.getLogger(ProfileResultManagerDAOImpl.class);
	private ProfileResultGroupDAO resultGroupDAO;

	/**
	 * Each IN list holds at most this many values, so N ids take ceil(N/990) statements. For
	 * example, 2500 ids run as [0,990), [990,1980) and [1980,2500).
	 */
	private static final int DB_IN_CLAUSE_LIMIT = 990;
	
	
	@Override
	public void deleteAllSignatures(List<String> sourceIDs) {
		int i = 0;
		int start = 0;
		int end = 0;
		log.debug("For delete Signatures total number of Sources:"+sourceIDs.size());
		while(i < sourceIDs.size()) {
			start = i;
			// end is exclusive and clamped to the list size, so the last batch may be shorter. An
			// empty list never enters the loop.
			end = ((start+DB_IN_CLAUSE_LIMIT) < sourceIDs.size()) ? (start+DB_IN_CLAUSE_LIMIT) : sourceIDs.size();
			log.debug("Deleting Signatures starting with sourceId:"+start);
			log.debug("Deleting Signatures ending before sourceId:"+end);
			try {
				if (start < end) {
					deleteSignatures(sourceIDs, start, end);
				}
			} catch (Exception e) {
				// Any failure, including a DataAccessException from deleteSignatures, stops the
				// remaining batches and reaches the caller wrapped in a RuntimeException.
				throw new RuntimeException(e);
			}
			// The step must equal DB_IN_CLAUSE_LIMIT. If the two differ, batches overlap or skip
			// ids.
			i = i+990;
		}
	}

	/**
	 * Works in three phases, each with its own session. It collects the SIG_KEYs of sources in
	 * [start, end), deletes IDP_SOURCE_INFO rows with those keys, then deletes IDP_SIGNATURE rows
	 * with those keys. Because the deletes match on SIG_KEY, they also remove rows of sources
	 * outside this batch that share a key.
	 */
	private void deleteSignatures(final List<String> sourceIDs, final int start, final int end) {
		Session session = null;
		PreparedStatement stmt = null;
		List<String> sigKeys = new ArrayList<String>();
		// The prefix replaces every %1$s in the templates below, so table names resolve in the
		// target schema.
		String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
		try {
			session = getSession();
			StringBuilder query = new StringBuilder();
			query
					.append("SELECT DISTINCT SIG_KEY FROM %1$sIDP_SOURCE_INFO ");
			query.append(" WHERE SOURCE_ID IN ");
			query.append("(");
			for (int i = start; i < end; i++) {
				query.append("?");
				// There is no comma after the last placeholder. For end - start = 3 this gives
				// (?,?,?).
				if (i != (end - 1)) {
					query.append(",");
				}
			}
			query.append(")");
			String sqlQuery = String.format(query.toString(), schemaName);
			log.debug("SQL query issued is " + sqlQuery);
			stmt = session.connection().prepareStatement(sqlQuery);
			// bind the source ids to the IN clause placeholders
			for (int i = start; i < end; i++) {
				// JDBC parameters are 1-based and counted from start. sourceIDs.get(start) binds
				// to index 1.
				stmt.setString(i - start + 1, sourceIDs.get(i));
			}
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				sigKeys.add(rs.getString(1));
			}
		} catch (SQLException e) {
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCH_SIG_KEY);
		} finally {
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}

		// If no keys were found, there is nothing to delete, and no further sessions are opened.
		if (sigKeys.size() < 1) {
			return;
		}

		try {
			session = getSession();
			// One transaction covers every key batch. The commit runs only after all batches
			// succeed.
			Transaction trans = session.beginTransaction();
			int startSigKey = 0;
			int endSigKey = 0;
			int iter = 0;
			while (iter < sigKeys.size()) {
				StringBuilder query = new StringBuilder();
				query
						.append("DELETE FROM %1$sIDP_SOURCE_INFO WHERE SIG_KEY IN ");
				query.append("(");
				startSigKey = iter;
				// Keys are batched by the same 990 limit as the source ids.
				endSigKey = (iter + DB_IN_CLAUSE_LIMIT) < sigKeys.size() ? (iter + DB_IN_CLAUSE_LIMIT)
						: sigKeys.size();
				if (startSigKey < endSigKey) {
					for (int i = startSigKey; i < endSigKey; i++) {
						query.append(sigKeys.get(i));
						if (i != (endSigKey - 1)) {
							query.append(",");
						}
					}
				} else {
					break;
				}
				query.append(")");
				String sqlQuery = String.format(query.toString(), schemaName);
				log.debug("SQL query issued is " + sqlQuery);
				stmt = session.connection()
						.prepareStatement(sqlQuery);
				stmt.executeUpdate();
				iter = iter + DB_IN_CLAUSE_LIMIT;
			}
			trans.commit();
		} catch (SQLException e) {
			throw new DataAccessException(e,
					IdpMsg.CANNOT_DELETE_IDP_SOURCE_INFO);
		} finally {
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}

		// Signature rows are deleted in a separate transaction. It starts only after the
		// IDP_SOURCE_INFO deletes have committed.
		try {
			int startSigKey = 0;
			int endSigKey = 0;
			int iter = 0;
			session = getSession();
			Transaction trans = session.beginTransaction();
			while (iter < sigKeys.size()) {
				StringBuilder query = new StringBuilder();
				query
						.append("DELETE FROM %1$sIDP_SIGNATURE WHERE SIG_KEY IN ");
				query.append("(");
				startSigKey = iter;
				endSigKey = (iter + DB_IN_CLAUSE_LIMIT) < sigKeys.size() ? (iter + DB_IN_CLAUSE_LIMIT)
						: sigKeys.size();
				if (startSigKey < endSigKey) {
					for (int i = startSigKey; i < endSigKey; i++) {
						query.append(sigKeys.get(i));
						if (i != (endSigKey - 1)) {
							query.append(",");
						}
					}
				} else {
					break;
				}
				query.append(")");
				String sqlQuery = String.format(query.toString(), schemaName);
				log.debug("SQL query issued is " + sqlQuery);
				stmt = session.connection()
						.prepareStatement(sqlQuery);
				stmt.executeUpdate();
				iter = iter + DB_IN_CLAUSE_LIMIT;
			}
			trans.commit();
		} catch (SQLException e) {
			throw new DataAccessException(e, IdpMsg.CANNOT_DELETE_IDP_SIGNATURE);
		} finally {
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}

	}

	/**
	 * The result-group reads below pass their arguments unchanged to resultGroupDAO.
	 */
	@Override
	public List<ProfileResultGroup> getLatestResultGroups(
			ProfileIdentifier profileID, String resultGroupType) {
		return resultGroupDAO.getLatestResultGroups(profileID, resultGroupType);
	}

	@Override
	public List<ProfileResultGroup> getLatestResultGroups(
			ProfileIdentifier profileID, String resultGroupType,
			List<ProfileTaskIdentifier> profileTaskIDs) {
		return resultGroupDAO.getLatestResultGroups(profileID, resultGroupType, profileTaskIDs);
	}

	@Override
	public ProfileRecordGroupDetails getLatestRecordGroupDetails(
			ProfileRecordGroupIdentifier recordGroupID,
			List<ProfileableRecordIdentifier> profileRecordIDs, boolean mergeVerificationResults) {
		return resultGroupDAO.getLatestRecordGroupDetails(recordGroupID,
				profileRecordIDs, mergeVerificationResults);
	}

	@Override
	public List<EntityResult> getEntityResults(ProfileIdentifier profileIdentifier) {
		return resultGroupDAO.getEntityResults(profileIdentifier);
	}

	@Override
	public List<EntityResult> getEntityResults(ProfileIdentifier profileIdentifier, List<ProfileTaskIdentifier> profileTaskIDs) {
		return resultGroupDAO.getEntityResults(profileIdentifier,profileTaskIDs);
	}
	
	@Override
	public EntityResultDetail getEntityResultDetails(
			EntityIdentifier entityIdentifier,
			List<ProfileableRecordIdentifier> profileRecordIDs) {
		return resultGroupDAO.getEntityResultDetails(entityIdentifier,
				profileRecordIDs);
	}

	@Override
	public DataDomainInferenceResult getDataDomainResults(
			ProfileIdentifier profileIdentifier) {
		return resultGroupDAO.getDataDomainResults(profileIdentifier);
	}

	@Override
	public DataDomainResultDetail getDataDomainResultDetails(
			DataDomainIdentifier dataDomainIdentifier,
			List<ProfileableRecordIdentifier> profileRecordIDs) {
		return resultGroupDAO.getDataDomainResultDetails(dataDomainIdentifier,
				profileRecordIDs);
	}
	
	@Override
	public DataDomainResultDetail getDataDomainResultDetails(DataDomainIdentifier dataDomainIdentifier,
			List<ProfileableRecordIdentifier> profileRecordIDs, boolean mergeVerificationResults) {
		return resultGroupDAO.getDataDomainResultDetails(dataDomainIdentifier, profileRecordIDs,mergeVerificationResults);
	}
	
	@Override
	public ProfileTaskIdentifier getProfileTaskIdentifier(
			ProfileIdentifier profileIdentifier,
			ProfileableRecordIdentifier profileableRecordIdentifier) {
		Session session = null;
		PreparedStatement stmt = null;
		try {
			session = getSession();

			String schemaName = DbUtil
					.getPrefixWithSchemaName(defaultTargetConnection);
			// GROUP BY PROFILE_ID makes each matching profile task id appear at most once.
			String sqlQuery = String
					.format(
							"select profVer.PROFILE_ID from %1$sIDP_PROFILE_VERSION profVer, %1$sIDP_RECORD_VIEW recView, %1$sIDP_RECORD_DEFN recDef where profVer.PARENT_ID=? and profVer.PROFILE_VERSION_KEY = recDef.PROFILE_VERSION_KEY and recDef.RECORD_KEY = recView.RECORD_KEY and recView.PR_ID=? group by profVer.PROFILE_ID",
							schemaName);
			stmt = session.connection().prepareStatement(sqlQuery);
			stmt.setString(1, profileIdentifier.getProfileID());
			stmt.setString(2, profileableRecordIdentifier
					.getProfileableRecordID());

			ResultSet resultSet = stmt.executeQuery();

			String profileTaskId = null;
			// If several rows match, the last row returned is kept. If none match, the method
			// returns null.
			while (resultSet.next()) {
				profileTaskId = resultSet.getString(1);
			}
			
			ProfileTaskIdentifier profileTaskIdentifier = null;
			if (profileTaskId != null) {
				profileTaskIdentifier = ProfileUtil.getProfileTaskIdentifier(profileTaskId);
			}
			return profileTaskIdentifier;
		} catch (Exception e) {
			// Every failure, including one from ProfileUtil, is reported as
			// CANNOT_FETCHPROFILE_RESULT.
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}
	}
		
	@Override
	public List<ProfiledSourceDetail> getProfiledSourcesDetail(ProfileIdentifier profileIdentifier) {
		Session session = null;
		PreparedStatement stmt = null;
		try {
			session = getSession();

			String schemaName = DbUtil
					.getPrefixWithSchemaName(defaultTargetConnection);
			// Rows come only from the profile version whose run is the newest successful run
			// (highest PROFILE_RUN_KEY) for that PROFILE_ID. Profiles with no successful run add
			// no rows, and the list is then empty.
			String sqlQuery = String
					.format(
							"select profVer.PROFILE_ID, profVer.PROFILE_NAME, recView.PR_ID, recView.PR_NAME, recView.DBD_NAME, recView.RECORD_NAME, recView.SOURCE_TYPE, recView.CONNECTION_NAME from %1$sIDP_PROFILE_VERSION profVer, %1$sIDP_PROFILE_RUN profRun, %1$sIDP_RECORD_VIEW recView, %1$sIDP_RECORD_DEFN recDef where profVer.PARENT_ID=? and profVer.PROFILE_VERSION_KEY = recDef.PROFILE_VERSION_KEY and recDef.RECORD_KEY = recView.RECORD_KEY and profRun.PROFILE_VERSION_KEY = profVer.PROFILE_VERSION_KEY and profRun.RUN_STATUS ='Success' and profRun.PROFILE_RUN_KEY = (select max(prun.PROFILE_RUN_KEY) from %1$sIDP_PROFILE_RUN prun,%1$sIDP_PROFILE_VERSION pver where prun.PROFILE_VERSION_KEY = pver.PROFILE_VERSION_KEY and pver.PROFILE_ID = profVer.PROFILE_ID and prun.RUN_STATUS ='Success')",
							schemaName);
			stmt = session.connection().prepareStatement(sqlQuery);
			stmt.setString(1, profileIdentifier.getProfileID());

			ResultSet resultSet = stmt.executeQuery();

			            
			String profileableRecordId = null;
			String profileableRecordName = null;
			String dataSourceId = null;
			String dataSourceName = null;
			String dataSourceType = null;
			String profileTaskName = null;
			String profileTaskId = null;
			String connectionName = null;
			List<ProfiledSourceDetail> profiledSourceDetailList = new ArrayList<ProfiledSourceDetail>();
             while (resultSet.next()) {
                 profileTaskId = resultSet.getString(1);
				 profileTaskName = resultSet.getString(2);
				 profileableRecordId = resultSet.getString(3);
				 profileableRecordName = resultSet.getString(4);
				 dataSourceId = resultSet.getString(5);
				 dataSourceName = resultSet.getString(6);
				 dataSourceType = resultSet.getString(7);
				 connectionName = resultSet.getString(8);
				 // A new detail and identifier are created per row, so list entries share no
				 // mutable state.
				 ProfiledSourceDetail profiledSourceDetail = (ProfiledSourceDetail) ProfiledSourceDetail.ICLASS.create();
				 profiledSourceDetail.setProfileTaskId(profileTaskId);
				 profiledSourceDetail.setProfileTaskName(profileTaskName);
				 profiledSourceDetail.setDataSourceIdentifier(dataSourceId);
				 profiledSourceDetail.setDataSourceName(dataSourceName);
				 profiledSourceDetail.setDataSourceType(dataSourceType);
				 ProfileableRecordIdentifier profileableRecordIdentifier = (ProfileableRecordIdentifier) ProfileableRecordIdentifier.ICLASS.create();
				 profileableRecordIdentifier.setProfileableRecordID(profileableRecordId);
				 profiledSourceDetail.setProfileableRecordIdentifier(profileableRecordIdentifier);
				 profiledSourceDetail.setProfileableRecordName(profileableRecordName);
				 profiledSourceDetail.setConnectionName(connectionName);
				 profiledSourceDetailList.add(profiledSourceDetail);
             }
             
           return profiledSourceDetailList;
		} catch (Exception e) {
			throw new DataAccessException(e, IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}
	}

	
	/**
	* Deletes the source result group rows of the given profile run.
	* @param profileTaskIdentifier
	* @param runKey the profile run key whose source results are deleted
	* @return always true
	**/
	@Override
	public  boolean deleteSourceResultGroup(ProfileTaskIdentifier profileTaskIdentifier ,final Long runKey){
	
		// Runs on the JDBC connection Hibernate passes to doWork. Exceptions thrown here reach the
		// caller through doWork.
		class PurgeWork implements Work {
			/** The profile run key for which the source result must be deleted. **/
			private long runKey;
			
			class QueryGenerator {
				/** Schema name. **/
				private  final String schemaName;

				private QueryGenerator(String schemaName) {
					this.schemaName = schemaName;
				}

				/**
				 * Get the query for the specified source result table.
				 * @param query type query.
				 * @return the query for the profile run key.
				 **/
				String getQuery(String query) {
					// runKey is appended before String.format, so the template's trailing "= "
					// receives the key. A long holds no '%', so formatting only substitutes the
					// schema. For example, runKey 42 with prefix "S." gives "DELETE FROM
					// S.IDP_SOURCE_GROUP_SMRY WHERE PROFILE_RUN_KEY = 42".
					return String.format(query + runKey, schemaName);
				}
			}

			PurgeWork(long runKey) {
				this.runKey = runKey;
			}
			
			public void execute(Connection connection) throws SQLException{
				final String DELETE_SOURCE_GROUP_DETAILS_DD = "DELETE FROM %1$sIDP_SOURCE_GROUP_DETAILS_DD WHERE PROFILE_RUN_KEY = ";
				final String DELETE_SOURCE_GROUP_DETAILS_PKFK = "DELETE FROM %1$sIDP_SOURCE_GROUP_DETAILS_PKFK WHERE PROFILE_RUN_KEY = ";
				final String DELETE_SOURCE_GROUP_SMRY = "DELETE FROM %1$sIDP_SOURCE_GROUP_SMRY WHERE PROFILE_RUN_KEY = ";
				
				String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
				QueryGenerator queryGenerator = new QueryGenerator(schemaName);

				Statement statementScoreGroupDetailsDD =  connection.createStatement();
				Statement statementScoreGroupDetailsPKFK =  connection.createStatement();
				Statement statementScoreGroupSummary =  connection.createStatement();
				try {
					// With auto-commit off, the three deletes commit together or are rolled back
					// together.
					connection.setAutoCommit(false);
					// Deletes run in this order: DD details, then PKFK details, then the summary.
					statementScoreGroupDetailsDD.execute(queryGenerator.getQuery(DELETE_SOURCE_GROUP_DETAILS_DD));
					statementScoreGroupDetailsPKFK.execute(queryGenerator.getQuery(DELETE_SOURCE_GROUP_DETAILS_PKFK));
					statementScoreGroupSummary.execute(queryGenerator.getQuery(DELETE_SOURCE_GROUP_SMRY));
					connection.commit();
				} catch (SQLException e) {
					// Rolls back any deletes already run before rethrowing, so no partial purge is
					// committed.
					connection.rollback();
					log.error(e.getMessage());
					throw new SQLException(e.getMessage());
				} catch (Exception e) {
					connection.rollback();
					log.error(e.getMessage());
					throw new SQLException(e.getMessage());
				} finally {
					try {
	                      if (statementScoreGroupDetailsDD != null)
	                              DbUtil.closeStatement(statementScoreGroupDetailsDD);
	                      if (statementScoreGroupDetailsPKFK != null)
	                              DbUtil.closeStatement(statementScoreGroupDetailsPKFK);
	                      if (statementScoreGroupSummary != null)
	                              DbUtil.closeStatement(statementScoreGroupSummary);
						connection.close();
					} catch (Exception exec) {
						log.error(exec.getLocalizedMessage());
						throw new SQLException(exec.getMessage());
					}
				}
			}
		}
		PurgeWork purgeWork =  new PurgeWork(runKey); 
		Session session = getSession();
		session.doWork(purgeWork);
	
		// Returns true on every normal exit. Failures arrive as exceptions, never as false.
		return true;
	}
	
}
