package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.MatchableVisitor;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;

/**
 * A node of a tree that can be traversed by the tree walkers and matched by the pattern rule engine.
 */
public interface Matchable {

	/**
	 * Returns the list of children for this entity.
	 *  
	 * @return the list of children for this entity
	 * @throws XQueryException 
	 */
	ArrayList<Matchable> getChildren() throws XQueryException;
	
	/**
	 * Returns the parent of this entity
	 * @return the parent
	 * @throws XQueryException 
	 */
	Matchable getParent() throws XQueryException;

	/**
	 * Sets the parent of this entity
	 */
	void setParent(Matchable parent);
	
	/**
	 * Replaces a child of this entity by another one.
	 * 
	 * @param oldChild
	 * @param newChild
	 */
	void replaceChild(Matchable oldChild, Matchable newChild) throws XQueryException;
	
	//TODO NEED to be cleared up and adapted to use this new interface 
	public Matchable clone(CloningContext context, boolean forceFragment) throws XQueryException;
	
	/**
     * Yields a string representation of this node.<br>
     * <br>
     * The string summarizes the most relevant information of this node. Subclasses
     * should override this method for a more extensive and individual representation.
     *
     * @return The string representation
     */
    public String toString();
	
    /**
     * Allows to communicate in a matching run or parse iteration that a fragment has been found
     * but further traversion of the tree is needed to do more updates and checks
     * 
     * @param retraverse - true if Matchable will be regarded during the next iteration
     */
    public void setRetraverse(boolean retraverse);

	/**
	 *  
	 * @see setRetraverse
	 * @return
	 */
	public boolean getRetraverse();
	
	/**
	 * is this matchable equals to another one = consistency test
	 * object does not exists anymore... having two object covering the same data is consistency violation 
	 * 
	 * @param matchable node to compare
	 * @return if both objects represent the same node
	 * @throws XQueryException
	 */
	public boolean isEqual(Matchable matchable) throws XQueryException;
	
	/**
	 * This is a separate entry point from TreeWalker. TreeWalker reaches nodes only through
	 * getChildren and reports them to MatchableObserver instances. traverseBottomUp reads
	 * getRetraverse after each visit and clears it with setRetraverse before each pass.
	 */
	public void accept(MatchableVisitor matchableVisitor) throws XQueryException;
}
