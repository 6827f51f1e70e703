package com.valmeto.profiling.services.apiimpl.dao;

import com.valmeto.profiling.services.apiimpl.DbUtil;
import com.valmeto.profiling.services.model.ProfileIdentifier;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.ResultsSummaryDetailFilter;
import com.valmeto.profiling.services.model.persist.result.verbose.FieldVerboseSummaryData;
import com.valmeto.profiling.services.util.ProfileUtil;
import com.valmeto.profiling.services.util.ProfilingLogger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.hibernate.Session;

public class ProfileResultManagerDAOImpl extends ProfileBaseDAOImpl implements
		ProfileResultManagerDAO, ProfileBaseDAO {
	
	private final ProfilingLogger log = ProfilingLogger.getLogger(ProfileResultManagerDAOImpl.class);
	
	private ProfileVerboseSummaryDAO verboseSummaryDAO;

	/**
	 * Returns the task identifiers of every profile version whose PARENT_ID equals the given
	 * profile's ID. Duplicates are removed by the query, and the list is empty when nothing
	 * matches.
	 */
	public List<ProfileTaskIdentifier> getProfileTaskIdentifierList(final ProfileIdentifier profileIdentifier) {
		// Fills the schema prefix into a query
		class QueryGenerator {
			private final String schemaName;

			private QueryGenerator(String schemaName) {
				this.schemaName = schemaName;
			}

			/**
			 * Replaces %1$s with the schema prefix, which sits directly before the table name with
			 * nothing in between.
			 */
			String getQuery(String query) {
				return String.format(query, schemaName);
			}
		}

		class FetchWork implements org.hibernate.jdbc.Work {
			List<ProfileTaskIdentifier> profileTaskIdentifierStringList;

			@Override
			public void execute(Connection connection) throws SQLException {

			    String parentId = profileIdentifier.getProfileID();

			    final String DISTINCT_PROFILE_TASKID_FOR_PROFILEID =
                        "SELECT DISTINCT PROFILE_ID FROM %1$sIDP_PROFILE_VERSION WHERE PARENT_ID = ?";

			    String schemaName =
					    DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
			    QueryGenerator queryGenerator =
					    new QueryGenerator(schemaName);

				PreparedStatement statementTaskIds = connection.prepareStatement(
						queryGenerator.getQuery(DISTINCT_PROFILE_TASKID_FOR_PROFILEID));

				// Any failure here, including runtime exceptions, leaves execute as a SQLException
				// that carries only the original message.
				try {
					statementTaskIds.setString(1, parentId);
					statementTaskIds.execute();
					ResultSet resultSet = statementTaskIds.getResultSet();
                    // The list is created only once the query has run, so it stays null if execute
                    // fails before this point.
                    profileTaskIdentifierStringList = new ArrayList<ProfileTaskIdentifier>();

                    while (resultSet.next()) {
                        String info = resultSet.getString("PROFILE_ID");
                        ProfileTaskIdentifier profileTaskIdentifier = null;
                        // Rows with a null PROFILE_ID are skipped, so the list can be shorter than
                        // the row count.
                        if (info != null) {
                            profileTaskIdentifier = ProfileUtil.getProfileTaskIdentifier(info);
                            profileTaskIdentifierStringList.add(profileTaskIdentifier);
                        }
                    }

				} catch (SQLException e) {
					log.error(e.getMessage());
					throw new SQLException(e.getMessage());
				} catch (Exception e) {
					log.error(e.getMessage());
					throw new SQLException(e.getMessage());
				}finally{
					// Closes both the statement and the connection passed in by doWork, whether
					// the query succeeded or failed. A failure while closing is also rethrown as
					// SQLException.
					try {
						if (statementTaskIds != null) {
							DbUtil.closeStatement(statementTaskIds);
						}
						connection.close();

					} catch (Exception exp) {
						log.error(exp.getLocalizedMessage());
						throw new SQLException(exp.getMessage());
					}

				}

			}
			public List<ProfileTaskIdentifier> getProfileTaskIdentifierStringList() {
					return this.profileTaskIdentifierStringList;
			}
		}

		FetchWork fetchWork = new FetchWork();
		Session session = getSession();
		// doWork runs execute before returning, so the list is filled by the time it is read
		// below.
		session.doWork(fetchWork);
		return fetchWork.getProfileTaskIdentifierStringList();
	}

	/**
	 * This method deletes the source result groups of a profile.
	 * @param profileID - profile identifier for which the result groups are to be deleted
	 */
	public void deleteSourceResultGroup(final String profileID){
		// Deletes all IDP_SOURCE_GROUP rows whose PARENT_ID equals profileID. Matching no rows is
		// not an error.
		class PurgeWork implements org.hibernate.jdbc.Work {

			// Fills the schema prefix into a query
			class QueryGenerator {
				private final String schemaName;

				private QueryGenerator(String schemaName) {
					this.schemaName = schemaName;
				}

				String getQuery(String query) {
					return String.format(query, schemaName);
				}
			}

			@Override
            public void execute(Connection connection) throws SQLException {

			    final String DELETE_IDP_SOURCE_GROUP =
                        "DELETE FROM %1$sIDP_SOURCE_GROUP WHERE PARENT_ID = ?";

                String schemaName =
                        DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
                QueryGenerator queryGenerator =
                        new QueryGenerator(schemaName);

				PreparedStatement statementDeleteSourceGroup = connection.prepareStatement(
						queryGenerator.getQuery(DELETE_IDP_SOURCE_GROUP));

				try {
					// Auto-commit is turned off so the delete is committed explicitly below, or
					// rolled back in the catch blocks before the error is rethrown.
					connection.setAutoCommit(false);
					statementDeleteSourceGroup.setString(1, profileID);
					statementDeleteSourceGroup.execute();

					connection.commit();

				} catch (SQLException e) {
					connection.rollback();
					log.error(e.getMessage());
					throw new SQLException(e.getMessage());
				} catch (Exception e) {
					connection.rollback();
					log.error(e.getMessage());
					throw new SQLException(e.getMessage());
				}finally{
					try {
						if (statementDeleteSourceGroup != null) {
							DbUtil.closeStatement(statementDeleteSourceGroup);
						}
						connection.close();

					} catch (Exception exp) {
						log.error(exp.getLocalizedMessage());
						throw new SQLException(exp.getMessage());
					}

				}

			}
		}

		PurgeWork purgeWork = new PurgeWork();
		Session session = getSession();
		session.doWork(purgeWork);
	}
	
	@Override
	public Long getValueFrequencyAggregatedStatistics(ResultsSummaryDetailFilter summaryDetailFilter,
			String aggregateExpression, String aggregatePredicate) {
		return verboseSummaryDAO.getValueFrequencyAggregatedStatistics(summaryDetailFilter, aggregateExpression, aggregatePredicate);
	}
	@Override
	public List<FieldVerboseSummaryData> getValueFrequencyResultsDetail(ResultsSummaryDetailFilter summaryDetailFilter,
			String frequencyFilter, int pageSize) {
		return verboseSummaryDAO.getValueFrequencyResultsDetail(summaryDetailFilter, frequencyFilter, pageSize);
	}

}
