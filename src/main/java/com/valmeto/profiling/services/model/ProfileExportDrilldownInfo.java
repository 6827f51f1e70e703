package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;

/**
 * The run information of a drilldown or export request, named by its request id.
 */
public class ProfileExportDrilldownInfo extends ProfileInfo {
	private static final long serialVersionUID = 1L;
	public static final IClass<ProfileExportDrilldownInfo> ICLASS = new IClass<ProfileExportDrilldownInfo>(ProfileExportDrilldownInfo.class);

	private String requestId;

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
}
