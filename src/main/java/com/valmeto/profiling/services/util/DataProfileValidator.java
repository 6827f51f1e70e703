package com.valmeto.profiling.services.util;

import com.valmeto.core.exception.IllegalArgumentException;
import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.imf.icore.exception.UnresolvedProxyException;
import com.valmeto.metadata.common.sourcespec.SourceSpec;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.relational.sourcespec.TableSourceSpec;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecUtilsException;
import com.valmeto.profiling.services.model.TargetConnectInfo;

/**
 * Checks the input of the managers before they act on it. Bad arguments are rejected with the
 * host's unchecked IllegalArgumentException; a record whose source can no longer be loaded is
 * rejected with a SourceSpecUtilsException caused by an UnresolvedProxyException.
 */
public final class DataProfileValidator {

	private DataProfileValidator() {
	}

	/**
	 * Rejects a warehouse connection that cannot be opened: a missing connection, missing JDBC
	 * details, or a blank connection string or database type.
	 */
	public static void validateTargetConnectInfo(TargetConnectInfo targetConnectInfo) {
		if (targetConnectInfo == null) {
			throw IllegalArgumentException.createNullArgumentException("targetConnection");
		}
		if (targetConnectInfo.getJdbcConnectInfo() == null) {
			throw IllegalArgumentException.createNullArgumentException("targetConnection.jdbcConnectInfo");
		}
		if (isBlank(targetConnectInfo.getJdbcConnectInfo().getConnectionString())) {
			throw IllegalArgumentException.createEmptyStringArgumentException("targetConnection.connectionString");
		}
		if (isBlank(targetConnectInfo.getJdbcConnectInfo().getDataStoreType())) {
			throw IllegalArgumentException.createEmptyStringArgumentException("targetConnection.dataStoreType");
		}
	}

	/**
	 * Rejects a missing profile task and one without profileable records. With validateRecords,
	 * each record is also checked as {@link #validateProfileableRecord} does with validateSource.
	 */
	public static void validateProfileTask(ProfileTask profileTask, boolean validateRecords)
			throws SourceSpecUtilsException {
		if (profileTask == null) {
			throw IllegalArgumentException.createNullArgumentException("profileTask");
		}
		if (profileTask.getProfileableRecords() == null || profileTask.getProfileableRecords().isEmpty()) {
			throw IllegalArgumentException.createUnexpectedArgumentValueException(
					"profileTask.profileableRecords", ">0 records", "0 records");
		}
		if (validateRecords) {
			for (ProfileableRecord record : profileTask.getProfileableRecords()) {
				validateProfileableRecord(record, true);
			}
		}
	}

	/**
	 * Rejects a missing record and one without a source spec. With validateSource, also rejects a
	 * record whose source is no longer there: a source spec or source table that is an
	 * unresolved proxy, or a table source without its table.
	 */
	public static void validateProfileableRecord(ProfileableRecord record, boolean validateSource)
			throws SourceSpecUtilsException {
		if (record == null) {
			throw IllegalArgumentException.createNullArgumentException("profileableRecord");
		}
		SourceSpec sourceSpec = record.getSourceSpec();
		if (sourceSpec == null) {
			throw IllegalArgumentException.createNullArgumentException("profileableRecord.sourceSpec");
		}
		if (!validateSource) {
			return;
		}
		Object source = sourceSpec;
		if (!isProxy(sourceSpec) && sourceSpec instanceof TableSourceSpec) {
			source = ((TableSourceSpec) sourceSpec).getSourceTable();
		}
		if (source == null || isProxy(source)) {
			String message = "The source of record " + record.getName() + " cannot be loaded.";
			throw new SourceSpecUtilsException(message, new UnresolvedProxyException(message));
		}
	}

	private static boolean isProxy(Object object) {
		return IMFRuntime.getInstance().getIObjectInfo(object).isProxy();
	}

	private static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}
}
