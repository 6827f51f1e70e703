// Stand-in for the host's profile model: a source that is profiled, with its fields, filters, keys and relationships.
package com.valmeto.metadata.profile;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;
import com.valmeto.metadata.common.sourcespec.SourceSpec;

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
		return !keys.isEmpty();
	}

	public List<Key> getKeys() {
		return keys;
	}

	public boolean hasRelationships() {
		return !relationships.isEmpty();
	}

	public List<Relationship> getRelationships() {
		return relationships;
	}
}
