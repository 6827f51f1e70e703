// Stand-in for the host's name resolver: walks metadata objects and everything they hold and resolves the connection references in them (a relational record's or a Hive environment's connection, given by name) with the strategy bound to the strategy type.
package com.valmeto.platform.utils.namerefresolver.impl;

import com.valmeto.adapter.Hive.HiveConnectInfo;
import com.valmeto.imf.icore.IMFObject;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.runtime.hadoop.HiveExecutionEnvironment;
import com.valmeto.metadata.relational.datarecord.RelationalRecord;
import com.valmeto.platform.utils.namerefresolver.NameRefTransformer;
import com.valmeto.platform.utils.namerefresolver.NameResolutionException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class NameRefTransformerImpl implements NameRefTransformer {
	/** The property that names the strategy type a strategy is bound under. */
	public static final String STRATEGY_TYPE = "com.valmeto.metadata.common.annotation.strategytype";
	/** The strategy type of connection references. */
	private static final String EDR = "EDR";

	private final Map<String, EdrNameRefTransformerStrategyImpl> strategies = new HashMap<String, EdrNameRefTransformerStrategyImpl>();

	/** Binds the strategy under the strategy type that the properties name. */
	public void bindTransformer(Map<String, String> properties, EdrNameRefTransformerStrategyImpl strategy) {
		strategies.put(properties.get(STRATEGY_TYPE), strategy);
	}

	@Override
	public void resolveNames(List<Object> objects) throws NameResolutionException {
		Map<Object, Boolean> seen = new IdentityHashMap<Object, Boolean>();
		Deque<Object> pending = new ArrayDeque<Object>();
		for (Object object : objects) {
			if (object != null) {
				pending.push(object);
			}
		}
		while (!pending.isEmpty()) {
			Object object = pending.pop();
			if (seen.put(object, Boolean.TRUE) != null) {
				continue;
			}
			if (object instanceof Collection) {
				for (Object element : (Collection<?>) object) {
					if (element != null) {
						pending.push(element);
					}
				}
			} else if (object instanceof IMFObject) {
				resolve((IMFObject) object);
				for (Object held : heldObjects(object)) {
					pending.push(held);
				}
			}
		}
	}

	private void resolve(IMFObject object) throws NameResolutionException {
		if (object instanceof RelationalRecord) {
			RelationalRecord record = (RelationalRecord) object;
			record.setConnection(resolve(record.getConnection(), record.getConnectionName()));
		} else if (object instanceof HiveExecutionEnvironment) {
			HiveExecutionEnvironment environment = (HiveExecutionEnvironment) object;
			ConnectInfo connection = resolve(environment.getConnection(), environment.getConnectionName());
			if (connection != null && !(connection instanceof HiveConnectInfo)) {
				throw new NameResolutionException("NRR_003", "Connection " + environment.getConnectionName()
						+ " of execution environment " + environment.getName() + " is not a Hive connection");
			}
			environment.setConnection((HiveConnectInfo) connection);
		}
	}

	/** A connection already set is kept, and checked; otherwise the named one is looked up. */
	private ConnectInfo resolve(ConnectInfo connection, String name) throws NameResolutionException {
		if (connection == null && (name == null || name.length() == 0)) {
			return null;
		}
		EdrNameRefTransformerStrategyImpl strategy = strategies.get(EDR);
		if (strategy == null) {
			throw new NameResolutionException("NRR_001", "No strategy is bound to resolve connection references");
		}
		return connection != null ? strategy.validateConnection(connection) : strategy.resolveConnection(name);
	}

	/** The objects held in the fields of a metadata object, except the object that contains it. */
	private static List<Object> heldObjects(Object object) {
		List<Object> held = new ArrayList<Object>();
		for (Class<?> type = object.getClass(); type != IMFObject.class && type != null; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
					continue;
				}
				try {
					field.setAccessible(true);
					Object value = field.get(object);
					if (value instanceof IMFObject || value instanceof Collection) {
						held.add(value);
					}
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return held;
	}
}
