/*
 * Checks that the singleton service factory refuses the execute manager until an EDR is set. Once
 * a fresh warehouse has started it, the factory hands out one execute manager and the other
 * managers. An unknown task reads as not running and not executed, and the mapped tables exist in
 * the warehouse database.
 */
package com.valmeto.profiling.services.apiimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.valmeto.profiling.services.api.ServiceFactory;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.Status;
import com.valmeto.profiling.services.util.ProfileUtil;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.After;
import org.junit.Test;

public class ServiceStartTest {
	private Warehouse warehouse;

	@After
	public void dropWarehouse() throws Exception {
		// Null when the test fails before the warehouse is made, at the first check; the guard
		// keeps a NullPointerException from hiding that failure.
		if (warehouse != null) {
			warehouse.drop();
		}
	}

	@Test
	public void startHandsOutTheManagersWiredToTheWarehouse() throws Exception {
		ServiceFactoryImpl factory = (ServiceFactoryImpl) ServiceFactory.getInstance();
		// Has to run before warehouse.start(): the factory is a singleton, and once the EDR is set
		// the refusal can no longer be seen.
		try {
			factory.getExecuteManager();
			fail("the execute manager before setEDR");
		} catch (com.valmeto.core.exception.IllegalArgumentException expected) {
		}

		warehouse = new Warehouse();
		warehouse.start();
		ExecuteManagerImpl execute = (ExecuteManagerImpl) factory.getExecuteManager();
		// A second call returns the same instance, not a new manager.
		assertSame(execute, factory.getExecuteManager());
		assertSame(ServiceFactoryImpl.getInstance(), ServiceFactory.getInstance());

		// Each manager reads the warehouse: an unknown task is not running and was never executed.
		ProfileTaskIdentifier unknown = ProfileUtil.getProfileTaskIdentifier("no-such-task");
		assertEquals(Status.NOT_RUNNING, execute.getProfileTaskStatus(unknown).getStatus());
		assertFalse(((ProfileResultManagerImpl) factory.getProfileResultManager()).isExecuted(unknown));
		factory.getScorecardResultManager();
		factory.getExportManager();

		// Hibernate created the mapped tables beside those of the schema script.
		Connection connection = warehouse.connect();
		try {
			// Null catalog and schema patterns search every schema; a first row means the table
			// exists.
			ResultSet tables = connection.getMetaData().getTables(null, null, "idp_profile_run", null);
			assertEquals(true, tables.next());
		} finally {
			connection.close();
		}
	}
}
