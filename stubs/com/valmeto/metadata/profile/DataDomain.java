// Stand-in for the host's profile model: a data domain, such as "Email", and the groups it belongs to.
package com.valmeto.metadata.profile;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.ArrayList;
import java.util.List;

public class DataDomain extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(DataDomain.class);

	private String name;
	private final List<DataDomainGroup> dataDomainGroups = new ArrayList<DataDomainGroup>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<DataDomainGroup> getDataDomainGroups() {
		return dataDomainGroups;
	}
}
