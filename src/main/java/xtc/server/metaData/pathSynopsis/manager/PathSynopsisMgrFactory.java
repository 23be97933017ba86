/*
 * Builds PathSynopsisMgr05 managers around a path synopsis that one converter either loads from a
 * page, creates fresh in a container, or prepares for bulk loading. The converter is created once
 * over the given buffer manager and handed to every manager built here. Bulk loading takes two
 * calls: bulkPrepare returns a bare PathSynopsis to be filled, and bulkCreate writes its nodes out
 * before wrapping it in a manager.
 */
package xtc.server.metaData.pathSynopsis.manager;

import xtc.server.metaData.pathSynopsis.converter.PathSynopsisConverter;
import xtc.server.metaData.pathSynopsis.converter.PathSynopsisConverterImpl;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtransaction;

/**
 * The PathSynopsisMgrFactory provides methods to create the path synopsis manager.
 *
 */
public class PathSynopsisMgrFactory {
	private final PathSynopsisConverter psc;
	
	public PathSynopsisMgrFactory(BufferManager bufferManager){
		psc = new PathSynopsisConverterImpl(bufferManager);
	}
	
	public PathSynopsisMgr load(XTCtransaction transaction, 
						 DictionaryMgr dictionary,
						 PageID psID) throws DocumentException {
		return new PathSynopsisMgr05(psc, dictionary, 
				psc.loadPathSynopsis(transaction, dictionary, psID));
	}
	
	public PathSynopsisMgr create(XTCtransaction transaction, 
						   		  DictionaryMgr dictionary,
						   		  int containerID) throws DocumentException  {
		return new PathSynopsisMgr05(psc, dictionary, 
				psc.createPathSynopsis(transaction, containerID));
	}

	public PathSynopsis bulkPrepare(XTCtransaction transaction, 
								  int containerID) throws DocumentException {
		return psc.createPathSynopsis(transaction, containerID);
	}
	
	public PathSynopsisMgr bulkCreate(XTCtransaction transaction, 
								   DictionaryMgr dictionary,
								   int containerID,
								   PathSynopsis ps) throws DocumentException {
		// Writes the synopsis's nodes through the converter, passing its highest PCR, before the
		// manager is built around the same object.
		psc.appendNodes(transaction, ps, ps.getMaxPCR()); 
		return new PathSynopsisMgr05(psc, dictionary, ps);
	}
}
