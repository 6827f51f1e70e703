package com.valmeto.profiling.services.apiimpl.dao;

import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.profile.InterSourceStructuralInferenceTuning;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.relational.connectinfo.DB2NativeConnectInfo;
import com.valmeto.metadata.relational.connectinfo.OracleNativeConnectInfo;
import com.valmeto.metadata.relational.connectinfo.SybaseNativeConnectInfo;
import com.valmeto.profiling.common.VerboseInternalFilter;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.services.apiimpl.DbUtil;
import com.valmeto.profiling.services.model.ResultsSummaryDetailFilter;
import com.valmeto.profiling.services.model.StagedResultsDrilldownFilter;
import com.valmeto.profiling.services.model.persist.result.verbose.FieldVerboseSummaryData;
import com.valmeto.profiling.services.model.persist.result.verbose.VerboseDetailData;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;
import org.hibernate.type.BigDecimalType;
import org.hibernate.type.NullableType;
import org.hibernate.type.Type;

public class ProfileResultManagerDAOImpl extends ProfileBaseDAOImpl
		implements
			ProfileResultManagerDAO,
			ProfileBaseDAO {
	private final ProfilingLogger log = ProfilingLogger
			.getLogger(ProfileResultManagerDAOImpl.class);
	private ProfileVerboseSummaryDAO verboseSummaryDAO;
	private ProfileVerboseDetailDAO verboseDetailDAO;

	/**
	 * Copies the rows of the source profile version or run under new keys, grouped by the key
	 * tuples found in the source. An empty keyCols copies nothing.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private void copyTableLimit(Session session, Object profileVersionKey,
			Object profileRunKey, Object sourceVersionKey,
			Object sourceProfileKey, Map<Object, Object> functionKeysMap,
			Map<Object, Object> recordKeysMap, Map<Object, Object> fieldKeysMaps,
			PersistentClass table, String tableName,
			boolean hasProfileVersionKey, boolean hasProfileRunKey,
			List<String> keyCols, NullableType keyType) {
		// Reads use this schema prefix in front of the table name.
		String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
		// Each key tuple drives one insert-select that copies every row matching it. For this
		// table the tuples are made distinct, otherwise a repeated tuple would copy the same rows
		// once per repeat.
		boolean distinct = tableName.equals( "IDP_FIELD_VERBOSE_SMRY_DATA");		
		StringBuilder sb = null;
		for (String keyCol : keyCols) {
			if (sb == null) {
				sb = new StringBuilder("select ");
				if ( distinct ) {
					sb.append( "distinct ");
				}
				sb.append(keyCol);
			} else {
				sb.append(", ");
				sb.append(keyCol);
			}
		}
		if (sb != null) {
			//read the table to get existing keys to be used for insert
			sb.append(" from ");
			sb.append(schemaName);
			sb.append(tableName);
			sb.append(" t where ");
			if (hasProfileRunKey) {
				sb.append("t.PROFILE_RUN_KEY = :sourceProfileKey ");
			}
			if (hasProfileVersionKey) {
				if (hasProfileRunKey) {
					// "and" is needed only when the run-key condition precedes the version-key
					// condition.
					sb.append(" and ");					
				}
				sb.append("t.PROFILE_VERSION_KEY = :sourceVersionKey");
			}
			if ( keyCols.contains("FUNCTION_KEY")) {
				sb.append(" and t.FUNCTION_KEY in (");
				boolean first = true;
				for ( Object fKey : functionKeysMap.keySet()) {
					if ( first ) {
						sb.append(fKey);
						first = false;
					}
					else {
						sb.append(", ");
						sb.append(fKey);
					}
				}
				sb.append(")");
			}
			if ( keyCols.contains("FIELD_KEY")) {
				sb.append(" and t.FIELD_KEY in (");
				boolean first = true;
				for ( Object fKey : fieldKeysMaps.keySet()) {
					if ( first ) {
						sb.append(fKey);
						first = false;
					}
					else {
						sb.append(", ");
						sb.append(fKey);
					}
				}
				sb.append(")");
			}
			log.debug(sb.toString());
			SQLQuery query = session.createSQLQuery(sb.toString() );
			if (hasProfileVersionKey) {
				query.setParameter("sourceVersionKey", sourceVersionKey);
			}
			if (hasProfileRunKey) {
				query.setParameter("sourceProfileKey", sourceProfileKey);
			}
			List keyList = query.list();
			//now build the insert statement
			sb = new StringBuilder("insert into ");
			sb.append(table.getTable().getQuotedName());		
			Iterator colIterator = table.getTable().getColumnIterator();
			boolean first = true;
			sb.append( " ( ");
			while (colIterator.hasNext()) {
				Column col = (Column) colIterator.next();
				// HASH_FIELD_VALUE is skipped here and in the select list below. Both lists must
				// skip the same columns in the same order, or values shift columns.
				if (col.getQuotedName().equals("HASH_FIELD_VALUE")) {
					continue;
				}
				if (! first) {
					sb.append(", ");
				} else {
					first = false;
				}
				sb.append("\"");
				sb.append( col.getQuotedName());
				sb.append("\"");
			}
			sb.append( " )");			
			sb.append(" select ");
			//now replace dynamic keys
			first = true;
			colIterator = table.getTable().getColumnIterator();
			while (colIterator.hasNext()) {
				Column col = (Column) colIterator.next();
				if (col.getQuotedName().equals("HASH_FIELD_VALUE")) {
					continue;
				}
				if (! first) {
					sb.append(", ");
				} else {
					first = false;
				}
				String colName = col.getQuotedName();
				// Key columns receive the new keys as parameters. Every other column is copied
				// from the source row.
				if (colName.equals("PROFILE_VERSION_KEY")) {
					sb.append(":profileVersionKey");
				} else if (colName.equals("PROFILE_RUN_KEY")) {
					sb.append(":profileRunKey");					
				} else if (colName.equals("FUNCTION_KEY")) {
					sb.append(":functionKey");
				} else if (colName.equals("RECORD_KEY")) {
					sb.append(":recordKey");
				} else if (colName.equals("FIELD_KEY")) {
					sb.append(":fieldKey");
				} else if (! col.getQuotedName().equals("HASH_FIELD_VALUE")) {
					sb.append("\"");
					sb.append(col.getQuotedName());
					sb.append("\"");					
				}
			}
			sb.append(" from ");
			sb.append(schemaName);
			sb.append(tableName);
			sb.append(" t where ");
			if (hasProfileRunKey) {
				sb.append("t.PROFILE_RUN_KEY = :sourceProfileKey ");
			}
			if (hasProfileVersionKey) {
				if (hasProfileRunKey) {
					sb.append(" and ");					
				}
				sb.append("t.PROFILE_VERSION_KEY = :sourceVersionKey");
			}
			// The source tuple is matched through parameters named after the key columns
			// themselves (:FUNCTION_KEY). The lowercase names (:functionKey) carry the mapped new
			// key.
			for (String keyCol : keyCols) {
				sb.append(" and t.");
				sb.append(keyCol);
				sb.append(" = :");
				sb.append(keyCol);
			}
			log.debug( sb.toString());
			query = session.createSQLQuery( sb.toString());
			// When only one key column is selected, each result is a scalar rather than Object[].
			// It is wrapped so that indexing works the same either way.
			for (Object key : keyList) {
				Object[] keys ;
				if (key instanceof Object[]) {
					keys = ((Object[]) key);
				} else {
					keys = new Object[1];
					keys[0] = key;
				}
				int index = 0;
				// keys[index] follows keyCols order, which is the order of the read select.
				for (String keyCol : keyCols) {
					if (keyCol.equals("FUNCTION_KEY")) {
						Object value =functionKeysMap.get(keys[index]);
						query.setParameter("functionKey", value);
						query.setParameter("FUNCTION_KEY", keys[index]);
					} 
					if (keyCol.equals("RECORD_KEY")) {
						Object value = recordKeysMap.get(keys[index]);
						// The record key is bound with keyType so that its SQL type does not
						// depend on the Java value, including null.
						query.setParameter("recordKey", value, keyType);
						query.setParameter("RECORD_KEY", keys[index], keyType);
					}
					if ( keyCol.equals("FIELD_KEY")) {
						Object value = fieldKeysMaps.get(keys[index]);
						query.setParameter("fieldKey", value);
						query.setParameter("FIELD_KEY", keys[index]);
					}
					index++;
				}
				// Both the target and the source keys are rebound on every iteration because the
				// statement is reused.
				if (hasProfileVersionKey) {
					query.setParameter("profileVersionKey", profileVersionKey);
					query.setParameter("sourceVersionKey", sourceVersionKey);
				}
				if (hasProfileRunKey) {
					query.setParameter("profileRunKey", profileRunKey);
					query.setParameter("sourceProfileKey", sourceProfileKey);
				}
				// One insert-select is run per source key tuple, reusing the same statement with
				// rebound parameters.
				query.executeUpdate();
			}
		}
	}
	
	/**
	 * Returns each FIELD_NAME once for the given DBD_NAME, since GROUP BY removes duplicates. Any
	 * failure is rethrown unchecked, carrying only the message.
	 */
	private List<String> getFieldNames(String recordId, Session session ) {
		List<String> fieldNames = new ArrayList<String>();
		try {
			String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
			String sqlQuery = String.format("SELECT FIELD_NAME FROM %1$sIDP_FIELD_VIEW WHERE DBD_NAME=? GROUP BY FIELD_NAME",schemaName);
			PreparedStatement preparedStatement = session.connection().prepareStatement(sqlQuery);
			preparedStatement.setString(1, recordId);
			
			ResultSet resultSet = preparedStatement.executeQuery();
			while(resultSet.next()) {
				fieldNames.add(resultSet.getString("FIELD_NAME"));
			}
		}catch (Exception e) {
			log.error(e);
			throw new RuntimeException(e.getMessage());
		}
		return fieldNames;
	}
	/**
	 * Copies the source rows one at a time. It reads every non-hash column, then inserts each row
	 * with all values bound as parameters and the keys replaced by their mapped values.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private void copyTableVerbose(Session session, Object profileVersionKey,
			Object profileRunKey, Object sourceVersionKey,
			Object sourceProfileKey, Map<Object, Object> functionKeysMap,
			Map<Object, Object> recordKeysMap, Map<Object, Object> fieldKeysMaps,
			PersistentClass table, String tableName,
			boolean hasProfileVersionKey, boolean hasProfileRunKey,
			List<String> keyCols, NullableType keyType) {
		String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);		
		StringBuilder sb = null;
		Iterator colIterator = table.getTable().getColumnIterator();
		boolean first = true;
		// Identical source rows are collapsed so that each is inserted once.
		boolean distinct = tableName.equals("IDP_FIELD_VERBOSE_SMRY_DATA");
		while (colIterator.hasNext()) {
			Column col = (Column) colIterator.next();
			if (col.getQuotedName().equals("HASH_FIELD_VALUE")) {
				continue;
			}
			// If the table has no column other than HASH_FIELD_VALUE, sb stays null and nothing is
			// copied.
			if ( sb == null) {
				sb = new StringBuilder("select ");
				if (distinct) {
					sb.append("distinct ");
				}	
				sb.append(col.getQuotedName());			
			} else {
				sb.append(", ");
				sb.append(col.getQuotedName());
			}
		}
		if (sb != null) {
			//read the table to get existing rows to be used for insert
			sb.append(" from ");
			sb.append(schemaName);
			sb.append(tableName);
			sb.append( " t where ");
			if (hasProfileRunKey) {
				sb.append("t.PROFILE_RUN_KEY = :sourceProfileKey ");
			}
			if (hasProfileVersionKey) {
				if (hasProfileRunKey) {
					sb.append(" and ");					
				}
				sb.append("t.PROFILE_VERSION_KEY = :sourceVersionKey");
			}					
			log.debug(sb.toString());
			SQLQuery query = session.createSQLQuery( sb.toString());
			if (hasProfileVersionKey) {
				query.setParameter("sourceVersionKey", sourceVersionKey);				
			}
			if (hasProfileRunKey) {
				query.setParameter("sourceProfileKey", sourceProfileKey);
			}
			List keyList = query.list();
			//now build the insert statement
			sb = new StringBuilder("insert into ");
			sb.append(table.getTable().getQuotedName());		
			colIterator = table.getTable().getColumnIterator();
			first = true;
			sb.append( " ( ");
			while (colIterator.hasNext()) {
				Column col = (Column) colIterator.next();
				if (col.getQuotedName().equals("HASH_FIELD_VALUE")) {
					continue;
				}
				if (! first) {
					sb.append(", ");
				} else {
					first = false;
				}
				sb.append("\"");
				sb.append( col.getQuotedName());
				sb.append("\"");
			}
			sb.append( " )");			
			sb.append(" select ");
			//one named parameter per column
			first = true; 
			colIterator = table.getTable().getColumnIterator();
			while (colIterator.hasNext()) {
				Column col = (Column) colIterator.next();
				if (col.getQuotedName().equals("HASH_FIELD_VALUE")) {
					continue;
				}
				if (! first) {
					sb.append(", ");
				} else {
					first = false;
				}
				// Each parameter is named after its column, so values are bound by column name.
				sb.append( ":");
				sb.append(col.getQuotedName());
			}	
			// Oracle and DB2 need a FROM clause on a select without a table. The other databases
			// take a bare select.
			if ( isOracle() ) {
				sb.append(" from dual");
			} 
			if ( isDB2() ) {
				sb.append(" from sysibm.sysdummy1");
			}
			log.debug( sb.toString());
			query = session.createSQLQuery( sb.toString());
			for (Object key : keyList) {
				Object[] keys ;
				if (key instanceof Object[]) {
					keys = ((Object[]) key);
				} else {
					keys = new Object[1];
					keys[0] = key;
				}
				// The index counts only the non-hash columns, in table order, so it matches the
				// column positions of the read select. Key columns still advance it even though
				// their source value is replaced.
				colIterator = table.getTable().getColumnIterator();
				boolean executeUpdate = true;
				int index = 0;
				while (colIterator.hasNext()) {
					Column col = (Column) colIterator.next();
					String colName = col.getQuotedName();
					if (col.getQuotedName().equals("HASH_FIELD_VALUE")) {
						continue;
					} else if (colName.equals("PROFILE_VERSION_KEY")) {
						query.setParameter("PROFILE_VERSION_KEY", profileVersionKey);
					} else if (colName.equals("PROFILE_RUN_KEY")) {
						query.setParameter("PROFILE_RUN_KEY", profileRunKey);					
					} else if (colName.equals("FUNCTION_KEY")) {
						Object value =functionKeysMap.get(keys[index]);
						// A row whose non-null source function key has no mapped new key is
						// skipped. A null source key is inserted as null.
						if (value == null && keys[index] != null) {
							executeUpdate = false;
						}
						query.setParameter("FUNCTION_KEY", value);
					} else if (colName.equals("RECORD_KEY")) {
						// Record keys are not checked, so an unmapped record key is inserted as
						// null.
						Object value = recordKeysMap.get(keys[index]);
						query.setParameter("RECORD_KEY", value, keyType);					
					} else if (colName.equals("FIELD_KEY")) {
						Object value = fieldKeysMaps.get(keys[index]);
						query.setParameter("FIELD_KEY", value);
						if ( value == null && keys[index] != null) {
							executeUpdate = false;
						}
					} else if (keys[index] == null) {
						//we need to pass the typing information
						query.setParameter( col.getQuotedName(), null, getType( table, col.getQuotedName()));						
					} else {
						query.setParameter( col.getQuotedName(), keys[index]);
					}
					index++;
				}	
				if ( executeUpdate ) {
					query.executeUpdate();
				}
			}
		}
	}

	/**
	 * Returns the type of the property whose first column has this name. Only the first column of
	 * each property is compared, and BigDecimalType is the fallback.
	 */
	@SuppressWarnings("rawtypes")
	private Type getType(PersistentClass table, String colName) {
		Iterator it = table.getPropertyIterator();
		while (it.hasNext()) {
			Property p = (Property) it.next();
			if (p.getColumnIterator().hasNext()) {
				Column col = (Column) p.getColumnIterator().next();
				if (col.getQuotedName().equals(colName)) {
					return p.getType();
				}
			}
		}
		return new BigDecimalType();
	}
	 
	/**
	 * sql must contain %1$s where the schema prefix goes. Any other percent sign must be written
	 * as %%.
	 */
	private String addSchema(String sql) {
		String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
		return String.format(sql, schemaName);		
	}
	private boolean isOracle() {
		ConnectInfo connectInfo = defaultTargetConnection.getConnectInfo();
		return connectInfo instanceof OracleNativeConnectInfo;
	}
	private boolean isDB2() {
		ConnectInfo connectInfo = defaultTargetConnection.getConnectInfo();
		return connectInfo instanceof DB2NativeConnectInfo;
	}
	private boolean isSybase() {
		ConnectInfo connectInfo = defaultTargetConnection.getConnectInfo();
		return connectInfo instanceof SybaseNativeConnectInfo;
	}
	/**
	 * Reserves a block of increment keys and returns the first one: the stored value before the
	 * update plus one. With KEY_VALUE 100 and increment 5, the row becomes 105 and 101 is
	 * returned, so the caller owns 101 through 105.
	 */
	private Object  getKey(Session session, String keyName, int increment) {
		Transaction tx = session.beginTransaction();
		// On DB2 and Sybase the table is locked so that two callers cannot both read the same
		// KEY_VALUE between the select and the update.
		if (isDB2() || isSybase() ) {
			SQLQuery query  = session.createSQLQuery("LOCK TABLE IDP_SEQ_KEYS IN EXCLUSIVE MODE");
			query.executeUpdate();
		}			
		SQLQuery query = session.createSQLQuery( addSchema("SELECT KEY_VALUE FROM %1$sIDP_SEQ_KEYS WHERE KEY_NAME =?"));
		query.setParameter(0, keyName);
		Object versionKey = query.uniqueResult();		
		query = session.createSQLQuery( addSchema("UPDATE %1$sIDP_SEQ_KEYS SET KEY_VALUE = KEY_VALUE + ? WHERE KEY_NAME = ?"));
		query.setParameter(0, increment);
		query.setParameter(1, keyName);
		query.executeUpdate();
		tx.commit();
		versionKey = incrementKey(versionKey);
		return versionKey;
	}

	/**
	 * Only BigDecimal and BigInteger are incremented. Any other type, or null when KEY_NAME has no
	 * row, is returned unchanged after logging an error.
	 */
	private Object incrementKey(Object key) {
		
		if ( key instanceof BigDecimal) {
			return ((BigDecimal)key).add(BigDecimal.ONE);
		}
		if ( key instanceof BigInteger) {
			return ((BigInteger)key).add(BigInteger.ONE);
		}
		log.error("Failed to increment key");
		return key;
	}
	/**
	 * Returns the record's fields that have rows in IDP_SOURCE_INFO for this source identity, case
	 * sensitivity and trim rule. The result is in result-set order.
	 */
	@Override
	public List<ProfileableField> fetchSignatureGeneratedFields(
			ProfileableRecord profileableRecord,
			InterSourceStructuralInferenceTuning tuning) {
		Session session = null;
		PreparedStatement stmt = null;
		List<ProfileableField> fields = new ArrayList<ProfileableField>();
		try {
			session = getSession();
			String schemaName = DbUtil.getPrefixWithSchemaName(defaultTargetConnection);
			StringBuilder query =  new StringBuilder();
			query.append("SELECT DISTINCT FIELD_NAME FROM %1$sIDP_SOURCE_INFO ");
			query.append(" WHERE SOURCE_ID = ? AND CASE_SENSITIVE = ? AND TRIM_RULE = ? AND FIELD_NAME IN ");
			query.append(" ( ");
			Map<String,ProfileableField> fieldNameMap =  new HashMap<String, ProfileableField>();
			List<String> fieldNames = new ArrayList<String>();
			for (ProfileableField field : profileableRecord.getProfileableFields()) {
				// If two fields share a name, the later one is the one returned.
				fieldNameMap.put( field.getName(), field);
				fieldNames.add(field.getName());
			    query.append("?");
				query.append(",");
			}
			// Removes the trailing comma after the last placeholder.
			query.deleteCharAt(query.length()-1);
			query.append(" ) ");
			// The trim rule is matched by enum ordinal, so reordering the trim enum constants
			// changes which rows match.
			int rule = tuning.getTrimValue().ordinal();
			String ruleString= String.valueOf(rule);
			// Case sensitivity is stored as the string "1" or "0".
			String caseSensitiveString = tuning.isComparisonCaseSensitive() ? "1" : "0";
			// Formatting happens after the placeholders are built. Field names are bound, not
			// inlined, so they never pass through format.
			String sqlQuery = String.format(query.toString(),schemaName);
			log.debug("SQL query issued is " + sqlQuery);
			stmt = session.connection().prepareStatement(sqlQuery);
			stmt.setString(1,ProfileCommonUtility.getDatasourceIdentity(profileableRecord));
			stmt.setString(2,caseSensitiveString);
			stmt.setString(3, ruleString);
			// field names are bound after the three fixed parameters
			int paramIndex = 4;
			for (String fieldName : fieldNames) {
				stmt.setString(paramIndex++, fieldName);
			}
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				fields.add(fieldNameMap.get(rs.getString(1)));
			} 
		} catch (SQLException e) {
			throw new DataAccessException(e,IdpMsg.CANNOT_FETCHPROFILE_RESULT);
		} finally {
			DbUtil.closeStatement(stmt);
			DbUtil.closeSession(session);
		}
		return fields ;
	}

	@Override
	public List<FieldVerboseSummaryData> getResultsSummaryDetail(
			ResultsSummaryDetailFilter summaryDetailFilter, int pageSize) {
		return verboseSummaryDAO.getFieldSummaryDetailResults(
				summaryDetailFilter, pageSize);
	}

	@Override
	public List<VerboseDetailData> getResultsDrilldownDetails(
			StagedResultsDrilldownFilter stagedDrilldownFilter,
			VerboseInternalFilter internalFilter) {
		return verboseDetailDAO.getResultsDrilldownDetails(stagedDrilldownFilter,
				internalFilter);
	}
}
