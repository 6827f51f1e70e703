// Stand-in for the host's model repository service: keeps the connections that the host registers, by name and by identity, and the permissions that users hold on them.
package com.valmeto.isp.edrservice;

import com.valmeto.imf.semanticframework.metadata.utils.ObjectUtils;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.repository.models.permission.Permission;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class EdrService {
	private final Map<String, ConnectInfo> connectionsByName = new LinkedHashMap<String, ConnectInfo>();
	private final Map<String, ConnectInfo> connectionsById = new HashMap<String, ConnectInfo>();
	/** Connection identity, then user name, then the permissions granted. */
	private final Map<String, Map<String, EnumSet<Permission>>> grants = new HashMap<String, Map<String, EnumSet<Permission>>>();

	/**
	 * Keeps a connection under its name and its identity; a connection without an identity gets one.
	 * A connection registered under a name already taken replaces the earlier one.
	 */
	public synchronized void registerConnection(ConnectInfo connection) {
		if (connection.getName() == null || connection.getName().length() == 0) {
			throw new IllegalArgumentException("A connection needs a name to be registered");
		}
		ObjectUtils.assignObjectId(connection);
		connectionsByName.put(connection.getName(), connection);
		connectionsById.put(ObjectUtils.getIdentity(connection), connection);
	}

	/** The registered connection with the given name or identity, or null. */
	public synchronized ConnectInfo getConnection(String nameOrId) {
		ConnectInfo connection = connectionsByName.get(nameOrId);
		return connection != null ? connection : connectionsById.get(nameOrId);
	}

	/** Grants a user permissions on a registered connection, named by its name or identity. */
	public synchronized void grantPermissions(String connection, String userName, Permission... permissions) {
		ConnectInfo registered = getConnection(connection);
		if (registered == null) {
			throw new IllegalArgumentException("No connection " + connection + " is registered");
		}
		String id = ObjectUtils.getIdentity(registered);
		Map<String, EnumSet<Permission>> byUser = grants.get(id);
		if (byUser == null) {
			byUser = new HashMap<String, EnumSet<Permission>>();
			grants.put(id, byUser);
		}
		EnumSet<Permission> granted = byUser.get(userName);
		if (granted == null) {
			granted = EnumSet.noneOf(Permission.class);
			byUser.put(userName, granted);
		}
		for (Permission permission : permissions) {
			granted.add(permission);
		}
	}

	/** The permissions a user holds on the connection with the given identity; empty if none. */
	public synchronized Set<Permission> getPermissions(String connectionId, String userName) {
		Map<String, EnumSet<Permission>> byUser = grants.get(connectionId);
		EnumSet<Permission> granted = byUser == null ? null : byUser.get(userName);
		return granted == null ? EnumSet.noneOf(Permission.class) : EnumSet.copyOf(granted);
	}
}
