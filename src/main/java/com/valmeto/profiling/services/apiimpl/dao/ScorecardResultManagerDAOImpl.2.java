package com.valmeto.profiling.services.apiimpl.dao;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.relational.connectinfo.DB2NativeConnectInfo;
import com.valmeto.metadata.relational.connectinfo.OracleNativeConnectInfo;
import com.valmeto.metadata.relational.connectinfo.SQLServerNativeConnectInfo;
import com.valmeto.profiling.services.api.ScorePersistException;
import com.valmeto.profiling.services.apiimpl.DbUtil;
import com.valmeto.profiling.services.apiimpl.HibernateSessionFactoryBuilder;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.model.persist.result.ScoreGroupResult;
import com.valmeto.profiling.services.model.persist.result.ScoreSummaryResult;
import com.valmeto.profiling.services.model.persist.result.ScorecardSummaryResult;
import com.valmeto.profiling.services.model.persist.result.ValidValue;
import com.valmeto.profiling.services.util.DPProperties;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.jdbc.Work;

public class ScorecardResultManagerDAOImpl implements ScorecardResultManagerDAO {
	
	private final ProfilingLogger log = 
        ProfilingLogger.getLogger(ScorecardResultManagerDAOImpl.class);

	private SessionFactory sessionFactory;
	private TargetConnectInfo defaultTargetConnection;
	private HibernateSessionFactoryBuilder sessionFactoryBuilder;
	

	/**
	 * Runs the field lookup on the session's connection and keeps the open result set. The caller
	 * must read it before the session is closed.
	 */
	class FetchWork implements Work {
		private long profileVersionKey;
		private ResultSet resultSet;
		
		public FetchWork(long profileVersionKey) {
			this.profileVersionKey = profileVersionKey;
		}

		public void execute(Connection connection) throws SQLException {
			PreparedStatement preparedStatement 
				= connection.prepareStatement(addSchema("SELECT IFV.FIELD_KEY, TEMP1.DBD_NAME, FIELD_NAME FROM %1$sIDP_FIELD_VIEW IFV "
									+ "INNER JOIN (SELECT DISTINCT IRV.DBD_NAME, TEMP.FIELD_KEY "
									+ 		"FROM %1$sIDP_RECORD_VIEW IRV INNER JOIN (SELECT DISTINCT RECORD_KEY, FIELD_KEY "
									+ 						"FROM %1$sIDP_FIELD_DEFN WHERE PROFILE_VERSION_KEY = ?) TEMP "
									+ "ON (IRV.RECORD_KEY = TEMP.RECORD_KEY)) TEMP1 "
									+ "ON (IFV.FIELD_KEY = TEMP1.FIELD_KEY)"));			
										
			preparedStatement.setLong(1, profileVersionKey);
		
			boolean isExecuted = preparedStatement.execute();
			// execute returns true for a query. If it returned false, the result set would stay
			// null.
			if (isExecuted) {
				resultSet = preparedStatement.getResultSet();
			}
		}
				
		/**
		 * @return the resultSet of the select statement execution
		 */
		public ResultSet getResultSet() {
			return resultSet;
		}
	}	
	
	
	/**
	 * @return Map<String, Long> where String is qualified column name (dbdName + fieldName) and Long is the fieldKey value
	 */
	@Override
	public Map<String, Long> getQualifiedFieldNameMapFieldKey(long profileVersionKey) throws SQLException {
		
		Map<String, Long> qualifiedFieldNameFieldKeyMap = new HashMap<String, Long>();
		
		Session session = null;		
		FetchWork fetchWork = new FetchWork(profileVersionKey);
		
		try {
			session = sessionFactory.openSession();
			session.doWork(fetchWork);
	
			ResultSet resultSet = fetchWork.getResultSet();
			
			// The rows are read inside the try, before the finally closes the session that owns
			// the result set.
			while (resultSet.next()) {
				long fieldKey = resultSet.getLong("FIELD_KEY");
				String dbdName = resultSet.getString("DBD_NAME");
				String fieldName = resultSet.getString("FIELD_NAME");
				// The key joins the two names with no separator. A repeated key keeps the last
				// field key read, and a null name becomes the text "null".
				qualifiedFieldNameFieldKeyMap.put(dbdName + fieldName, fieldKey);			
			}
		} catch (HibernateException e) {
			log.error(e.getMessage());
			// Only the cause is carried into the SQLException, and the message is kept just in the
			// log.
			throw new SQLException(e.getCause());
		} catch (Exception e) {
			log.error(e.getMessage());
			throw new SQLException(e.getCause());
		} finally {
			DbUtil.closeSession(session);
		}			
		
		return qualifiedFieldNameFieldKeyMap;
	}	
	
	/**
	 * Writes the weighted-average, score and valid-value rows in one transaction. The connection
	 * it is given is closed on every path.
	 */
	private void save(Connection connection, ScorecardSummaryResult scorecardSummaryResult) throws ScorePersistException {
		
		PreparedStatement preparedStatementForScoreSummaryResult = null;
		PreparedStatement preparedStatementForValidValue = null;
		
		int jdbcBatchSize = getJDBCBatchSize();
		
		int numberOfInsertsInScore = 0;
		int numberOfInstersInValid = 0;
		int numberOfInstersInWeightedAverage = 0;
	
		String scorecardIdentifier = scorecardSummaryResult.getScorecardIdentifier().getScorecardId();
		long profileVersionKey = scorecardSummaryResult.getProfileVersionKey();
		long profileRunKey = scorecardSummaryResult.getProfileRunKey();
		
		// The count passed here equals the number of score rows written below. scoreId advances
		// once per score, so the two must stay in step.
		long scoreId = getKey(getNumberOfScores(scorecardSummaryResult), "SCORE_KEY");
		// There is one weighted-average row per group, and weightedAvgId advances once per group.
		long weightedAvgId = getKey(scorecardSummaryResult.getScoreGroupResultList().size(), "WA_KEY");
		
			try{
				
				// Auto-commit is off so that the rows for all three tables are committed together
				// or rolled back together.
				connection.setAutoCommit(false);
				
				// These inserts give no column list, so the order of the placeholders must match
				// the table's column order exactly.
				String scoreSummaryInsterSql = "INSERT INTO %1$sIDP_SCORE_SMRY_RES VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				preparedStatementForScoreSummaryResult = connection.prepareStatement(addSchema(scoreSummaryInsterSql));
				
				String validValueInsterSql = "INSERT INTO %1$sIDP_VALID_VALUES VALUES (?,?,?)";
				preparedStatementForValidValue = connection.prepareStatement(addSchema(validValueInsterSql));
				
				NumberFormat numberFormat = new DecimalFormat();
				numberFormat.setMaximumFractionDigits(2);
				
				numberFormat.setMaximumFractionDigits(2);
				
				//Insert into IDP_WEIGHTED_AVG table.
				PreparedStatement preparedStatementForWeightedAverage = null;
					String weightedAvgSql = "INSERT INTO %1$sIDP_WEIGHTED_AVG VALUES (?,?,?,?,?,?,?,?,?)";
					preparedStatementForWeightedAverage = connection.prepareStatement(addSchema(weightedAvgSql));
					
					List<ScoreGroupResult> scoreGroupResultList = scorecardSummaryResult.getScoreGroupResultList();
					
					for (ScoreGroupResult scoreGroupResult : scoreGroupResultList) {
						
						String type = "Group";
						String typeName = scoreGroupResult.getGroupName();
						double weightedAverage = scoreGroupResult.getWeightedAverage();
						
						preparedStatementForWeightedAverage.setLong(1, weightedAvgId);
						preparedStatementForWeightedAverage.setString(2, scorecardIdentifier);
						preparedStatementForWeightedAverage.setLong(3, profileVersionKey);
						preparedStatementForWeightedAverage.setLong(4, profileRunKey);
						preparedStatementForWeightedAverage.setString(5, typeName);
						preparedStatementForWeightedAverage.setDouble(6, weightedAverage);
						preparedStatementForWeightedAverage.setString(7, type);
						preparedStatementForWeightedAverage.setLong(8, 0);
						preparedStatementForWeightedAverage.setString(9, scoreGroupResult.getMetricGroupIdentifier());
						
						preparedStatementForWeightedAverage.addBatch();
						
						numberOfInstersInWeightedAverage++;
						
						// JDBCBatchSize must be positive, because a zero size makes this modulo
						// throw ArithmeticException.
						if (numberOfInstersInWeightedAverage % jdbcBatchSize == 0) {
							preparedStatementForWeightedAverage.executeBatch();
						}	
								
						List<ScoreSummaryResult> scoreSummaryResultList = scoreGroupResult.getScoreSummaryResultList();
						for (ScoreSummaryResult scoreSummaryResult : scoreSummaryResultList) {
							
							String scoreValue = numberFormat.format(scoreSummaryResult.getScoreValue());
							// DecimalFormat rounds to at most two fraction digits and groups
							// thousands, so the commas are stripped before parsing. For example,
							// 1234.567 formats as "1,234.57" and is stored as 1234.57.
							String scorePercentage = numberFormat.format(scoreSummaryResult.getValidPercentage()).replace(",", "");
							
							preparedStatementForScoreSummaryResult.setLong(1, scoreId);
							preparedStatementForScoreSummaryResult.setLong(2, profileVersionKey);
							preparedStatementForScoreSummaryResult.setLong(3, profileRunKey);
							preparedStatementForScoreSummaryResult.setLong(4, scoreSummaryResult.getFieldKey());
							preparedStatementForScoreSummaryResult.setString(5, scoreSummaryResult.getScoreName());
							preparedStatementForScoreSummaryResult.setDouble(6, Double.parseDouble(scoreValue));
							preparedStatementForScoreSummaryResult.setLong(7, scoreSummaryResult.getTotalRows());
							preparedStatementForScoreSummaryResult.setLong(8, scoreSummaryResult.getInvalidRows());
							preparedStatementForScoreSummaryResult.setDouble(9, Double.parseDouble(scorePercentage));
							preparedStatementForScoreSummaryResult.setString(10, scorecardIdentifier);
							preparedStatementForScoreSummaryResult.setString(11, scorecardSummaryResult.getScorecardName());
							preparedStatementForScoreSummaryResult.setTimestamp(12, new Timestamp(scoreSummaryResult.getTimeCreated().getTime()));
							preparedStatementForScoreSummaryResult.setLong(13, weightedAvgId);
							preparedStatementForScoreSummaryResult.setLong(14, scoreSummaryResult.getWeight());
							preparedStatementForScoreSummaryResult.setString(15, scoreSummaryResult.getMetricIdentifier());
							
							preparedStatementForScoreSummaryResult.addBatch();
										
							numberOfInsertsInScore++;
							
							if (numberOfInsertsInScore % jdbcBatchSize == 0) {
								preparedStatementForScoreSummaryResult.executeBatch();
							}	
							List<ValidValue> validValueList = scoreSummaryResult.getValidValueList();
							
							//increment the valid value key one at a time for each score.
							long validValueIndex = 1;
							
							for (ValidValue validValue : validValueList) {
								preparedStatementForValidValue.setLong(1, scoreId);
								preparedStatementForValidValue.setLong(2, validValueIndex++);
								
								preparedStatementForValidValue.setString(3, validValue.getValidValue());
								
								preparedStatementForValidValue.addBatch();
								
								numberOfInstersInValid++;
								
								if (numberOfInstersInValid % jdbcBatchSize == 0) {
									// The score batch is sent before the valid-value batch because
									// valid-value rows refer to a score by scoreId. This keeps
									// each parent row ahead of its children.
									preparedStatementForScoreSummaryResult.executeBatch();
									preparedStatementForValidValue.executeBatch();
								}	
							}
							scoreId++;
						}
						weightedAvgId++;
					}
					
					// These flush the rows left over when a count is not a multiple of the batch
					// size. Scores are flushed before their valid values.
					preparedStatementForScoreSummaryResult.executeBatch();
			
					preparedStatementForValidValue.executeBatch();
					
					preparedStatementForWeightedAverage.executeBatch();
						
				connection.commit();
			}
			catch (BatchUpdateException be) {
				try {	
					connection.rollback();
					throw new ScorePersistException(IdpMsg.UNABLE_TO_PERSIST_THE_SCORE_METRICS, new Object[]{be.getMessage()});
				} catch (SQLException sqle) {
					log.error(sqle.getMessage());
					throw new ScorePersistException(IdpMsg.UNABLE_TO_PERSIST_THE_SCORE_METRICS, new Object[]{sqle.getCause()});
				}
			} catch (SQLException e) {
				try {	
					connection.rollback();
					throw new ScorePersistException(IdpMsg.UNABLE_TO_PERSIST_THE_SCORE_METRICS, new Object[]{e.getMessage()});
				} catch (SQLException sqle) {
					log.error(sqle.getMessage());
					throw new ScorePersistException(IdpMsg.UNABLE_TO_PERSIST_THE_SCORE_METRICS, new Object[]{sqle.getCause()});
				}
			} catch (Exception e) {
				try {	
					connection.rollback();
					throw new ScorePersistException(IdpMsg.UNABLE_TO_PERSIST_THE_SCORE_METRICS, new Object[]{e.getMessage()});
				} catch (SQLException sqle) {
					log.error(sqle.getMessage());
					throw new ScorePersistException(IdpMsg.UNABLE_TO_PERSIST_THE_SCORE_METRICS, new Object[]{sqle.getCause()});
				}
			} finally {
				//close all used resources.	
				try {
					if (preparedStatementForScoreSummaryResult != null) {
						DbUtil.closeStatement(preparedStatementForScoreSummaryResult);
						DbUtil.closeStatement(preparedStatementForValidValue);
					}
					if (preparedStatementForValidValue != null) {
						DbUtil.closeStatement(preparedStatementForScoreSummaryResult);
						DbUtil.closeStatement(preparedStatementForValidValue);
					}
				}
				catch (Exception e) {
					log.error(e.getLocalizedMessage());
					throw new ScorePersistException(IdpMsg.UNABLE_TO_PERSIST_THE_SCORE_METRICS, new Object[]{e.getMessage()});
				}
				try {
					if (connection != null) {
						connection.close();
					}
				} catch (SQLException se) {
					log.error(se.getLocalizedMessage());
					throw new ScorePersistException(IdpMsg.UNABLE_TO_PERSIST_THE_SCORE_METRICS, new Object[]{se.getCause()});
				}
			}
	}
	
	/**
	 * Gets all the scores associated with this scorecard.
	 * 
	 * @param scorecardSummaryResult
	 *        Holds a collection of all score metric 
	 *        and group objects 
	 * @return total number of score metric objects.
	 */
	private int getNumberOfScores(ScorecardSummaryResult scorecardSummaryResult) {
		
		int numberOfScores = 0;
		// An empty group list gives 0.
		for(ScoreGroupResult scoreGroupResult : scorecardSummaryResult.getScoreGroupResultList()) {
			numberOfScores += scoreGroupResult.getScoreSummaryResultList().size();
		}
		
		return numberOfScores;
	}
	
	/**
	 * Saves the scorecard results using plain JDBC calls.
	 * 
	 * @param scorecardSummaryResult
	 * @throws ScorePersistException 
	 */
	private void saveUsingJDBC(ScorecardSummaryResult scorecardSummaryResult) throws ScorePersistException {
		
		Session session = sessionFactory.openSession();
		
		try {
			// Work.execute may throw only SQLException, so ScorePersistException is wrapped here
			// to pass through doWork.
			final class ResultPersister implements Work {
				
				private final ScorecardSummaryResult scorecardSummaryResult;				
				
				public ResultPersister(ScorecardSummaryResult scorecardSummaryResult) {
					this.scorecardSummaryResult = scorecardSummaryResult;
				}

				public void execute(Connection connection) throws SQLException {
					try {
						save(connection, scorecardSummaryResult);
					} catch (ScorePersistException e) {
						log.error(e.getLocalizedMessage());
						throw new SQLException(e.getCause());
					}
				}				
			}
			
			session.doWork(new ResultPersister(scorecardSummaryResult));				
		} finally {
			DbUtil.closeSession(session);
		}		
	}
	
	/**
	 * Computes the size of batch for JDBC based insertion of the score metric results.
	 * 
	 * @return the batch size.
	 */
	private int getJDBCBatchSize() {

		// The default is 50. Surrounding spaces are ignored, and a non-numeric value throws
		// NumberFormatException.
		final int JDBC_BATCH_SIZE = Integer.parseInt(DPProperties.getInstance().getProperty("JDBCBatchSize", "50").trim());
		
		return JDBC_BATCH_SIZE;
	}
	

	/**
	 * Computes the size of batch for JDBC based insertion of the valid values.
	 * 
	 * @return the chunk size.
	 */
	private int getScorecardValidValueChunkSize() {

		// The default is 1000, and a non-numeric value throws NumberFormatException.
		final int SCORECARD_VALID_VALUE_CHUNK_SIZE = Integer.parseInt(DPProperties.getInstance().getProperty("ScorecardValidValueChunkSize", "1000").trim());
		
		return SCORECARD_VALID_VALUE_CHUNK_SIZE;
	}
	
	/**
	 * Reads the current value of the named key under a lock and advances it by the increment.
	 * 
	 * @param session
	 * @param keyName
	 * @param increment
	 * @return the read key value plus one
	 */
	private Object getKeyWithRowLevelLock(Session session, String keyName, int increment) throws ScorePersistException {
		
		StringBuilder selectQueryStringBuilder = new StringBuilder("SELECT KEY_VALUE FROM %1$sIDP_SEQ_KEYS");
		StringBuilder updateQueryStringBuilder = new StringBuilder("UPDATE %1$sIDP_SEQ_KEYS SET KEY_VALUE = KEY_VALUE + ? WHERE KEY_NAME = ?");
		
		// add hint to take the lock before select on this column.	 
		if (isOracle() || isDB2()) {
			selectQueryStringBuilder.append(" WHERE KEY_NAME =? FOR UPDATE");
		}
		else if (isSqlServer()) {
			selectQueryStringBuilder.append(" WITH (TABLOCKX) WHERE KEY_NAME =?");
		}
		
		Object key = null;

		Transaction tx = null;
		try {
			tx = session.beginTransaction();
			SQLQuery query = session.createSQLQuery(addSchema(selectQueryStringBuilder.toString()));
			query.setParameter(0, keyName);
			key = query.uniqueResult();
			
			query = session.createSQLQuery(addSchema(updateQueryStringBuilder.toString()));
			query.setParameter(0, increment);
			query.setParameter(1, keyName);
			query.executeUpdate();
			
			tx.commit();
		} catch (Throwable e) {
			log.error(e.getMessage());
			tx.rollback();
			throw new ScorePersistException(IdpMsg.UNABLE_TO_PERSIST_THE_SCORE_METRICS, new Object[]{e.getCause()});
		}

		key = incrementKey(key);
		
		return key;
	}	


	private boolean isOracle() {
		ConnectInfo connectInfo = defaultTargetConnection.getConnectInfo();
		return (connectInfo instanceof OracleNativeConnectInfo);
	}

	private boolean isDB2() {
		ConnectInfo connectInfo = defaultTargetConnection.getConnectInfo();
		return (connectInfo instanceof DB2NativeConnectInfo);
	}
	
	private boolean isSqlServer() {
		ConnectInfo connectInfo = defaultTargetConnection.getConnectInfo();
		return (connectInfo instanceof SQLServerNativeConnectInfo);
	}
	
	private String addSchema(String sql)
	{
		String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
		// Every %1$s receives the same prefix, placed directly before the table name with nothing
		// in between. Any other '%' in the SQL would be read as a format directive.
		return String.format(sql, schemaName);
	}
	
	/**
	 * Returns the key plus one for BigDecimal and BigInteger keys;
	 * any other key is returned unchanged.
	 */
	private Object incrementKey(Object oldKey) {
		Object incrementedKey;
		
		// The Java type of the selected value depends on the column type and the driver. Any other
		// type comes back unchanged, so it is not advanced.
		if (oldKey instanceof BigDecimal) {
			incrementedKey = ((BigDecimal) oldKey).add(BigDecimal.ONE);
		}
		else if (oldKey instanceof BigInteger) {
			incrementedKey = ( ((BigInteger) oldKey).add(BigInteger.ONE) );
		}
		else {
			log.error("Failed to increment key");
			incrementedKey = oldKey;
		}
		
		return incrementedKey;
	}

	@Override
	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;		
	}

	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}
	
	
	@Override
	synchronized public void setTargetConnection(final TargetConnectInfo targetConnection) throws SQLException {

		if (getSessionFactory() == null) {
			defaultTargetConnection = targetConnection;

			SessionFactory sessionFactory = sessionFactoryBuilder
					.getWarehouseSessionFactory(targetConnection);
			
			setSessionFactory(sessionFactory);
		}
	}	
}
