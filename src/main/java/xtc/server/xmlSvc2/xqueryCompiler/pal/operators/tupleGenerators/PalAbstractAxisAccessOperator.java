package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators;

import java.util.NoSuchElementException;

import xtc.server.nodeSvc.stream.Stream;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalExtendedNodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

/**
 * Axis step evaluated for each context item taken from contextItemProvider.
 */
public abstract class PalAbstractAxisAccessOperator extends PalAbstractAccessOperator {

  protected PalTupleGenerator  contextItemProvider;
  protected NodeTest nodeTest;
  protected PalExtendedNodeTest extendedNodeTest;
  protected PalTuple contextItem;
  
  protected PalNode<?> currentNode;

	protected Stream<? extends PalNode<?>> scanner;
 
  /**
   * Creates a new axis access operator for the given access operator.
   * 
   * @param context the query context
   * @param accessOp the access operator providing node test and correlated input
   * @throws XQueryException if the access operator has no correlated input
   */
  public PalAbstractAxisAccessOperator
    (XTCxqueryContext context, QgmAccessOp accessOp) throws XQueryException {
    super(context);
    this.nodeTest = accessOp.getNodeTest();
    QgmTupleVariable tupVar = accessOp.getCorrelatedInput();
    // An axis is navigated from a context node, so without a correlated input there is nothing to
    // start from.
    if(tupVar == null) {
    	throw new XQueryException("Axis access requires correlated input");
    }
    // Context items come from the first tuple generator of the operator that houses the correlated
    // tuple variable.
    this.contextItemProvider = tupVar.getHousingOperator().getTupleGenerators().get(0);
  }
  
  public PalAbstractAxisAccessOperator
      (XTCxqueryContext context, NodeTest nodeTest, PalTupleGenerator contextTupleVarIter) {
    super(context);
    this.nodeTest = nodeTest;
    this.contextItemProvider = contextTupleVarIter;
  }
  
  public void open() throws XQueryException {
  	// Clears state left over from an earlier run, so the operator can be opened again.
  	this.contextItem = null;
  	this.currentNode = null;
  	
  	// Must run on every open, since each open replaces the flag for the current hash join.
  	this.registerHashJoinCorrelatedInputFound();
  }

  /**
   * let the outer hashjoin know that this Axis operator does not have an independent outer side
   */
  protected void registerHashJoinCorrelatedInputFound(){
    try {
      // Replaces the last flag with true. If the list is empty, removeLast throws, and no flag is
      // added.
      this.context.getHashJoinCorrelatedInputFound().removeLast();
      this.context.getHashJoinCorrelatedInputFound().add(true);
    }catch (NoSuchElementException e) {/* list was empty, so there is no flag to replace */}
  }


  public abstract PalTuple getNext() throws XQueryException;
  
  public void close() {
  	this.currentNode = null;
  	this.contextItem = null;
  	// scanner stays null until a subclass creates it, for example if getNext was never called.
  	if(this.scanner != null) {
  		this.scanner.close();
  	}
  	if(this.debug) { this.printReturnedTuples(); }
  }
  
  public String toDotString() throws XQueryException {
      String dotId = "";
      // With IDs suppressed the label shows only the class name.
      if(!DotHelper.getDotSupressIDs()) {
          dotId = " ("+id+")";
      }
 
      String [] row = new String[]{getClass().getSimpleName() + dotId};
      String label = getDotTableStart()+getDotTableRow(2, row);
 
      //Operator details
      row = new String[]{"NodeTest: ",this.nodeTest.toString()};
      label += getDotTableRow(row);
 
      if(this.contextItemProvider != null) {
          row = new String[]{"Context Item From: ", String.valueOf(this.contextItemProvider.getId())};
          label += getDotTableRow(row);
      }
      label += getDotTableEnd(); 
      // Graphviz node whose HTML-like label is the table built above.
      return "node"+id+" [shape=\"box\",label=<"+label+">,color=\""+DotColorManager.getColor("PalAbstractAxisOperator") +"\"];\n";
  }


/**
 * Sets the provider of the context items.
 */
public void setTupleGenerator(PalTupleGenerator tupleGenerator) {
	contextItemProvider = tupleGenerator;
}

public NodeTest getNodeTest() {
	return this.nodeTest;
}

}
