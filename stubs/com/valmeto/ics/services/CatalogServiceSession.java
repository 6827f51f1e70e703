// Stand-in for the host's catalogue service: a session on one database that finds its schemas and tables, by name and catalogue class, and reads a table with its columns and primary key over JDBC.
package com.valmeto.ics.services;

import com.valmeto.ics.adapters.relational.RelationalAdapter;
import com.valmeto.ics.services.util.UUIDUtil;
import com.valmeto.metadata.relational.datarecord.LogicalSchema;
import com.valmeto.metadata.relational.datarecord.RelationalRecord;
import com.valmeto.metadata.relational.service.RelationalOptions;
import com.valmeto.metadata.services.ics.service.CommonOptions;
import com.valmeto.metadata.services.ics.service.UUID;
import com.valmeto.metadata.services.ics.service.XPathSearchQuery;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class CatalogServiceSession {
	private final RelationalAdapter adapter;
	private final Connection connection;

	public CatalogServiceSession(RelationalAdapter adapter, Connection connection) {
		this.adapter = adapter;
		this.connection = connection;
	}

	/** The schemas whose external name matches the options' filter. */
	public List<Object> getRootInstances(RelationalOptions options) throws SQLException {
		List<Object> schemas = new ArrayList<Object>();
		for (String name : adapter.readSchemaNames(connection)) {
			if (matches(options.getFilter(), RelationalAdapter.CLASSNAME_SCHEMA, UUIDUtil.toUUIDString(Arrays.asList(name)),
					options.isCompareToIgnoreCase())) {
				schemas.add(schema(name));
			}
		}
		return schemas;
	}

	/** The objects associated with an object: a schema's "relationalRecords" are its tables and views. */
	public List<Object> getNeighbors(UUID objectId, String association, CommonOptions options) throws SQLException {
		if (!RelationalAdapter.CLASSNAME_SCHEMA.equals(objectId.getClassName()) || !"relationalRecords".equals(association)) {
			throw new IllegalArgumentException("No association " + association + " of " + objectId);
		}
		String schema = UUIDUtil.fromUUIDString(objectId.getObjectExternalName()).get(0);
		List<Object> tables = new ArrayList<Object>();
		for (String[] table : adapter.readTableNames(connection, schema)) {
			if (matches(options.getFilter(), table[1], table[0], false)) {
				tables.add(table(schema, table[0], table[1], options.isIncludeChildren()));
			}
		}
		return tables;
	}

	/**
	 * The object with the id: a schema, or a table (by its table or record class). With parents
	 * included, a table comes inside its schema; with children included, a schema comes with its tables
	 * and a table with its columns and primary key.
	 */
	public Object getObject(UUID objectId, CommonOptions options) throws SQLException {
		List<String> path = UUIDUtil.fromUUIDString(objectId.getObjectExternalName());
		String schemaName = path.get(0);
		if (RelationalAdapter.CLASSNAME_SCHEMA.equals(objectId.getClassName())) {
			LogicalSchema schema = schema(schemaName);
			if (options.isIncludeChildren()) {
				for (String[] table : adapter.readTableNames(connection, schemaName)) {
					schema.getRelationalRecords().add(table(schemaName, table[0], table[1], false));
				}
			}
			return schema;
		}
		String tableName = path.size() > 1 ? path.get(1) : null;
		String className = null;
		for (String[] table : adapter.readTableNames(connection, schemaName)) {
			if (table[0].equals(tableName)) {
				className = table[1];
			}
		}
		if (className == null) {
			throw new IllegalArgumentException("No table " + objectId.getObjectExternalName());
		}
		RelationalRecord record = table(schemaName, tableName, className, options.isIncludeChildren());
		if (!options.isIncludeParents()) {
			return record;
		}
		LogicalSchema schema = schema(schemaName);
		schema.getRelationalRecords().add(record);
		record.setLogicalSchema(schema);
		return schema;
	}

	public void close() throws SQLException {
		connection.close();
	}

	private static LogicalSchema schema(String name) {
		LogicalSchema schema = (LogicalSchema) LogicalSchema.ICLASS.create();
		schema.setName(name);
		UUIDUtil.setUUID(schema, UUIDUtil.createUUID(null, RelationalAdapter.CLASSNAME_SCHEMA,
				UUIDUtil.toUUIDString(Arrays.asList(name))));
		return schema;
	}

	private RelationalRecord table(String schema, String name, String className, boolean withChildren) throws SQLException {
		RelationalRecord record = adapter.readTable(connection, schema, name, withChildren);
		UUIDUtil.setUUID(record, UUIDUtil.createUUID(null, className, UUIDUtil.toUUIDString(Arrays.asList(schema, name))));
		return record;
	}

	/**
	 * Whether an object passes a filter: its class name must match the filter's type (a regular
	 * expression) and its name the filter's name, in which "*" stands for any characters.
	 */
	private static boolean matches(XPathSearchQuery filter, String className, String name, boolean ignoreCase) {
		if (filter == null) {
			return true;
		}
		if (filter.getType() != null && !Pattern.matches(filter.getType(), className)) {
			return false;
		}
		if (filter.getName() == null) {
			return true;
		}
		StringBuilder regex = new StringBuilder();
		for (String part : filter.getName().split("\\*", -1)) {
			if (regex.length() > 0) {
				regex.append(".*");
			}
			regex.append(Pattern.quote(part));
		}
		return Pattern.compile(regex.toString(), ignoreCase ? Pattern.CASE_INSENSITIVE : 0).matcher(name).matches();
	}
}
