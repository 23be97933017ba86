/*
 * Walks top-down like TreeWalker, notifying each node, but never descends below a
 * QgmTupleVariable. It overrides the recursive step, so boundary class names are checked only at
 * the root by the public entry point.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;

public class OperatorFragmentTreeWalker extends TreeWalker {

	//does not descend below tuple variables
	protected void traverseTopDown(Matchable rootNode, LightID  deweyId) throws XQueryException {
		
		//Visit node
		notifyNode(rootNode, deweyId);
		//Walk recursively through child-nodes
		if(!(rootNode instanceof QgmTupleVariable)){
			// Children get consecutive IDs; under root 1 they are 1.2, then 1.3.
			deweyId = deweyId.createChild(); 
		for(int i = 0; i < rootNode.getChildren().size(); i++){
			Matchable child = rootNode.getChildren().get(i);
			
			traverseTopDown(child, deweyId);
			deweyId = deweyId.createNextSibling();
		}
		}
	}
}
