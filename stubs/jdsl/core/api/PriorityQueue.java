// Stand-in for the jdsl library (no Maven registry serves it): only what this project calls,
// written from its callers.
package jdsl.core.api;

/**
 * Priority queue of (key, element) entries ordered by key, smallest first.
 */
public interface PriorityQueue {

	/**
	 * Adds an entry.
	 * 
	 * @return the locator of the new entry
	 */
	Locator insert(Object key, Object element);

	/**
	 * Removes the entry with the smallest key.
	 * 
	 * @return its element, or null if the queue is empty
	 */
	Object removeMin();

	/**
	 * Gives the entry of the locator a new key (which may be the old key object, changed in
	 * place) and restores the order.
	 * 
	 * @return the old key
	 */
	Object replaceKey(Locator locator, Object key);

	/**
	 * @return the keys of all entries, in no particular order
	 */
	ObjectIterator keys();

	int size();
}
