package xtc.server.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe hash map from keys to int values. An absent key reads as -1, so -1 cannot be
 * stored as a value.
 */
public class ConcurrentIntValueHashMap<K> {

	/** the value returned for a key that is not in the map */
	public static final int NOT_FOUND = -1;

	private final ConcurrentHashMap<K, Integer> map;

	public ConcurrentIntValueHashMap() {
		map = new ConcurrentHashMap<K, Integer>();
	}

	public ConcurrentIntValueHashMap(int initialCapacity) {
		map = new ConcurrentHashMap<K, Integer>(initialCapacity);
	}

	/**
	 * @return the value of the key, or -1 if the key is not in the map
	 */
	public int get(K key) {
		Integer value = map.get(key);
		return (value == null) ? NOT_FOUND : value;
	}

	/**
	 * @return the former value of the key, or -1 if it had none
	 */
	public int put(K key, int value) {
		// Storing -1 is not refused, but get() then reports it the same as an absent key.
		Integer old = map.put(key, value);
		return (old == null) ? NOT_FOUND : old;
	}

	/**
	 * Sets the value only if the key is not in the map yet (atomically).
	 * 
	 * @return the value the key already had, or -1 if this call stored the value
	 */
	public int putIfAbsent(K key, int value) {
		// Unlike put(), -1 here means this call stored the value. Any other result is the value
		// the key already had, and nothing was changed.
		Integer old = map.putIfAbsent(key, value);
		return (old == null) ? NOT_FOUND : old;
	}

	public Set<K> keySet() {
		return map.keySet();
	}

	public int size() {
		return map.size();
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
