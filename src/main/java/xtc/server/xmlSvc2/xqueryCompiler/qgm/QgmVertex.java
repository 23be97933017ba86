package xtc.server.xmlSvc2.xqueryCompiler.qgm;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;

/**
 * A node of the query graph. Implementations may cache their signature; signalModification is
 * where such a cache must be dropped.
 */
public interface QgmVertex extends Matchable {
	
	/**
	 * Produces a signature string representing this node, the descendants 
	 * and the edges to the children.
	 * @return A signature string representing this node, the descendants 
	 *         and the edges to the children.
	 */
	StringBuilder getSignature() throws XQueryException;
	
	/** 
	 * Signals node(s) that value(s) of this node a modified 
	 * and any cached value is invalid.
	 */ 
	void signalModification();
	
	/**
	 * Formats the QGM instance as an XML fragment string.
	 * @param indentation Indentation string
	 * @return Formatted QGM instance
	 */
	String toXmlString(String indentation);
	
}
