package xtc.server.accessSvc.elementless;

import xtc.server.accessSvc.idxMgr.cas.CASIndex;
import xtc.server.accessSvc.idxMgr.cas.impl.CASIndexImpl;
import xtc.server.accessSvc.idxMgr.content.ContentIndex;
import xtc.server.accessSvc.idxMgr.content.impl.ContentIndexImpl;
import xtc.server.accessSvc.idxMgr.element.ElementIndex;
import xtc.server.accessSvc.idxMgr.element.impl.ElementIndexImpl;
import xtc.server.accessSvc.idxMgr.path.PathIndex;
import xtc.server.accessSvc.idxMgr.path.impl.PathIndexImpl;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.impl.BPlusIndex;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisMgrFactory;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.locking.services.EdgeLockService;
import xtc.server.taSvc.locking.services.NodeLockService;
import xtc.server.util.compression.TextCompressorBuilder;

/**
 * The elementless (path-oriented) storage: the records of a document (see
 * {@link ElementlessRecordAccess}) lie in a document index of its own, the paths in a path
 * synopsis per collection. The store holds what all collections stored this way share: the
 * index access, the lock services, the dictionary, the path synopses and the secondary indexes.
 */
public class ElementlessStore {

	/**
	 * The index, compressor builder, path synopsis factory and all secondary indexes below are
	 * created on this one buffer manager.
	 */
	protected final BufferManager bufferManager;

	protected final Index index;

	protected final DictionaryMgr dictionary;

	protected final NodeLockService<?> nls;

	protected final EdgeLockService els;

	protected final TextCompressorBuilder compressorBuilder;

	protected final PathSynopsisMgrFactory pathSynopsisFactory;

	protected final ElementIndex<ElNode> elementIndex;

	protected final ContentIndex<ElNode> contentIndex;

	protected final CASIndex<ElNode> casIndex;

	protected final PathIndex<ElNode> pathIndex;

	public ElementlessStore(final BufferManager bufferManager, final DictionaryMgr dictionary,
			final NodeLockService<?> nls, final EdgeLockService els) {
		this.bufferManager = bufferManager;
		// A single B+ index serves the document indexes of all collections. Each open call passes
		// a root page ID, which picks the tree.
		this.index = new BPlusIndex(bufferManager);
		this.dictionary = dictionary;
		this.nls = nls;
		this.els = els;
		this.compressorBuilder = new TextCompressorBuilder(bufferManager);
		this.pathSynopsisFactory = new PathSynopsisMgrFactory(bufferManager);
		this.elementIndex = new ElementIndexImpl<ElNode>(bufferManager);
		this.contentIndex = new ContentIndexImpl<ElNode>(bufferManager);
		this.casIndex = new CASIndexImpl<ElNode>(bufferManager);
		this.pathIndex = new PathIndexImpl<ElNode>(bufferManager);
	}

	/**
	 * Callers open iterators on this shared index, each with the root page of their own document.
	 */
	public Index getIndex() {
		return index;
	}

	public DictionaryMgr getDictionary() {
		return dictionary;
	}
}
