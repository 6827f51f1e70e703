// Stand-in for the host's profile model: a field of a profiled record, with how it is profiled.
package com.valmeto.metadata.profile;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

public class ProfileableField extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(ProfileableField.class);

	private String name;
	private boolean profileable = true;
	private boolean groupBy;
	private boolean virtual;
	private boolean verbose;
	private ProfileableRecord profileableRecord;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isProfileable() {
		return profileable;
	}

	public void setProfileable(boolean profileable) {
		this.profileable = profileable;
	}

	public boolean isGroupBy() {
		return groupBy;
	}

	public void setGroupBy(boolean groupBy) {
		this.groupBy = groupBy;
	}

	/** A virtual field is made by a rule or expression of the source spec, not read from the source. */
	public boolean isVirtual() {
		return virtual;
	}

	public void setVirtual(boolean virtual) {
		this.virtual = virtual;
	}

	/** Whether the field's values are kept for drilldown. */
	public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/** The record the field belongs to; falls back to the record that contains it. */
	public ProfileableRecord getProfileableRecord() {
		if (profileableRecord == null && getContainer() instanceof ProfileableRecord) {
			return (ProfileableRecord) getContainer();
		}
		return profileableRecord;
	}

	public void setProfileableRecord(ProfileableRecord profileableRecord) {
		this.profileableRecord = profileableRecord;
	}
}
