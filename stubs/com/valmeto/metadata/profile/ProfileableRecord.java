// Stand-in for the host's profile model: a source that is profiled, with its fields, filters, keys and relationships.
package com.valmeto.metadata.profile;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;
import com.valmeto.metadata.common.core.evaluator.StandardNameUtils;
import com.valmeto.metadata.common.sourcespec.SourceSpec;
import com.valmeto.metadata.relational.datarecord.Column;
import com.valmeto.metadata.relational.datarecord.PrimaryKey;
import com.valmeto.metadata.relational.datarecord.RelationalRecord;
import com.valmeto.metadata.relational.sourcespec.TableSourceSpec;

import java.util.ArrayList;
import java.util.List;

public class ProfileableRecord extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(ProfileableRecord.class);

	private String name;
	private SourceSpec sourceSpec;
	private final List<ProfileableField> profileableFields = containment();
	private final List<FilterCriteria> sourceFilters = containment();
	private final List<FilterCriteria> drilldownFilters = containment();
	private final List<Key> keys = containment();
	private final List<Relationship> relationships = containment();
	private boolean documentedKeyAdded;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SourceSpec getSourceSpec() {
		return sourceSpec;
	}

	public void setSourceSpec(SourceSpec sourceSpec) {
		this.sourceSpec = sourceSpec;
	}

	public List<ProfileableField> getProfileableFields() {
		return profileableFields;
	}

	/** The filters on the rows that the profile reads. */
	public List<FilterCriteria> getSourceFilters() {
		return sourceFilters;
	}

	/** The filters that a drilldown applies to the rows it reads. */
	public List<FilterCriteria> getDrilldownFilters() {
		return drilldownFilters;
	}

	public boolean hasDrilldownFilters() {
		return !drilldownFilters.isEmpty();
	}

	public boolean hasKeys() {
		return !getKeys().isEmpty();
	}

	/**
	 * The keys of the record. A record that reads a table whose primary key the database documents,
	 * and that has no keys of its own, gets that key as a documented key the first time its keys are
	 * asked for once it has fields for all the key's columns.
	 */
	public List<Key> getKeys() {
		addDocumentedKey();
		return keys;
	}

	private void addDocumentedKey() {
		if (documentedKeyAdded || !(sourceSpec instanceof TableSourceSpec)) {
			return;
		}
		RelationalRecord table = ((TableSourceSpec) sourceSpec).getSourceTable();
		PrimaryKey primaryKey = table == null ? null : table.getPrimaryKey();
		if (primaryKey == null) {
			return;
		}
		List<ProfileableField> keyFields = new ArrayList<ProfileableField>();
		for (Column column : primaryKey.getColumns()) {
			ProfileableField field = fieldOf(column.getName());
			if (field == null) {
				return;
			}
			keyFields.add(field);
		}
		documentedKeyAdded = true;
		if (keys.isEmpty()) {
			Key key = (Key) Key.ICLASS.create();
			key.setName(primaryKey.getName());
			key.setPrimaryKey(true);
			key.setType(Type.DOCUMENTED);
			key.getKeyFields().addAll(keyFields);
			keys.add(key);
		}
	}

	/** The field named like the column, as it is or as made valid for the tools. */
	private ProfileableField fieldOf(String columnName) {
		StringBuilder validName = new StringBuilder();
		StandardNameUtils.sanitizeName(RelationalRecord.Properties.NAME, columnName, validName);
		for (ProfileableField field : profileableFields) {
			if (columnName.equals(field.getName()) || validName.toString().equals(field.getName())) {
				return field;
			}
		}
		return null;
	}

	public boolean hasRelationships() {
		return !relationships.isEmpty();
	}

	public List<Relationship> getRelationships() {
		return relationships;
	}
}
