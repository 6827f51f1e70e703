package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

/**
 * The object a drilldown is about: its identity (the profile task) and its name.
 */
public class DrilldownDomainInfo extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass<DrilldownDomainInfo> ICLASS = new IClass<DrilldownDomainInfo>(DrilldownDomainInfo.class);

	private String objectId;
	private String objectName;

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}
}
