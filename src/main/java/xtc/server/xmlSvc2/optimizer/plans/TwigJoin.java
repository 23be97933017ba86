package xtc.server.xmlSvc2.optimizer.plans;

import java.util.ArrayList;

import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.metaData.Collection;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.AbstractTwigOptNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjSpecification;

/**
 * Represents a Hqigjoin/Twigstack operator.
 */
public class TwigJoin extends AbstractPlan{
	
	/** The root of the twig graph. */
	private AbstractTwigOptNode root;
	
	/** A list containing the tuple variables of the access succeeding operators. */
	private ArrayList<QgmTupleVariable> tupleVariables;	
	
	/** All twig nodes of this join as an arraylist. */
	private ArrayList<AbstractTwigOptNode> twigNodes;
	
	/**
	 * Only the explicit constructor sets this; otherwise it is null.
	 */
	private QgmHtjSpecification htjSpec;

	private boolean childContext;

	private SimplePathExpr pathExpr;

	private Collection<?> collection;
	
	public QgmHtjSpecification getHtjSpec() {
		return this.htjSpec;
	}

	/**
	 * Constructs a Twigstack operator.
	 * @param qgmID the qgm id
	 * @param sortingSpecification the sorting specification of the operator
	 * @param projectionSpecification the projection specification of the operator
	 * @param predicate the predicate of the operator
	 */
	TwigJoin(int qgmID, QgmSortingSpecification sortingSpecification,
						QgmProjectionSpecification projectionSpecification,QgmExpression predicate) throws PlanCreationException{
		// The tuple variable list stays null here, so addTupleVariable and clone need
		// setTupleVariables first.
		super( qgmID, sortingSpecification, projectionSpecification, predicate);
		
		twigNodes = new ArrayList<AbstractTwigOptNode>();
	}
	
	/**
	 * Constructs a Twigstack operator explicitly.
	 */
	TwigJoin(int qgmID, QgmSortingSpecification sortingSpecification,
						QgmProjectionSpecification projectionSpecification,QgmExpression predicate,
						ArrayList<QgmTupleVariable> tupleVariables,QgmHtjSpecification htjSpec)throws PlanCreationException{
		
		// Both lists are kept by reference. twigNodes stays null, so the twig node methods need it
		// to be filled first.
		super( qgmID, sortingSpecification, projectionSpecification, predicate);
		this.tupleVariables = tupleVariables;
		this.htjSpec = htjSpec;
	}
	
	/**
	 * Creates a copy of the plan, cloning the TwigOptNode tree too.
	 */
	public Plan clone(){
		try{
			TwigJoin join = (TwigJoin)super.clone(this);
			join.childContext = this.childContext;
			
			ArrayList<QgmTupleVariable> tupVars = new ArrayList<QgmTupleVariable>();
			// A variable that fails to clone is printed and left out of the copy.
			for(QgmTupleVariable tupleVariable : this.getTupleVariables()){
				try {
					tupVars.add((QgmTupleVariable)tupleVariable.clone(new CloningContext(), true));
				} catch (XQueryException e) {
					e.printStackTrace();
				}
			}
			
			// The node list is rebuilt from the cloned tree, so the copy's nodes belong to its own
			// tree and not the original's.
			ArrayList<AbstractTwigOptNode> nodes = new ArrayList<AbstractTwigOptNode>();
			if(this.root!=null){
				join.root = this.root.clone();
			}
			if(join.root!=null){
				nodes = fillNodeList(join.root,nodes);
			}
			join.twigNodes = nodes;
			join.setTupleVariables(tupVars);
			// The path expression is shared with the original, not copied.
			join.setPathExpr(pathExpr);
			return join;

		}catch(PlanCreationException e){
			// Callers get null when cloning fails.
			return null;
		}
	}
	
	/**
	 * Lists nodes in pre-order: a root R with children X (which has child Y) and Z gives R, X, Y,
	 * Z. A start node that has a parent is not itself added.
	 */
	private ArrayList<AbstractTwigOptNode> fillNodeList(AbstractTwigOptNode root,ArrayList<AbstractTwigOptNode> nodes){
		if(root.getParent()==null){
			nodes.add(root);
		}
		for(AbstractTwigOptNode node:root.getChildren()){
			nodes.add(node);
			fillNodeList(node,nodes);
		}
		return nodes;
	}
	
	/**
	 * Always false, even for the same instance. It overloads rather than overrides Object.equals.
	 */
	public boolean equals(Plan plan){
		return false;
	}
	
	/**
	 * Gets the twig root of the join operator.
	 * @return the twig root
	 */
	public AbstractTwigOptNode getTwigRoot(){
		return this.root;
	}

	/**
	 * Sets a new twig root for the join operator.
	 * @param root the new twig root
	 */
	public void setTwigRoot(AbstractTwigOptNode root){
		this.root = root;
	}

	/**
	 * Gets the tuple variables of this join.
	 * @return the tuple variables of this join as ArrayList
	 */
	public ArrayList<QgmTupleVariable> getTupleVariables(){
		return this.tupleVariables;
	}

	/**
	 * Sets new tuple variables for the join.
	 * @param tupleVariables new ArrayList containing tuple variables
	 */
	public void setTupleVariables(ArrayList<QgmTupleVariable> tupleVariables){
		this.tupleVariables = tupleVariables;
	}
	
	/**
	 * Defines, if the twig stack source expressions are defined in child context or as normal stream.
	 * @param child true	child context
	 * 				false	normal (descendant) context
	 */
	public void setChildContext(boolean child){
		this.childContext = child;
	}
	
	/**
	 * Checks if the twig stack source expressions are defined in child context or as normal stream.
	 * @return true	child context
	 * 		   false normal (descendant) context
	 */
	public boolean isChildContext(){
		return childContext;
	}
	
	/**
	 * Adds a new tuple variable to the twig stack source list.
	 * @param variable the new QgmTupelvariable
	 */
	public void addTupleVariable(QgmTupleVariable variable){
		this.tupleVariables.add(variable);
	}
	
	/**
	 * Adds a new twig node to the twig node list of the join.
	 * @param node the new twig node 
	 */
	public void addTwigNode(AbstractTwigOptNode node){
		twigNodes.add(node);
	}
	
	/**
	 * Gets the number of twig nodes of this join operator.
	 * @return the number of twig nodes
	 */
	public int getNoTwigNodes(){
		return twigNodes.size();
	}
	
	/**
	 * Gets the twig node of this join with the number no.
	 * @param no the twig node number
	 * @return the twig node with the number no, or null if there is none
	 */
	public AbstractTwigOptNode getTwigNode(int no){
		// Only an index at or past the end yields null. A negative index still throws.
		return (no < twigNodes.size())?twigNodes.get(no):null;
	}
	
	/**
	 * Gets all twig nodes of the join.
	 * @return the twig nodes as arraylist.
	 */
	public ArrayList<AbstractTwigOptNode> getTwigNodes(){
		return this.twigNodes;
	}
	
	/**
	 * Removes the node from the list only. The twig tree under root is left unchanged.
	 */
	public void remove(AbstractTwigOptNode node){
		twigNodes.remove(node);
	}
	
	public  void accept(PlanVisitor visitor) throws VisitorException{
		visitor.visit(this);
	}
	
	public SimplePathExpr getPathExpr() {
		return pathExpr;
	}

	public void setPathExpr(SimplePathExpr pathExpr) {
		this.pathExpr = pathExpr;
	}

	public void setCollection(Collection<?> collection) {
		this.collection = collection;
	}

	public Collection<?> getCollection() {
		return collection;
	}

}
