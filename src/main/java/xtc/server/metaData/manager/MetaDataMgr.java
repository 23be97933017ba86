package xtc.server.metaData.manager;

import java.io.InputStream;

import xtc.driver.DocID;
import xtc.driver.PutInfoObject;
import xtc.server.autoIndex.AutoIndexManager;
import xtc.server.metaData.BlobHandle;
import xtc.server.metaData.Collection;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.parser.SubtreeParser;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.ServerException;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XQueryResult;

/**
 * The meta data manager keeps the directory of all stored items (directories, documents,
 * collections and blobs) in the master document and is the entry point to store, find, rename
 * and delete them, and to run queries and procedures on them.
 * <p>
 * Names are paths like "/dir/doc.xml"; a name without a leading '/' is taken relative to the root
 * directory. getCollection returns null for a name that is not stored.
 */
public interface MetaDataMgr {

	/**
	 * Starts the manager inside the boot transaction.
	 * 
	 * @param transaction the boot transaction
	 * @param install true on a new installation: the master document is created; false: the stored
	 *            master document is opened
	 */
	public void start(XTCtransaction transaction, boolean install) throws DocumentException;

	/**
	 * Writes all pending meta data and stops the manager.
	 */
	public void shutdown() throws ServerException;

	/**
	 * Stores a document read from the parser under the target name of the put info object.
	 * 
	 * @return the locator of the new document
	 */
	public Locator<?> putDocument(XTCtransaction transaction, PutInfoObject pio, SubtreeParser parser) throws DocumentException;

	/**
	 * Stores a document that was prepared on the client as a path synopsis followed by its nodes.
	 */
	public void loadDocument(XTCtransaction transaction, InputStream in, String target, int cntNo) throws DocumentException;

	/**
	 * Stores the bytes of the stream as a blob.
	 */
	public void putBlob(XTCtransaction transaction, InputStream in, String name, int cntNo) throws DocumentException;

	/**
	 * @return the blob stored under the name
	 * @throws DocumentException if no blob is stored under the name
	 */
	public BlobHandle getBlob(XTCtransaction transaction, String name) throws DocumentException;

	/**
	 * @return the collection (or single document) stored under the name, or null
	 */
	public Collection<?> getCollection(XTCtransaction transaction, String name) throws DocumentException;

	/**
	 * @return the locator of the document stored under the name
	 * @throws DocumentException if no document is stored under the name
	 */
	public Locator<?> getLocator(XTCtransaction transaction, String name) throws DocumentException;

	/**
	 * @return the locator of the document with the given ID
	 * @throws DocumentException if no document has the ID
	 */
	public Locator<?> getLocator(XTCtransaction transaction, DocID docID) throws DocumentException;

	/**
	 * Renames a document, a blob or a directory (with all that it holds).
	 */
	public void rename(XTCtransaction transaction, String oldName, String newName) throws DocumentException;

	/**
	 * Deletes a document, a blob or an empty directory.
	 */
	public void delete(XTCtransaction transaction, String name) throws DocumentException;

	public void createDirectory(XTCtransaction transaction, String name) throws DocumentException;

	public boolean isDirectory(XTCtransaction transaction, String name) throws DocumentException;

	/**
	 * @return a listing of the temporary documents
	 */
	public String listTemp(XTCtransaction transaction) throws DocumentException;

	public XQueryResult executeXQuery(XTCtransaction transaction, String query, XQueryResult.ResultType resultType, boolean collectPlans) throws XQueryException;

	/**
	 * Parameters are positional. The HTTP servlets pass them in param1, param2 order, and an empty
	 * array when there are none.
	 */
	public XQueryResult executeProcedure(XTCtransaction transaction, String procedureName, String... params) throws ServerException;

	/**
	 * @return the automatic index manager
	 */
	public AutoIndexManager getAutoIndexMgr();

	/**
	 * @return the transaction manager, e.g. for work in a transaction of its own
	 */
	public XTCtaMgr getTaMgr();
}
