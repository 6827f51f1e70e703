// Stand-in for the host's profile model: a data domain selected for a profile task, with whether it is inferred from the data, from the field names, or both.
package com.valmeto.metadata.profile;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

public class ProfileableDataDomain extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(ProfileableDataDomain.class);

	private DataDomain dataDomain;
	private boolean dataBasedInference = true;
	private boolean metaDataBasedInference;

	public DataDomain getDataDomain() {
		return dataDomain;
	}

	public void setDataDomain(DataDomain dataDomain) {
		this.dataDomain = dataDomain;
	}

	public boolean isDataBasedInference() {
		return dataBasedInference;
	}

	public void setDataBasedInference(boolean dataBasedInference) {
		this.dataBasedInference = dataBasedInference;
	}

	public boolean isMetaDataBasedInference() {
		return metaDataBasedInference;
	}

	public void setMetaDataBasedInference(boolean metaDataBasedInference) {
		this.metaDataBasedInference = metaDataBasedInference;
	}
}
