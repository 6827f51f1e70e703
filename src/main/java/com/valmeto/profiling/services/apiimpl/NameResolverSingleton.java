package com.valmeto.profiling.services.apiimpl;

import com.valmeto.isp.edrservice.EdrService;
import com.valmeto.platform.utils.namerefresolver.impl.EdrConnectionPermissionValidator;
import com.valmeto.platform.utils.namerefresolver.impl.EdrNameRefTransformerStrategyImpl;
import com.valmeto.platform.utils.namerefresolver.impl.NameRefTransformerImpl;
import com.valmeto.repository.models.permission.Permission;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one shared list of connection ids to skip in permission checks. Each borrow builds a new
 * transformer; only the skip list is shared between callers.
 */
public class NameResolverSingleton {

	private static final NameResolverSingleton I_INSTANCE = new NameResolverSingleton();

	// The list of connections to be skipped to check permissions
	private List<String> connectionsToSkip;

	private NameResolverSingleton()
	{
		
	}
	/**
	 * Gets the singleton instance
	 * 
	 */
	public static NameResolverSingleton getInstance()
	{
		return I_INSTANCE;
	}

	/**
	 * Creates a new NameRefTransformer instance
	 * @param edrService Shared EdrServiceClient to use
	 * @param validator Optional connection-validator, may be null
	 * 
	 * @return Instance of NameRefTransformer
	 */
	protected NameRefTransformerImpl createTransformer(EdrService edrService, EdrConnectionPermissionValidator validator)
	{
		NameRefTransformerImpl transformer = new NameRefTransformerImpl();

		Map<String, String> propertiesMap = new HashMap<String, String>();
		EdrNameRefTransformerStrategyImpl edrStrategy = new EdrNameRefTransformerStrategyImpl();
		edrStrategy.setEdrServiceClient(edrService);

		// With a null validator the strategy gets no connection validator, so connections are
		// resolved without any per-user permission check.
		if (validator != null) {
			edrStrategy.addEdrConnectionValidator(validator);
		}

		// Bind the EDR strategy under its strategy type
		propertiesMap.put("com.valmeto.metadata.common.annotation.strategytype", "EDR");

		// The strategy is bound under the "EDR" strategy type key, so it is the one used for that
		// type.
		transformer.bindTransformer(propertiesMap, edrStrategy);

		return transformer;
	}

	/**
	 * Creates a new NameRefTransformerImpl. If a user is logged in on the current
	 * thread, a connection permission validator for that user is attached,
	 * skipping the registered connections.
	 * 
	 * @param edrClient Shared EdrServiceClient object to use
	 * @return NameRefTransformerImpl
	 */
	public NameRefTransformerImpl borrowNameRefTransformer(EdrService edrClient)
	{
		ProfileConnectionPermissionValidator validator = null;

		// A validator is built only when a user is logged in on the calling thread; otherwise a
		// null validator reaches createTransformer and no permission check is attached.
		if (null != ProfileUserContextManagerImpl.getThreadLocalLoggedInUser())
		{
			validator = new ProfileConnectionPermissionValidator(EnumSet.of(Permission.EXECUTE));
			validator.setRecipient(ProfileUserContextManagerImpl.getThreadLocalLoggedInUser());

			// Skip ids are copied into each new validator at borrow time. Ids added later affect
			// only transformers borrowed afterwards. A null list means nothing is skipped.
			if (connectionsToSkip != null) {
				for (int i = 0; i < connectionsToSkip.size(); i++) {
					validator.addSkipConnectionById(connectionsToSkip.get(i));
				}
			}
		}

		NameRefTransformerImpl transformer = createTransformer(edrClient, validator);
		return transformer;
	}

	/**
	 * Adds a connection-id to be skipped in user permission validation for all usage of Name Transformer strategy
	 * @param connectionName
	 */
	public void addConnectionToSkip(String connectionName) {
		// Created on first use. Duplicate ids are kept as given.
		if (connectionsToSkip == null) {
			connectionsToSkip = new ArrayList<String>();
		}
		
		connectionsToSkip.add(connectionName);
	}
}
