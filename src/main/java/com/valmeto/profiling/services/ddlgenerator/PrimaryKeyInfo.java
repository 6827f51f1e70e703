package com.valmeto.profiling.services.ddlgenerator;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Represents a set of primary key columns and the primary key name.
 *
 */
public final class PrimaryKeyInfo {

	/**
	 * Constructs a new PrimaryKeyInfo, with no specified pkName.
	 * 
	 * @param pkColumns
	 *            Set of primary key columns.
	 * @throws NullPointerException
	 *             If the specified Set of columns is null.
	 * @throws IllegalArgumentException
	 *             If the specified Set of columns is empty or contains null.
	 */
	public PrimaryKeyInfo(Set<String> pkColumns) {
		// With no name given, the name is stored as empty, and OracleQueryGenerator then generates
		// one.
		this(EMPTY_STRING, pkColumns);
	}

	/**
	 * Constructs a new PrimaryKeyInfo, with specified pkName and set of pk
	 * columns.
	 * 
	 * @param pkName
	 *            Primary Key name.
	 * @param pkColumns
	 *            Set of primary key columns.
	 * @throws NullPointerException
	 *             If the specified Set of columns is null.
	 * @throws IllegalArgumentException
	 *             If the specified Set of columns is empty or contains null.
	 */
	public PrimaryKeyInfo(String pkName, Set<String> pkColumns) {
		if (pkColumns == null) {
			throw new NullPointerException("Set of Primary Key columns is null.");
		} else if (pkColumns.isEmpty()) {
			throw new IllegalArgumentException("Set of Primary Key columns is empty.");
		} else {
			// The set is copied before the null check, in the caller's order. Later changes to the
			// caller's set do not affect this key, and contains(null) runs on a LinkedHashSet, which
			// accepts it.
			this.primaryKeyColumns = new LinkedHashSet<String>(pkColumns);
			if (this.primaryKeyColumns.contains(null)) {
				throw new IllegalArgumentException("Set of Primary Key columns contains null.");
			}
		}

		// A null or blank name is stored as empty, so equals and toString never see null. A
		// non-blank name is kept untrimmed.
		this.primaryKeyName = (pkName == null || pkName.trim().isEmpty()) ? EMPTY_STRING : pkName;
	}

	public String getPrimaryKeyName() {
		return primaryKeyName;
	}

	public Set<String> getPrimaryKeyColumns() {
		// Callers get a read-only view and cannot change the key.
		return Collections.unmodifiableSet(this.primaryKeyColumns);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof PrimaryKeyInfo)) {
			return false;
		}
		PrimaryKeyInfo keyInfo = (PrimaryKeyInfo) obj;
		return primaryKeyName.equals(keyInfo.primaryKeyName) && primaryKeyColumns.equals(keyInfo.primaryKeyColumns);
	}

	@Override
	public int hashCode() {
		return 31 * (17 + primaryKeyName.hashCode()) + primaryKeyColumns.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		String NEW_LINE = System.getProperty("line.separator");

		if (primaryKeyName.equals(EMPTY_STRING)) {
			result.append("PrimaryKey Name is empty." + NEW_LINE);
		} else {
			result.append("PrimaryKey Name: " + primaryKeyName + NEW_LINE);
		}

		result.append("PrimaryKey columns: " + primaryKeyColumns + NEW_LINE);

		return result.toString();
	}

	/* Private Members */
	private final String primaryKeyName;
	private final Set<String> primaryKeyColumns;

	private static final String EMPTY_STRING = "";
}
