/*
 * Plain holder for a record group's numeric id, name, kind string, parent id and
 * ProfileRecordGroupType. Each setter stores its value as given, with no checks.
 */
package com.valmeto.profiling.services.model.persist.result;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

/**
 * Names a record group: its key, name, kind ("PKFK" or "DATADOMAIN"), the profile it
 * belongs to and its shape.
 */
public class ProfileRecordGroupIdentifier extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(ProfileRecordGroupIdentifier.class);

	/**
	 * Primitive long, so an unset id reads 0.
	 */
	private long recordGroupID;
	private String recordGroupName;
	/**
	 * A free string, not an enum, so nothing here limits it to the kinds named above; any
	 * comparison must match case and spelling exactly.
	 */
	private String recordGroupType;
	private String parentID;
	/**
	 * Null until set; the enum's constants are CLUSTER, STANDALONE and SELFREFERENCE, and nothing
	 * ties this value to recordGroupType.
	 */
	private ProfileRecordGroupType profileRecordGroupType;

	public long getRecordGroupID() {
		return recordGroupID;
	}

	public void setRecordGroupID(long recordGroupID) {
		this.recordGroupID = recordGroupID;
	}

	public String getRecordGroupName() {
		return recordGroupName;
	}

	public void setRecordGroupName(String recordGroupName) {
		this.recordGroupName = recordGroupName;
	}

	public String getRecordGroupType() {
		return recordGroupType;
	}

	public void setRecordGroupType(String recordGroupType) {
		this.recordGroupType = recordGroupType;
	}

	public String getParentID() {
		return parentID;
	}

	public void setParentID(String parentID) {
		this.parentID = parentID;
	}

	public ProfileRecordGroupType getProfileRecordGroupType() {
		return profileRecordGroupType;
	}

	public void setProfileRecordGroupType(ProfileRecordGroupType profileRecordGroupType) {
		this.profileRecordGroupType = profileRecordGroupType;
	}
}
