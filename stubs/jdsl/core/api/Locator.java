// Stand-in for the jdsl library (no Maven registry serves it): only what this project calls,
// written from its callers.
package jdsl.core.api;

/**
 * Handle of one entry of a {@link PriorityQueue}: stays valid while the entry is in the queue.
 */
public interface Locator {

	Object key();

	Object element();
}
