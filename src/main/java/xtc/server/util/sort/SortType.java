package xtc.server.util.sort;

/**
 * Kinds of sorts: all in memory, in memory with runs written to temp files, or none (the items
 * come back in the order they were added).
 */
public enum SortType {
	/**
	 * SortMerge treats Internal and External alike and rejects NoSort.
	 */
	Internal, External, NoSort
}
