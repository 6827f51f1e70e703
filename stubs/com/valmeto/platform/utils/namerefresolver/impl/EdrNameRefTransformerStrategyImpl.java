// Stand-in for the host's name resolver: resolves connection references against the model repository and has each connection checked by the connection validators.
package com.valmeto.platform.utils.namerefresolver.impl;

import com.valmeto.isp.edrservice.EdrService;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.platform.utils.namerefresolver.NameResolutionException;

import java.util.ArrayList;
import java.util.List;

public class EdrNameRefTransformerStrategyImpl {
	private EdrService edrService;
	private final List<EdrConnectionPermissionValidator> validators = new ArrayList<EdrConnectionPermissionValidator>();

	public void setEdrServiceClient(EdrService edrService) {
		this.edrService = edrService;
	}

	public void addEdrConnectionValidator(EdrConnectionPermissionValidator validator) {
		validators.add(validator);
	}

	/** The registered connection with the given name or identity, once the validators accept it. */
	public ConnectInfo resolveConnection(String name) throws NameResolutionException {
		if (edrService == null) {
			throw new NameResolutionException("NRR_001", "No model repository to resolve connection " + name);
		}
		ConnectInfo connection = edrService.getConnection(name);
		if (connection == null) {
			throw new NameResolutionException("NRR_002", "Connection " + name + " does not exist");
		}
		return validateConnection(connection);
	}

	/** Has the validators check the connection, and returns it. */
	public ConnectInfo validateConnection(ConnectInfo connection) throws NameResolutionException {
		for (EdrConnectionPermissionValidator validator : validators) {
			validator.validate(connection, edrService);
		}
		return connection;
	}
}
