// Stand-in for the host's relational connection metadata: a connection through the mainframe access layer.
package com.valmeto.metadata.relational.connectinfo;

import com.valmeto.imf.icore.IClass;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;

public class PWXMetaConnectInfo extends ConnectInfo {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(PWXMetaConnectInfo.class);
}
