// Stand-in for the jdsl library (no Maven registry serves it): only what this project calls,
// written from its callers.
package jdsl.core.ref;

import java.util.Comparator;

/**
 * Orders keys that are {@link Comparable} by their own compareTo.
 */
public class ComparableComparator implements Comparator<Object> {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public int compare(Object o1, Object o2) {
		return ((Comparable) o1).compareTo(o2);
	}
}
