// Stand-in for the host's Hive adapter: the Hadoop settings of a Hive connection.
package com.valmeto.adapter.Hive;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

public class HiveConnectInfoExtension extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(HiveConnectInfoExtension.class);

	private String fsDefaultNameURL;
	private String jobTrackerURL;
	private String metaStoreWHDir;
	private boolean localMetastore;
	private String dataStoreCnxUrl;
	private String dataStoreCnxDriverName;
	private String dataStoreCnxUsername;
	private String dataStoreCnxPassword;

	public String getFsDefaultNameURL() {
		return fsDefaultNameURL;
	}

	public void setFsDefaultNameURL(String fsDefaultNameURL) {
		this.fsDefaultNameURL = fsDefaultNameURL;
	}

	public String getJobTrackerURL() {
		return jobTrackerURL;
	}

	public void setJobTrackerURL(String jobTrackerURL) {
		this.jobTrackerURL = jobTrackerURL;
	}

	public String getMetaStoreWHDir() {
		return metaStoreWHDir;
	}

	public void setMetaStoreWHDir(String metaStoreWHDir) {
		this.metaStoreWHDir = metaStoreWHDir;
	}

	public boolean isLocalMetastore() {
		return localMetastore;
	}

	public void setLocalMetastore(boolean localMetastore) {
		this.localMetastore = localMetastore;
	}

	public String getDataStoreCnxUrl() {
		return dataStoreCnxUrl;
	}

	public void setDataStoreCnxUrl(String dataStoreCnxUrl) {
		this.dataStoreCnxUrl = dataStoreCnxUrl;
	}

	public String getDataStoreCnxDriverName() {
		return dataStoreCnxDriverName;
	}

	public void setDataStoreCnxDriverName(String dataStoreCnxDriverName) {
		this.dataStoreCnxDriverName = dataStoreCnxDriverName;
	}

	public String getDataStoreCnxUsername() {
		return dataStoreCnxUsername;
	}

	public void setDataStoreCnxUsername(String dataStoreCnxUsername) {
		this.dataStoreCnxUsername = dataStoreCnxUsername;
	}

	public String getDataStoreCnxPassword() {
		return dataStoreCnxPassword;
	}

	public void setDataStoreCnxPassword(String dataStoreCnxPassword) {
		this.dataStoreCnxPassword = dataStoreCnxPassword;
	}
}
