package xtc.server.taSvc.locking.services;

/**
 * The edges of a tree node that can be locked: the ones to its siblings and to its first and last
 * child.
 */
public enum Edge {
	/**
	 * Edge locks are named by name(), so renaming a constant changes its lock name.
	 */
	PREV_SIBLING, NEXT_SIBLING, FIRST_CHILD, LAST_CHILD
}
