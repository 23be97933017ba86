package xtc.server.accessSvc.full;

import xtc.server.accessSvc.idxMgr.content.ContentIndex;
import xtc.server.accessSvc.idxMgr.content.impl.ContentIndexImpl;
import xtc.server.accessSvc.idxMgr.element.ElementIndex;
import xtc.server.accessSvc.idxMgr.element.impl.ElementIndexImpl;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.impl.BPlusIndex;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.locking.services.EdgeLockService;
import xtc.server.taSvc.locking.services.NodeLockService;
import xtc.server.util.compression.TextCompressorBuilder;

/**
 * The full storage: every node of a document is a record (key: DeweyID, value: see
 * {@link FullRecordAccess}) in a document index of its own. The store holds what all
 * collections stored this way share: the index access, the lock services, the dictionary and
 * the element and content indexes.
 */
public class FullStore {

	protected final BufferManager bufferManager;

	/** Access to the document indexes. */
	protected final Index index;

	protected final DictionaryMgr dictionary;

	protected final NodeLockService<?> nls;

	protected final EdgeLockService els;

	protected final TextCompressorBuilder compressorBuilder;

	protected final ElementIndex<FullNode> elementIndex;

	protected final ContentIndex<FullNode> contentIndex;

	/**
	 * The dictionary and both lock services are kept as passed in; everything else is built here
	 * on the one buffer manager.
	 */
	public FullStore(final BufferManager bufferManager, final DictionaryMgr dictionary, final NodeLockService<?> nls,
			final EdgeLockService els) {
		this.bufferManager = bufferManager;
		// The document indexes are B+ trees that use the same buffer manager the store was given,
		// as the compressor and the element and content indexes do.
		this.index = new BPlusIndex(bufferManager);
		this.dictionary = dictionary;
		this.nls = nls;
		this.els = els;
		this.compressorBuilder = new TextCompressorBuilder(bufferManager);
		// The element and content indexes are typed to FullNode, the node class of this storage.
		this.elementIndex = new ElementIndexImpl<FullNode>(bufferManager);
		this.contentIndex = new ContentIndexImpl<FullNode>(bufferManager);
	}

	public Index getIndex() {
		return index;
	}

	public DictionaryMgr getDictionary() {
		return dictionary;
	}
}
