// Stand-in for the host's relational metadata: a table, its columns and primary key, the schema it is in and the connection it is read over (an object, or a name to resolve).
package com.valmeto.metadata.relational.datarecord;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;

import java.util.List;

public class RelationalRecord extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(RelationalRecord.class);

	/** The properties of a relational record whose values follow naming rules. */
	public enum Properties {
		NAME
	}

	private String name;
	private String physicalName;
	private String ownerName;
	private LogicalSchema logicalSchema;
	private ConnectInfo connection;
	private String connectionName;
	private String connectionType;
	private PrimaryKey primaryKey;
	private final List<Column> columns = containment();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The table's name in the database; the name itself may have been made valid for the tools. */
	public String getPhysicalName() {
		return physicalName != null ? physicalName : name;
	}

	public void setPhysicalName(String physicalName) {
		this.physicalName = physicalName;
	}

	/** The schema (owner) of the table in the database. */
	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public LogicalSchema getLogicalSchema() {
		return logicalSchema;
	}

	public void setLogicalSchema(LogicalSchema logicalSchema) {
		this.logicalSchema = logicalSchema;
	}

	public ConnectInfo getConnection() {
		return connection;
	}

	public void setConnection(ConnectInfo connection) {
		this.connection = connection;
	}

	/** The name of the connection in the model repository, resolved when the connection is not set. */
	public String getConnectionName() {
		return connectionName;
	}

	public void setConnectionName(String connectionName) {
		this.connectionName = connectionName;
	}

	public String getConnectionType() {
		return connectionType;
	}

	public void setConnectionType(String connectionType) {
		this.connectionType = connectionType;
	}

	/** The primary key that the database documents for the table, or null. */
	public PrimaryKey getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(PrimaryKey primaryKey) {
		this.primaryKey = primaryKey;
	}

	public List<Column> getColumns() {
		return columns;
	}
}
