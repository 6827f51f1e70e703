package com.valmeto.profiling.services.model.persist.result.summary;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;
import com.valmeto.imf.icore.IMFRuntime;

/**
 * A group that a data domain belongs to (a row of IDP_DATA_DOMAIN_GRPS). Its identity, and Hibernate
 * id, is a {@link DataDomainGroupMetaDataIdentifier}.
 */
public class DataDomainGroupMetaData extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(DataDomainGroupMetaData.class);

	private String dataDomainGroupName;

	public String getDataDomainGroupName() {
		return dataDomainGroupName;
	}

	public void setDataDomainGroupName(String dataDomainGroupName) {
		this.dataDomainGroupName = dataDomainGroupName;
	}

	/**
	 * The Hibernate id, kept as the object's identity in the metadata runtime, so that
	 * {@code IMFRuntime.getIObjectInfo(o).getIdentity()} returns it.
	 */
	public DataDomainGroupMetaDataIdentifier getIdentifier() {
		return (DataDomainGroupMetaDataIdentifier) IMFRuntime.getInstance().getIObjectInfo(this).getIdentity();
	}

	public void setIdentifier(DataDomainGroupMetaDataIdentifier identifier) {
		IMFRuntime.getInstance().getIObjectInfo(this).setIdentity(identifier);
	}
}
