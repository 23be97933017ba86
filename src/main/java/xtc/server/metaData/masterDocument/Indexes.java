package xtc.server.metaData.masterDocument;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.materialize.Materializable;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.parser.FragmentHelper;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.XTCsvrCfg;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * The index definitions of a document or collection, stored as an "indexes" element holding one
 * "index" element per definition. Virtual definitions (auto-index candidates) are kept beside the
 * real ones and are left out by getIdxDefinitions.
 */
public class Indexes implements Materializable {

	private final List<SingleIdxDefinition> idxDefinitions = new ArrayList<SingleIdxDefinition>();

	public Indexes() {
		// Do nothing
	}

	@Override
	public synchronized void init(XTCtransaction transaction, PalNode<?> root) throws DocumentException {
		String name = root.getName(transaction);
		if (!name.equals(XTCsvrCfg.masterDocumentIndexSubTypeTagname)) {
			throw new DocumentException("Expected tag '%s' but found '%s'", XTCsvrCfg.masterDocumentIndexSubTypeTagname, name);
		}
		// Clearing first lets init run again on the same object without doubling the definitions.
		this.idxDefinitions.clear();
		Stream<? extends PalNode<?>> children = root.getChildren(transaction);
		try {
			while (children.hasNext()) {
				PalNode<?> child = children.next();
				// Children with any other tag name are skipped.
				if (SingleIdxDefinition.INDEX_TAG.equals(child.getName(transaction))) {
					SingleIdxDefinition idxDefinition = new SingleIdxDefinition(-1);
					idxDefinition.init(transaction, child);
					this.idxDefinitions.add(idxDefinition);
				}
			}
		} finally {
			// Closed in finally so the stream is released even when a definition fails to
			// initialise.
			children.close();
		}
	}

	@Override
	public synchronized PalNode<?> materialize(XTCtransaction transaction) throws DocumentException {
		FragmentHelper helper = new FragmentHelper(transaction);
		helper.openElement(XTCsvrCfg.masterDocumentIndexSubTypeTagname);
		// Virtual definitions are written too, so they are kept across a store and reload.
		for (SingleIdxDefinition idxDefinition : this.idxDefinitions) {
			helper.insert(idxDefinition.materialize(transaction));
		}
		helper.closeElement();
		return helper.getRoot();
	}

	/**
	 * @return the definitions of the real (not virtual) indexes
	 */
	public synchronized List<SingleIdxDefinition> getIdxDefinitions() {
		// The list is a copy, but the definitions in it are the same objects held here.
		List<SingleIdxDefinition> result = new ArrayList<SingleIdxDefinition>(this.idxDefinitions.size());
		for (SingleIdxDefinition idxDefinition : this.idxDefinitions) {
			if (!idxDefinition.isVirtual()) {
				result.add(idxDefinition);
			}
		}
		return result;
	}

	/**
	 * @return the definitions of all indexes, the virtual ones included
	 */
	public synchronized List<SingleIdxDefinition> getIdxDefinitionsIncludingVirtual() {
		return new ArrayList<SingleIdxDefinition>(this.idxDefinitions);
	}

	public synchronized void add(SingleIdxDefinition idxDefinition) {
		// There is no duplicate check. If an ID is added twice, removeIndex drops only the first
		// match.
		this.idxDefinitions.add(idxDefinition);
	}

	/**
	 * Removes the definition with the given index ID.
	 * 
	 * @return true if a definition was removed
	 */
	public synchronized boolean removeIndex(int idxID) {
		for (Iterator<SingleIdxDefinition> it = this.idxDefinitions.iterator(); it.hasNext();) {
			if (it.next().getID() == idxID) {
				it.remove();
				return true;
			}
		}
		return false;
	}
}
