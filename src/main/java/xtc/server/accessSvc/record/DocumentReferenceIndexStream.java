/*
 * Turns an index iterator's keys into a stream of document IDs. It reads one entry ahead so that
 * hasNext can answer without losing a key. The iterator is closed and dropped once a null key
 * appears or close is called, and after that every fetch returns null.
 */
package xtc.server.accessSvc.record;

import org.apache.log4j.Logger;

import xtc.driver.DocID;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.Stream;

public class DocumentReferenceIndexStream implements Stream<DocID>{

	private static final Logger log = Logger.getLogger(DocumentReferenceIndexStream.class);
	private IndexIterator iterator;
	private DocID next;
	private boolean first = true;
	
	public DocumentReferenceIndexStream(IndexIterator iterator) {
		super();
		this.iterator = iterator;
	}

	public void close() {
		try {
			if (iterator != null) iterator.close();
			iterator = null;
		} catch (IndexAccessException e) {
			log.error(e);
		}
	}

	public boolean hasNext() throws DocumentException {
		if (next == null) next = fetchNext();
		if (next != null) return true;
		return false;
	}

	public DocID next() throws DocumentException {
		if (next == null) {
			if (!hasNext()){
				close();
				throw new DocumentException("No more entries left.");
			}
		}
		DocID deliver = next;
		next = fetchNext();
		return deliver;
	}


	private DocID fetchNext() throws DocumentException {
		try{
			if (iterator == null)
				return null;
			// The iterator is assumed to start on its first entry, so the first fetch reads the
			// current key without advancing, and later fetches step forward first.
			if (!first)
				iterator.next();
			else
				first = false;
			byte[] key = iterator.getKey();
			// A null key marks the end of the entries.
			if (key == null){
				close();
				return null;
			}
			return DocID.fromBytes(key);
		}catch(IndexAccessException e){
			throw new DocumentException(e);
		}
	}

}
