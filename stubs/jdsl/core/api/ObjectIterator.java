// Stand-in for the jdsl library (no Maven registry serves it): only what this project calls,
// written from its callers.
package jdsl.core.api;

/**
 * Iterator over plain objects.
 */
public interface ObjectIterator {

	boolean hasNext();

	Object nextObject();
}
