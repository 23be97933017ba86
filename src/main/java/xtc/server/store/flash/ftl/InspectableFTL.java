package xtc.server.store.flash.ftl;

/**
 * This interface defines common functions to get information about the FTL.
 * <p>Since it should be probable to implement this interface in an extra component, that decorates an {@link FTL},
 * interface {@link InspectableFTL} was defined.
 *
 */
public interface InspectableFTL {

	/**
	 * Returns the number of pages currently available in the associated FTL object.
	 * @return the number of pages
	 */
	public int getPageCount();

	/**
	 * Returns the number of logical pages that already contain data.
	 * @return the number of logical pages that already contain data
	 */
	public int getAllocatedPageCount();

	/**
	 * Returns the number of pages that can be written without erase of a physical page.
	 * @return the number of pages that can be written without erase of a physical page
	 */
	public int getFreePageCount();

	/**
	 * Returns the size of a page in bytes.
	 * @return the size of a page in bytes
	 */
	public int getPageSize();
}
