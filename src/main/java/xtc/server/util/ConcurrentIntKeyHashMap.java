package xtc.server.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe hash map from int keys to values.
 */
public class ConcurrentIntKeyHashMap<V> {

	private final ConcurrentHashMap<Integer, V> map;

	public ConcurrentIntKeyHashMap() {
		map = new ConcurrentHashMap<Integer, V>();
	}

	public ConcurrentIntKeyHashMap(int initialCapacity) {
		map = new ConcurrentHashMap<Integer, V>(initialCapacity);
	}

	/**
	 * @return the value of the key, or null if the key is not in the map
	 */
	public V get(int key) {
		return map.get(key);
	}

	/**
	 * @return the former value of the key, or null
	 */
	public V put(int key, V value) {
		// ConcurrentHashMap stores no nulls, so a null value throws NullPointerException; that is
		// why null from get() means the key is absent.
		return map.put(key, value);
	}

	public int size() {
		return map.size();
	}
}
