package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;

public class TreeWalker {

	private ArrayList<MatchableObserver> observers;
	
	/**
	 * Both names are compared with getSimpleName(). boundaryMatchable stops before the matching
	 * node is reported, while boundaryMatchableInc reports it and then skips its children.
	 */
	private String boundaryMatchable;
	private String boundaryMatchableInc;
	
	public void setBoundaryMatchable(String boundaryMatchable) {
		this.boundaryMatchable = boundaryMatchable;
	}
	
	public void setBoundaryMatchableInc(String boundaryMatchableInc) {
		this.boundaryMatchableInc = boundaryMatchableInc;
	}
	
	/**
	 * Default constructor initializing the ArrayList
	 */
	public TreeWalker() {
		observers = new ArrayList<MatchableObserver>();
	}

	/**
	 * Registers an observer to this TreeWalker. The observer's notifyNodeFound is called whenever the
	 * walker encounters a node.
	 */
	public void register(MatchableObserver observer) {
		observers.add(observer);
	}
	
	/**
	 * Removes an observer from this TreeWalker
	 */ 
	public void unregister(MatchableObserver observer) {
		// Removes only the first registration of the observer.
		observers.remove(observer);
	}

	/**
	 * Bottom-up traversal of a Qgm-operator tree starting in given root node.
	 * Will notify all registered observers for each encountered node of this, starting at
	 * the deepest children, processing upwards to the given root node.
	 * 
	 * @param matchable The operator tree structure that will be walked
	 */
	public void traverseBottomUp(Matchable matchable) throws XQueryException{
		// The start node always gets the root ID "1".
		traverseBottomUp(matchable, new LightID());
	}
	
	
	private final void traverseBottomUp(Matchable rootNode, LightID deweyId) throws XQueryException {
		
		String retraversalClass = null;
		// Children are walked before their parent is notified. The pass repeats while the node's
		// own retraverse flag is set, for at most 3 passes. notifyNode's return value is not used
		// here.
		int steps = 0;
		//Walk down the tree and store children
		do {
			steps++;
			if(rootNode.getRetraverse()){
				// Clears the flag at the start of each pass, so only a flag set again during this
				// pass causes another one.
				rootNode.setRetraverse(false);
			}
			ArrayList<Matchable> children = rootNode.getChildren();
			// Each pass hands out the same IDs again, starting at deweyId's first child.
			LightID newDeweyID = deweyId.createChild();
			
			for(int i = 0; i < children.size(); i++){
				Matchable child = children.get(i);
				traverseBottomUp(child, newDeweyID);
				newDeweyID = newDeweyID.createNextSibling();
			}
			
			//Visit node
			notifyNode(rootNode, deweyId);
		} while(rootNode.getRetraverse() && steps < 3); //TODO restrict number of retraversals to 3 until we determine a good heuristic
	}
	
	/**
	 * Top-down traversal of a Qgm-operator tree starting in given root node.
	 * Will notify all registered observers for each encountered node of this, starting at
	 * the root node, processing downwards to the children of the given root node.
	 * 
	 * @param matchable The operator tree structure that will be walked
	 */
	final public void traverseTopDown(Matchable matchable) throws XQueryException{
		
		// When the start node matches, nothing is reported at all.
		if(boundaryMatchable != null && matchable.getClass().getSimpleName().equals(boundaryMatchable)) {
			//traversal is stopped
			return;
		}
		traverseTopDown(matchable, new LightID());
	}
	
	
	protected void traverseTopDown(Matchable rootNode, LightID deweyID) throws XQueryException {
		
		if(boundaryMatchable != null && rootNode.getClass().getSimpleName().equals(boundaryMatchable)) {
			//traversal is stopped
			return;
		}
		//Visit node
		notifyNode(rootNode, deweyID);
		
		// The node has already been reported at this point; only its subtree is skipped.
		if(boundaryMatchableInc != null && rootNode.getClass().getSimpleName().equals(boundaryMatchableInc)) {
			//traversal is stopped in an inclusive manner
			return;
		}
		
		//Walk recursively through child-nodes
		deweyID = deweyID.createChild(); 
		// getChildren() is called again on every iteration, so the loop re-reads the list if it
		// changes during the walk.
		for(int i = 0; i < rootNode.getChildren().size(); i++){
			Matchable child = rootNode.getChildren().get(i);
			
			
			{
			traverseTopDown(child, deweyID);
			}
			
			deweyID = deweyID.createNextSibling();
		}
	}
	
	//once an observer requests a retraversal the remaining observers are not asked for it anymore
	protected final boolean notifyNode(Matchable matchable, LightID deweyId) throws XQueryException {
		// Once an observer returns true, observers after it are not called for this node at all.
		// Registration order therefore decides which observers see the node.
		boolean retraverse = false;
		for(MatchableObserver o : observers){
			if(!retraverse)
				retraverse = o.notifyNodeFound(matchable, deweyId);
		}
		return retraverse;
	}
}
