package xtc.server.store.flash.ftl.page;

import xtc.server.store.StoreException;

public interface MasterPage extends Page {
	
	/**
	 * change the pageNo of the current Information Page. This should only be used, if the FTL writes a new Information Page.
	 */
	public void updateInfoPageNo(int infoPageNo)  throws StoreException;
	/**
	 * Returns the page number set by the last updateInfoPageNo.
	 */
	public int getCurrentInfoPageNo();
}
