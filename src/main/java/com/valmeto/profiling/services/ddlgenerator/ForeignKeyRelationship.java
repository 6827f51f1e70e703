package com.valmeto.profiling.services.ddlgenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class is used represent Foreign Key relationships among tables. Note
 * that there is no guarantee that the parent table and child table specified
 * really exist. It does not provide any assurance that the parent and child
 * columns exist in their corresponding tables. It is just for representation.
 * </p>
 * Instances of this class are immutable and thread-safe.
 * 
 * @see SourceDetail#getForeignKeyRelationships(Object)
 */
public final class ForeignKeyRelationship {

	/**
	 * Foreign key name.
	 */
	private final String foreignKeyName;
	/**
	 * The name of the parent table.
	 */
	private final String parentTable;
	/**
	 * The name of the child table.
	 */
	private final String childTable;
	/**
	 * Columns from the parent table participating in the foreign key
	 * relationship.
	 */
	private final List<String> parentTableColumns;
	/**
	 * Columns from the child table participating in the foreign key
	 * relationship.
	 */
	private final List<String> childTableColumns;
	/**
	 * String constant for blank.
	 */
	private static final String EMPTY_STRING = "";

	/**
	 * Instantiates the immutable instance of {@link ForeignKeyRelationship}
	 * without the foreign key constraint name. Note that the names of the tables
	 * must be specified irrespective of the owner of them. For instance, let
	 * there be two tables TABLE1 and TABLE2 which are owned by the owner OWNER.
	 * If they participate in the Foreign Key relationship, then the name of the
	 * tables should be specified as mentioned below.
	 * 
	 * <pre>
	 * {@code
	 * String parentTable = TABLE1;
	 * String childTable = TABLE2;
	 * }
	 * </pre>
	 * 
	 * The same is applied for the names of the columns which participate in the
	 * foreign key relationships.
	 * 
	 * @param parentTable Name of the parent table. Not Null.
	 * @param parentTableColumns Columns from the parent table participating in
	 *            foreign key relationship.
	 * @param childTable Name of the child table. Not Null.
	 * @param childTableColumns Columns from the child table participating in
	 *            the foreign key relationship.
	 * @throws NullPointerException If {@code parentTable} is <code>null</code>
	 *             or {@code parentTableColumns} is <code>null</code> or
	 *             {@code childTable} is <code>null</code> or
	 *             {@code childTableColumns} is <code>null</code>.
	 * @throws IllegalArgumentException If {@code parentTable} is empty, or
	 *             {@code parentTableColumns} is empty, or {@code childTable}
	 *             is empty or {@code childTableColumns} is empty, or
	 *             {@code parentTableColumns} contains <code>null</code>s, or
	 *             {@code parentTableColumns} contains duplicates, or
	 *             {@code childTableColumns} contains <code>null</code>s, or
	 *             {@code childTableColumns} contains duplicates, or the number
	 *             of parent table columns are not equal to the
	 *             number of child table columns.
	 */
	public ForeignKeyRelationship(final String parentTable,
			final List<String> parentTableColumns, final String childTable,
			final List<String> childTableColumns) {

		// An empty name means no constraint name. It compares and hashes like a null or blank name
		// given to the other constructor.
		this(parentTable, parentTableColumns, childTable, childTableColumns,
				EMPTY_STRING);
	}

	/**
	 * Instantiates the immutable instance of {@link ForeignKeyRelationship}
	 * with the foreign key constraint name. Note that the names of the tables
	 * must be specified irrespective of the owner of them. For instance, let
	 * there be two tables TABLE1 and TABLE2 which are owned by the owner OWNER.
	 * If they participate in the Foreign Key relationship, then the name of the
	 * tables should be specified as mentioned below.
	 * 
	 * <pre>
	 * {@code
	 * String parentTable = TABLE1;
	 * String childTable = TABLE2;
	 * }
	 * </pre>
	 * 
	 * The same is applied for the names of the columns which participate in the
	 * foreign key relationships.
	 * 
	 * @param parentTable Name of the parent table. Not Null.
	 * @param parentTableColumns Columns from the parent table participating in
	 *            foreign key relationship.
	 * @param childTable Name of the child table. Not Null.
	 * @param childTableColumns Columns from the child table participating in
	 *            the foreign key relationship.
	 * @param foreignKeyName Constraint name of the foreign key; a
	 *            <code>null</code> or blank value is stored as empty.
	 * @throws NullPointerException If {@code parentTable} is <code>null</code>
	 *             or {@code parentTableColumns} is <code>null</code> or
	 *             {@code childTable} is <code>null</code> or
	 *             {@code childTableColumns} is <code>null</code>.
	 * @throws IllegalArgumentException If {@code parentTable} is empty, or
	 *             {@code parentTableColumns} is empty, or {@code childTable}
	 *             is empty or {@code childTableColumns} is empty, or
	 *             {@code parentTableColumns} contains <code>null</code>s, or
	 *             {@code parentTableColumns} contains duplicates, or
	 *             {@code childTableColumns} contains <code>null</code>s, or
	 *             {@code childTableColumns} contains duplicates, or the number
	 *             of parent table columns are not equal to the
	 *             number of child table columns.
	 */
	public ForeignKeyRelationship(final String parentTable,
			final List<String> parentTableColumns, final String childTable,
			final List<String> childTableColumns, final String foreignKeyName) {

		if (parentTable == null) {
			throw new NullPointerException(
					"Name of the parent table is null.");
		}

		// Whitespace-only names are rejected, but an accepted name is stored untrimmed.
		if (parentTable.trim().isEmpty()) {
			throw new IllegalArgumentException(
					"Name of the parent table is empty.");
		}

		if (childTable == null) {
			throw new NullPointerException("Name of the child table is null.");
		}

		if (childTable.trim().isEmpty()) {
			throw new IllegalArgumentException(
					"Name of the Child table is empty.");
		}

		// Table names are checked first so that the column-list messages can include them.
		if (parentTableColumns == null) {
			throw new NullPointerException("List of columns of parent table"
					+ encloseInBrackets(parentTable)
					+ " participating in the FK relationship is null.");
		}
		if (parentTableColumns.isEmpty()) {
			throw new IllegalArgumentException("List of columns of parent table"
					+ encloseInBrackets(parentTable)
					+ " participating in the FK relationship is empty.");
		}

		if (childTableColumns == null) {
			throw new NullPointerException("List of columns of child table"
					+ encloseInBrackets(childTable)
					+ " participating in the FK relationship is null.");
		}
		if (childTableColumns.isEmpty()) {
			throw new IllegalArgumentException("List of columns of child table"
					+ encloseInBrackets(childTable)
					+ " participating in the FK relationship is empty.");
		}

		this.parentTable = parentTable;
		// Copies are taken before validating, so the checks run on exactly the values stored, and
		// later changes to the caller's lists have no effect.
		this.parentTableColumns = new ArrayList<String>(parentTableColumns);
		this.childTable = childTable;
		this.childTableColumns = new ArrayList<String>(childTableColumns);
		// Null, empty and whitespace-only names all become the empty string, so equals treats them
		// alike. Other names keep any surrounding spaces.
		this.foreignKeyName = (foreignKeyName == null || foreignKeyName.trim()
				.isEmpty()) ? EMPTY_STRING : foreignKeyName;

		// Nulls are checked before duplicates, so a list like [A, null, null] is reported for the
		// null at index 1 rather than as a duplicate.
		testForNulls(this.parentTableColumns, "columns of parent table"
				+ encloseInBrackets(parentTable)
				+ " participating in the FK relationship");

		testForNulls(this.childTableColumns, "columns of child table"
				+ encloseInBrackets(childTable)
				+ " participating in the FK relationship");

		testForDuplicates(this.parentTableColumns, "columns of parent table"
				+ encloseInBrackets(parentTable)
				+ " participating in the FK relationship");

		testForDuplicates(this.childTableColumns, "columns of child table"
				+ encloseInBrackets(childTable)
				+ " participating in the FK relationship");

		// Columns pair by position: parent [ID, CODE] with child [P_ID, P_CODE] maps ID to P_ID
		// and CODE to P_CODE, so the counts must match.
		if (this.parentTableColumns.size() != this.childTableColumns.size()) {
			throw new IllegalArgumentException("No. of columns in parent table"
					+ encloseInBrackets(parentTable) + " and child table "
					+ encloseInBrackets(childTable)
					+ " participating in the FK relationship are unequal.");
		}
	}

	/**
	 * Encloses the given string ({@code obj}) in brackets.
	 * 
	 * @param obj Non-<code>null</code> object which is to be enclosed in
	 *            brackets.
	 * @return The non-<code>null</code> string which contains the object in the
	 *         brackets.
	 */
	private String encloseInBrackets(final String obj) {
		return "(" + obj + ")";
	}

	/**
	 * Tests whether the list contains null elements or not.
	 * 
	 * @param list The non-<code>null</code> list.
	 * @throws IllegalArgumentException If the given {@code list} contains
	 *             <code>null</code>s.
	 */
	private static void testForNulls(final List<?> list, final String msg) {
		// This assertion runs only when assertions are enabled. The constructor has already
		// rejected null lists.
		assert list != null;

		// The index counts iterated elements, so [A, null] reports index 1.
		int i = 0;
		for (final Iterator<?> iter = list.iterator(); iter.hasNext(); i++) {
			if ((iter.next() == null)) {
				throw new IllegalArgumentException("The list of " + msg
						+ " contains null element at index: " + i);
			}
		}
	}

	/**
	 * Tests whether the list contains duplicates or not.
	 * 
	 * @param list The non-<code>null</code>list.
	 * @throws IllegalArgumentException If the given {@code list} contains
	 *             duplicates.
	 */
	private static <T> void testForDuplicates(final List<T> list,
			final String msg) {
		assert list != null;

		// Each repeated value is recorded once, so [A, B, A, B, A] reports [A, B] in HashSet
		// order. Matching uses String equality, so ID and id are distinct.
		final Set<T> duplicatedObjects = new HashSet<T>();
		final Set<T> set = new HashSet<T>();

		for (final T obj : list) {
			if (set.contains(obj)) {
				duplicatedObjects.add(obj);
			} else {
				set.add(obj);
			}
		}

		if (duplicatedObjects.size() > 0) {
			throw new IllegalArgumentException("The list of " + msg
					+ " has duplicates: " + duplicatedObjects);
		}
	}

	/**
	 * Returns the constraint name of the foreign key relationship.
	 * 
	 * @return Non-<code>null</code> constraint name of the foreign key
	 *         relationship.
	 */
	public String getForeignKeyName() {
		// Never null: a missing name is stored as the empty string.
		return this.foreignKeyName;
	}

	/**
	 * Returns the name of the parent table.
	 * 
	 * @return Non-<code>null</code> non-empty value representing the name of the
	 *         parent table.
	 */
	public String getParentTable() {
		return this.parentTable;
	}

	/**
	 * Returns the name of the child table.
	 * 
	 * @return Non-<code>null</code> non-empty value representing the name of the
	 *         child table.
	 */
	public String getChildTable() {
		return this.childTable;
	}

	/**
	 * Returns the columns from the parent table which participate in the
	 * foreign key relationship.
	 * </p>
	 * The elements are represented in the same order they are added.
	 * 
	 * @return Non-<code>null</code> list of columns from the parent table which
	 *         participate in the foreign key relationship. The list is
	 *         unmodifiable.
	 */
	public List<String> getParentTableColumns() {
		// This is a read-only view over the private copy, so callers cannot change this object's
		// columns.
		return Collections.unmodifiableList(this.parentTableColumns);
	}

	/**
	 * Returns the columns from the child table which participate in the foreign
	 * key relationship.
	 * </p>
	 * The elements are represented in the same order they are added.
	 * 
	 * @return Non-<code>null</code> list of columns from the child table which
	 *         participate in foreign key relationship. The list is unmodifiable
	 *         (Cannot be modified by the clients).
	 */
	public List<String> getChildTableColumns() {
		return Collections.unmodifiableList(this.childTableColumns);
	}

	/**
	 * Tests whether this object is equal to the specified object or not.
	 * 
	 * @param obj Object which is to be compared for equality.
	 * @return <code>True</code> if the two objects are equal, else
	 *         <code>false</code>.
	 */
	@Override
	public boolean equals(final Object obj) {
		// Self testing.
		if (obj == this) {
			return true;
		}

		// Check the instance.
		if (!(obj instanceof ForeignKeyRelationship)) {
			return false;
		}

		// Convert & test
		final ForeignKeyRelationship fkRel = (ForeignKeyRelationship) obj;
		// Column lists compare in order, so the same columns in another order give an unequal
		// relationship. All names compare case-sensitively.
		return this.foreignKeyName.equals(fkRel.foreignKeyName)
				&& this.parentTable.equals(fkRel.parentTable)
				&& this.childTable.equals(fkRel.childTable)
				&& this.parentTableColumns.equals(fkRel.parentTableColumns)
				&& this.childTableColumns.equals(fkRel.childTableColumns);

	}

	/**
	 * Returns the hash value of this object.
	 * 
	 * @return Hash value of this object.
	 */
	@Override
	public int hashCode() {
		// Uses the same five fields as equals, so equal objects hash equally, and column order
		// changes the result. Overflow just wraps, which is harmless for a hash.
		int result = 17 + this.foreignKeyName.hashCode();
		result = 31 * result + this.parentTable.hashCode();
		result = 31 * result + this.childTable.hashCode();

		for (final String parentTableColumn : this.parentTableColumns) {
			result = 31 * result + parentTableColumn.hashCode();
		}

		for (final String childTableColumn : this.childTableColumns) {
			result = 31 * result + childTableColumn.hashCode();
		}
		return result;
	}

	/**
	 * Returns string representation of this object.
	 * 
	 * @return Non-<code>null</code> string representation of this object.
	 */
	@Override
	public String toString() {
		final StringBuilder result = new StringBuilder();
		// Lines end with the platform separator, so the text differs between Windows and Unix.
		final String NEW_LINE = System.getProperty("line.separator");

		// Append foreign key name
		if (this.foreignKeyName.equals(EMPTY_STRING)) {
			// An empty name is shown as a sentence instead of a blank value.
			result.append("ForeignKey Name is empty." + NEW_LINE);
		} else {
			result.append("ForeignKey Name: " + this.foreignKeyName + NEW_LINE);
		}

		// Append parent table name.
		result.append("Parent Table Name: " + this.parentTable + NEW_LINE);
		// Append child table name.
		result.append("Child Table Name: " + this.childTable + NEW_LINE);

		// Append columns of parent table.
		result.append("Parent Table Columns: " + this.parentTableColumns
				+ NEW_LINE);
		// Append columns of child table.
		result.append("Child Table Columns: " + this.childTableColumns
				+ NEW_LINE);

		return result.toString();
	}
}
