package xtc.server.util.sort;

import xtc.server.util.ServerException;

/**
 * A sort of key/value items. Items are added, then the sort is finalized, then the items are read
 * back in order until {@link #getNextItem()} returns null; close() frees what the sort holds
 * (e.g. temp files).
 * @see SortItem
 */
public interface Sort {

	/**
	 * direction of a sort
	 */
	public enum SortDirection {
		ASC, DESC
	}

	/**
	 * Items may only be added before finalizeSort.
	 */
	public void addItem(SortItem item) throws ServerException;

	/**
	 * Ends the adding; must be called before the first {@link #getNextItem()}.
	 */
	public void finalizeSort() throws ServerException;

	/**
	 * @return the next item in order, or null when all were read
	 */
	public SortItem getNextItem() throws ServerException;

	/**
	 * Must be called after reading so the resources of the sort are freed. Calling it again does
	 * nothing.
	 */
	public void close();

	/**
	 * @return a text about the state of the sort
	 */
	public String toInfo();
}
