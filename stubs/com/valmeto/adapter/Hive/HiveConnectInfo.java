// Stand-in for the host's Hive adapter: a Hive connection, its URL, user and password and its Hadoop settings.
package com.valmeto.adapter.Hive;

import com.valmeto.imf.icore.IClass;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;

public class HiveConnectInfo extends ConnectInfo {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(HiveConnectInfo.class);

	private String connectString;
	private String userName;
	private String password;
	private HiveConnectInfoExtension modelExtension;

	public String getConnectString() {
		return connectString;
	}

	public void setConnectString(String connectString) {
		this.connectString = connectString;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public HiveConnectInfoExtension getModelExtension() {
		return modelExtension;
	}

	public void setModelExtension(HiveConnectInfoExtension modelExtension) {
		this.modelExtension = modelExtension;
	}
}
