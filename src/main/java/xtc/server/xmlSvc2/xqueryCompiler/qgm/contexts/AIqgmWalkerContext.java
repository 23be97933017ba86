/*
 * Collects auto-index candidates per collection while the QGM is walked, keeping one AIpath per
 * collection. addDocPath or addAccess creates that AIpath the first time a collection is seen, and
 * addAccess feeds each step into it. finish and then addToContext must be called in that order to
 * refine the candidates and register them with the query context.
 */
package xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import xtc.server.metaData.Collection;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;

public class AIqgmWalkerContext {

	private XTCxqueryContext context = null;

	/**
	 * HashMap, so collections are processed in no fixed order.
	 */
	private Map<Collection<?>, AIpath> candidateIndexes = null;

	private static final Logger log = Logger.getLogger(AIqgmWalkerContext.class
			.getName());

	public AIqgmWalkerContext(XTCxqueryContext context) {
		this.context = context;
		this.candidateIndexes = new HashMap<Collection<?>, AIpath>();
	}

	public XTCxqueryContext getXqueryContext() {
		return this.context;
	}

	/**
	 * The consumer given on first sight becomes the AIpath's starting consumer; later calls for
	 * the same collection change nothing.
	 */
	public void addDocPath(Collection<?> collection, int consumer) {
		if (!this.candidateIndexes.containsKey(collection)) {
			this.candidateIndexes.put(collection, new AIpath(consumer));
		}
	}

	public void addAccess(Collection<?> collection, int contextId,
			int consumer, String vocabularyName, int vocID, int axis,
			boolean sequence, boolean attribute, boolean cas) {

		// Accesses for an unseen collection still proceed; the AIpath is created with this call's
		// consumer.
		if (!this.candidateIndexes.containsKey(collection)) {
			this.candidateIndexes.put(collection, new AIpath(consumer));
			if (log.isDebugEnabled()) {
				log.debug("addAccess: locator not found but adding path steps?");
			}
		}

		try {
			this.candidateIndexes.get(collection).addPathElement(contextId,
					consumer, vocabularyName, vocID, axis, sequence, attribute,
					cas);
		} catch (XQueryException e) {
			// The exception is printed and not passed on, so a failed step leaves the walk
			// running.
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		final StringBuilder out = new StringBuilder();
		out.append("");
		for (Collection<?> loc : this.candidateIndexes.keySet()) {
			AIpath path = this.candidateIndexes.get(loc);
			out.append(loc.getName() + "->" + path.toString() + "\n");
		}
		return out.toString();
	}

	public void finish() throws DocumentException, XQueryException {
		for (Collection<?> locator : this.candidateIndexes.keySet()) {
			this.candidateIndexes.get(locator).finish(locator, this.context);
		}
	}

	public void addToContext() throws DocumentException, XQueryException {
		for (Collection<?> locator : this.candidateIndexes.keySet()) {
			this.candidateIndexes.get(locator).addToContext(locator,
					this.context);
		}
	}

}
