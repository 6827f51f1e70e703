// Stand-in for the host's name resolver: checks that the user to verify holds the required permissions on each connection that is resolved, except the connections it is told to skip.
package com.valmeto.platform.utils.namerefresolver.impl;

import com.valmeto.imf.semanticframework.metadata.utils.ObjectUtils;
import com.valmeto.isp.edrservice.EdrService;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.platform.utils.namerefresolver.NameResolutionException;
import com.valmeto.repository.models.permission.Permission;
import com.valmeto.repository.models.permission.Recipient;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public abstract class EdrConnectionPermissionValidator {
	private final EnumSet<Permission> permissions;
	private final Set<String> skippedConnectionIds = new HashSet<String>();

	protected EdrConnectionPermissionValidator(EnumSet<Permission> permissions) {
		this.permissions = EnumSet.copyOf(permissions);
	}

	public void addSkipConnectionById(String connectionId) {
		skippedConnectionIds.add(connectionId);
	}

	/** The user whose permissions are checked; with none, nothing is checked. */
	public abstract Recipient getUserToVerify();

	/** Throws unless the connection is skipped or the user holds all required permissions on it. */
	public void validate(ConnectInfo connection, EdrService edrService) throws NameResolutionException {
		Recipient user = getUserToVerify();
		String connectionId = ObjectUtils.getIdentity(connection);
		if (user == null || skippedConnectionIds.contains(connectionId)) {
			return;
		}
		Set<Permission> granted = edrService == null ? EnumSet.noneOf(Permission.class)
				: edrService.getPermissions(connectionId, user.getName());
		if (!granted.containsAll(permissions)) {
			EnumSet<Permission> missing = EnumSet.copyOf(permissions);
			missing.removeAll(granted);
			throw new NameResolutionException("NRR_004", "User " + user.getName() + " lacks the permissions "
					+ missing + " on connection " + connection.getName());
		}
	}
}
