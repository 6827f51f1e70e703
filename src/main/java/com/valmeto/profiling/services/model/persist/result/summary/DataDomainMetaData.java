/*
 * Contract for a data domain's metadata record in a run: its id and name, flags for inference from
 * data and from metadata, the version and run keys, and its list of groups.
 */
package com.valmeto.profiling.services.model.persist.result.summary;

import com.valmeto.imf.icore.IClass;
import com.valmeto.profiling.services.model.persist.result.summary.impl.DataDomainMetaDataImpl;

import java.util.List;

/**
 * A data domain found in a run (a row of IDP_DATA_DOMAINS), with its groups.
 */
public interface DataDomainMetaData {
	/**
	 * Metadata class handle resolved to the implementation class, so code holding only this
	 * interface still reaches DataDomainMetaDataImpl's metadata.
	 */
	IClass ICLASS = new IClass(DataDomainMetaDataImpl.class);

	String getDataDomainId();

	void setDataDomainId(String dataDomainId);

	String getDataDomainName();

	void setDataDomainName(String dataDomainName);

	boolean isDataInference();

	void setDataInference(boolean dataInference);

	boolean isMetaDataInference();

	void setMetaDataInference(boolean metaDataInference);

	long getProfileVersionKey();

	void setProfileVersionKey(long profileVersionKey);

	long getProfileRunKey();

	void setProfileRunKey(long profileRunKey);

	List<DataDomainGroupMetaData> getDataDomainGroups();

	boolean hasDataDomainGroups();
}
