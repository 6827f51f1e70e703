// Stand-in for the host's catalogue service metadata: the connection a catalogue service works on.
package com.valmeto.metadata.services.ics.service;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;

public class ServiceInfo extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(ServiceInfo.class);

	private ConnectInfo connectInfo;

	public ConnectInfo getConnectInfo() {
		return connectInfo;
	}

	public void setConnectInfo(ConnectInfo connectInfo) {
		this.connectInfo = connectInfo;
	}
}
