// Stand-in for the host's mapping generator: one source of a cross-source profile task with the keys to use for it.
package com.valmeto.profiling.mapping;

import com.valmeto.metadata.profile.Key;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.Type;
import com.valmeto.profiling.common.util.ProfileCommonUtility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VirtualRecordSummary {
	private final ProfileableRecord record;
	private final String sourceID;
	private final String sourceName;
	private final List<Key> keySummaries = new ArrayList<Key>();

	public VirtualRecordSummary(ProfileableRecord record) {
		this.record = record;
		this.sourceID = ProfileCommonUtility.getDatasourceIdentity(record);
		this.sourceName = ProfileCommonUtility.getSourceName(record);
	}

	public ProfileableRecord getProfileableRecord() {
		return record;
	}

	public String getSourceID() {
		return sourceID;
	}

	public String getSourceName() {
		return sourceName;
	}

	/** The stored keys, in the order stored; live and mutable. */
	public List<Key> getKeySummaries() {
		return keySummaries;
	}

	/**
	 * Stores a key over the named fields of the source. Returns false, storing nothing, when there
	 * are no field names, a name is not a field of the source, or a key over the same fields is
	 * already stored.
	 */
	public boolean createAndStoreKey(String keyName, Type type, List<String> fieldNames) {
		if (fieldNames == null || fieldNames.isEmpty()) {
			return false;
		}
		List<ProfileableField> keyFields = new ArrayList<ProfileableField>();
		for (String fieldName : fieldNames) {
			ProfileableField field = findField(fieldName);
			if (field == null) {
				return false;
			}
			keyFields.add(field);
		}
		Set<ProfileableField> newFields = new HashSet<ProfileableField>(keyFields);
		for (Key key : keySummaries) {
			if (new HashSet<ProfileableField>(key.getKeyFields()).equals(newFields)) {
				return false;
			}
		}
		Key key = (Key) Key.ICLASS.create();
		key.setName(keyName);
		key.setType(type);
		key.getKeyFields().addAll(keyFields);
		keySummaries.add(key);
		return true;
	}

	private ProfileableField findField(String fieldName) {
		for (ProfileableField field : record.getProfileableFields()) {
			if (field.getName().equals(fieldName)) {
				return field;
			}
		}
		return null;
	}
}
