package xtc.server.accessSvc;

/**
 * Where an index iterator is placed when it is opened, relative to the search key (keys compare
 * with the key type of the index; "prefix" means the key type's prefix comparison, e.g. a
 * DeweyID and all IDs of its subtree). If no entry qualifies, the iterator stands behind the last
 * entry (its key is null).
 */
public enum SearchMode {
	/** The first entry of the index; the search key is not used. */
	FIRST,
	/** The last entry of the index; the search key is not used. */
	LAST,
	/** The last entry whose key is less than the search key. */
	LESS,
	/** The first entry whose key is greater than the search key. */
	GREATER,
	/** The first entry whose key is greater than or equal to the search key. */
	GREATER_OR_EQUAL,
	/** The first entry whose key has the search key as prefix. */
	LEAST_HAVING_PREFIX,
	/** The entry before the first entry whose key has the search key as prefix. */
	LEAST_HAVING_PREFIX_LEFT,
	/** The last entry whose key has the search key as prefix. */
	GREATEST_HAVING_PREFIX,
	/** The first entry after all entries whose key has the search key as prefix. */
	GREATEST_HAVING_PREFIX_RIGHT;
}
