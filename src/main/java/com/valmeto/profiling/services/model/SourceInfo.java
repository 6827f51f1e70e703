/*
 * Locates a table by three independent mutable parts: a ConnectInfo for the connection, a schema
 * name and a table name. Nothing here checks that the parts are set or fit together, and each
 * starts as null.
 */
package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;

/**
 * A table named by its connection, schema and name.
 */
public class SourceInfo extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass<SourceInfo> ICLASS = new IClass<SourceInfo>(SourceInfo.class);

	/**
	 * Stored by reference, not copied, so the caller's ConnectInfo and this one are the same
	 * object.
	 */
	private ConnectInfo connectInfo;
	private String schemaName;
	private String tableName;

	public ConnectInfo getConnectInfo() {
		return connectInfo;
	}

	public void setConnectInfo(ConnectInfo connectInfo) {
		this.connectInfo = connectInfo;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
}
