/*
 * Declares the contract for a stored binary item: a DBItem whose content is read and written as
 * byte streams within a transaction, which can be deleted, and which carries statistics and
 * materializable items keyed by class like collections and locators.
 */
package xtc.server.metaData;

import java.io.InputStream;

import xtc.server.metaData.materialize.Materializable;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.XTCtransaction;

public interface BlobHandle extends DBItem {
	public void calculateStatistics(final XTCtransaction ta) throws DocumentException;

	public <T extends Materializable> void set(final XTCtransaction transaction, final T item) throws DocumentException;
	public <T extends Materializable> T get(final XTCtransaction transaction, final Class<T> item) throws DocumentException;
	public <T extends Materializable> T check(final XTCtransaction transaction, final Class<T> item) throws DocumentException;
	public <T extends Materializable> void remove(final XTCtransaction transaction, final Class<T> item) throws DocumentException;

	public InputStream read(final XTCtransaction ta) throws DocumentException;

	/**
	 * Content is taken from the given stream under the given transaction.
	 */
	public void write(final XTCtransaction transaction, final InputStream in) throws DocumentException;

	public void delete(final XTCtransaction ta) throws DocumentException;
}
