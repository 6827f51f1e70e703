package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;

/**
 * What the mapping status listeners are told about one mapping of a profile run.
 */
public class ProfileMappingInfo extends ProfileInfo {
	private static final long serialVersionUID = 1L;
	public static final IClass<ProfileMappingInfo> ICLASS = new IClass<ProfileMappingInfo>(ProfileMappingInfo.class);

	private String mappingId;
	private String mappingName;

	public String getMappingId() {
		return mappingId;
	}

	public void setMappingId(String mappingId) {
		this.mappingId = mappingId;
	}

	public String getMappingName() {
		return mappingName;
	}

	public void setMappingName(String mappingName) {
		this.mappingName = mappingName;
	}
}
