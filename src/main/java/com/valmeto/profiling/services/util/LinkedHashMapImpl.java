package com.valmeto.profiling.services.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A LinkedHashMap that holds at most a given number of entries: adding one more removes the
 * eldest, which in access order is the least recently used.
 */
public class LinkedHashMapImpl<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;

	private final int maxEntries;

	public LinkedHashMapImpl(int initialCapacity, float loadFactor, boolean accessOrder, int maxEntries) {
		super(initialCapacity, loadFactor, accessOrder);
		this.maxEntries = maxEntries;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > maxEntries;
	}
}
