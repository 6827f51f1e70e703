// Stand-in for the host's relational metadata: the kinds of relational connection, found by the class of the connection object.
package com.valmeto.metadata.seed.relational;

import com.valmeto.adapters.typesystem.relational.DB2TypeSystem;
import com.valmeto.adapters.typesystem.relational.ODBCTypeSystem;
import com.valmeto.adapters.typesystem.relational.OracleTypeSystem;
import com.valmeto.adapters.typesystem.relational.SqlServerTypeSystem;
import com.valmeto.metadata.relational.connectivity.RelationalConnectivityType;

import java.util.HashMap;
import java.util.Map;

public final class RelationalConnectivity {
	private static final ConnectivityTypeUtils UTILS = new ConnectivityTypeUtils();

	private RelationalConnectivity() {
	}

	public static ConnectivityTypeUtils getConnectivityTypeUtils() {
		return UTILS;
	}

	/** Finds the kind of connection of a connection class. */
	public static final class ConnectivityTypeUtils {
		private final Map<String, RelationalConnectivityType> byClassName = new HashMap<String, RelationalConnectivityType>();

		private ConnectivityTypeUtils() {
			byClassName.put("OracleNativeConnectInfo", new RelationalConnectivityType("Oracle", OracleTypeSystem.typesystem));
			byClassName.put("SQLServerNativeConnectInfo",
					new RelationalConnectivityType("SQLServer", SqlServerTypeSystem.typesystem));
			byClassName.put("DB2NativeConnectInfo", new RelationalConnectivityType("DB2", DB2TypeSystem.typesystem));
			byClassName.put("ODBCNativeConnectInfo", new RelationalConnectivityType("ODBC", ODBCTypeSystem.typesystem));
		}

		/**
		 * The kind of connection whose connection objects have the given class, named with or without
		 * its package; null for a class that is no relational connection.
		 */
		public RelationalConnectivityType lookupConnectivityTypeByConnectionType(String connectionClassName) {
			if (connectionClassName == null) {
				return null;
			}
			return byClassName.get(connectionClassName.substring(connectionClassName.lastIndexOf('.') + 1));
		}
	}
}
