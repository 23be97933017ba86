package xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Stack;

import xtc.server.metaData.Collection;
import xtc.server.metaData.Locator;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.StringLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.MatchableObserver;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.TreeWalker;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmMergeOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/** This class keeps track of some information while the AST is being
 * translated into QGM. <br/>
 * Currently, the following information can be stored into this class:
 * <ul>
 *  <li>the operator ID, a unique descriptor for an QGM operator, used for IDs
 *  	in dot generation</li>
 *  <li>The variable references and their current implementations (as a stack
 *      per variable name; the latest entry is the one in scope)</li>
 *  <li>Correlated input that was awaiting input but got it</li>
 * </ul>
 *  
 */
public class QgmTranslationContext {

    /**
     * TupleVariable id
     */
    private int tupVarId;
    
    /**
     * Operator id
     */
    private int operatorId;
    
    /**
     * Variable reference resolution mapping (String => stack of tuple variables)
     */
    private HashMap<String, Stack<QgmTupleVariable>> varRefs;
    
    /**
     * Correlated variable name => QgmOperator mapping
     */
    private HashMap<String, QgmOperator> awaitingCorrelatedInput;
    
    /**
     * QgmOperator => QgmTupleVariable mapping. Used to resolve any
     * inner variable references that might need accounting.
     */
    private HashMap<QgmOperator, QgmTupleVariable> foundCorrelatedInput;

    /**
     * should generate some position information? (pos variables and content
     * access for predicates have priority)
     */
    private boolean generatePositionInformation;
    
    /**
     * should generate some context size information?
     */
    private boolean generateContextSizeInformation;
    
    private boolean generateDupElim;
    
    /**
     * Flag, whether order by semantics are on.
     */
    private boolean orderBySemantics;
    
    /**
     * set of string identifiers of the defined positional variables
     */
    private HashSet<String> positionalVariables;

    /**
     * Referenced documents in the xquery string
     */
    private ArrayList<Collection<?>> referencedCollection;
    
    /** Last document that was referenced */
    private Locator<?> lastReferencedDocument;
    
    /** Last locator counting. */
    private int locatorCounter = 0;
    
    private QgmTupleVariable.Quantifier quantifier;
    
    private MetaDataMgr metaDataMgr;
    
    private XTCtransaction transaction;
    
    @Deprecated
    private XTCxqueryContext context;
    
    /** The resulting QgmOperator plan */
    private QgmOperator qgmPlan;
    
    
    /***************************************************************************
     * ***********   C O N S T R U C T O R   *********************************** *
     * ************************************************************************/
    
    /**
     * Constructor
     */
    public QgmTranslationContext() {
    	// With no context, metaDataMgr stays null, so getCollection returns null and records
    	// nothing.
    	this(null, null);
    }
    
    public QgmTranslationContext(XTCtransaction ta, XTCxqueryContext context) {
    	this.generatePositionInformation = false;
    	this.generateContextSizeInformation = false;
    	this.generateDupElim = false;
        this.orderBySemantics = false;
        // Both counters are pre-incremented, so the first tuple variable id is 0 and the first
        // operator id is 1.
        this.tupVarId = -1;
        this.operatorId = 0;
        this.varRefs = new HashMap<String, Stack<QgmTupleVariable>>();
        this.referencedCollection = new ArrayList<Collection<?>>(3);
        this.awaitingCorrelatedInput = new HashMap<String, QgmOperator>();
        this.foundCorrelatedInput = new HashMap<QgmOperator, QgmTupleVariable>();
        this.positionalVariables = new HashSet<String>();
        this.quantifier = null;
        this.context = context;
        if (context != null) {
        	this.metaDataMgr = context.getMetaDataMgr();
        }
    	this.transaction = ta;
    }
    
    /**
     * Retrieve a collection by collection name from the global metadata
     * catalog relative to the current transaction.
     * 
     * @param name the name of the collection
     * @return a handle to the collection
     * @throws XQueryException a problem with retrieving the data
     */
    public Collection<?> getCollection(StringLiteral name) 
            throws XQueryException {
        Collection<?> res = null;
        
        // Without a metadata manager the lookup is skipped, null is returned and the list stays
        // unchanged.
        if (this.metaDataMgr != null) {
            try {
                res = this.metaDataMgr
                    .getCollection(this.transaction, name.toString());
            } catch (DocumentException e) {
                throw new XQueryException(e);
            }            
            // Whatever the manager returned is appended in call order, and looking up the same
            // name twice adds it twice.
            this.referencedCollection.add(res);
        }
        

        return res;
    }
    

    /** Walks through the tree and infers the referenced documents by access pattern */ 
    public void inferReferencedDocuments(QgmOperator head) throws XQueryException {
    	// Access operators that have no collection get the collection of the access operator they
    	// are fed from. This throws if such a chain does not end at one.
    	TreeWalker tw = new TreeWalker();
    	// install inference observer
    	MatchableObserver mo = new DocumentInferenceObserver();
    	tw.register(mo);
    	tw.traverseTopDown(head);
    }

    
    /** Walks through the tree and infers the non-correlated tuple variables */ 
    public void inferNonCorrelatedTupleVariables(QgmOperator head) throws XQueryException {
    	// Marks tuple variables as dependent as a side effect. Variables never marked stay as they
    	// were.
    	TreeWalker tw = new TreeWalker();
    	// install inference observer
    	MatchableObserver mo = new NonCorrelatedTupVarFinder();
    	tw.register(mo);
    	tw.traverseTopDown(head);    	
    }

    
    /**
     * Set a quantifier manually. If set, then it will be preferred
     * over indirect inference. 
     * @param p the quantifier
     */
    public void setQuantifier(QgmTupleVariable.Quantifier p) {
        this.quantifier = p;
    }
    
    public QgmTupleVariable.Quantifier getQuantifier() {
        return this.quantifier;
    }
    
    /**
     * Take all constraints into account and calculate the 
     * appropriate Quantifier.
     * @return the inferred Quantifier
     */
    public QgmTupleVariable.Quantifier calculateQuantifier() {
        // An explicitly set quantifier wins over the order-by flag. getMemento clears it, so it
        // applies only until the next memento is taken.
        if (this.quantifier != null) {
            return this.quantifier;
        } 
        
        if (this.orderBySemantics) {
            return QgmTupleVariable.Quantifier.ORDER_BY;
        } else {
            // either semantics or conf does not matter, use arbitrary quantifier,
            return QgmTupleVariable.Quantifier.LET;
        }
        
    }

    /** Returns the next tuple variable id */
    public int getTupVarId() {
        return ++this.tupVarId;
    }

    /** Returns the next operator id */
    public int getOperatorId() {
        return ++this.operatorId;
    }
    
    /** Map a variable reference (by name) to a tuple variable reference (id) */
    public void pushVarRef(String varId, QgmTupleVariable varReference) {
    	// Pushing an existing name shadows the earlier binding until popVarRef. The put is only
    	// needed for a newly created stack.
    	Stack<QgmTupleVariable> refs = this.varRefs.get(varId);
    	
    	if (refs == null) {
    	    refs = new Stack<QgmTupleVariable>();
    	}
    	
    	refs.push(varReference);
    	this.varRefs.put(varId, refs);
    }

    /** Remove the latest tuple variable mapped to a variable reference (by name) */
    public void popVarRef(String varId) {
    	// An unknown name is ignored, but popping a name whose stack is already empty throws
    	// EmptyStackException.
    	Stack<QgmTupleVariable> refs = this.varRefs.get(varId);
    	if (refs != null) {
    		refs.pop();
    	}
    }

    /**
     * Get the tuple variable reference that is associated with a certain
     * variable. 
     * 
     * @param varId the varId to look up
     * 
     * @return QgmTupleVariable input that should be referenced 
     * @throws XQueryException 
     */
    public QgmTupleVariable getVarRef(String varId) throws XQueryException {
        
    	Stack<QgmTupleVariable> refs = this.varRefs.get(varId);
        
        // see if an entry exists; return null if not
        if (refs == null || refs.isEmpty()) {
        	// Of the undefined names, only fs:dot is an error. fs:pos, fs:last and any other name
        	// yield null.
        	if (varId.equals("fs:pos")) {
                // TODO: Record the positional information in the ValueExpressions
                // instead when respective flags are set
                return null;
            } else if (varId.equals("fs:last")) {
                // TODO: Record the context information in the ValueExpressions
                // instead when respective flags are set    
                return null;
            } else if (varId.equals("fs:dot")) {
            	throw new XQueryException("QgmTranslationContext [getVarRef]" +
            			" XQuery variable $" + varId + " was not " +
            			"defined.");
            }
        	
            return null;
        }
                
        // Returns the innermost binding without removing it.
        return refs.peek();
        
    }
    
    /**
     * An operator was referencing a variable before it was declared 
     * (as a component of a join predicate, for example).
     * 
     * @param varName the name of the referenced variable
     * @param thisOperator the operator waiting for the variable
     */
    public void awaitingCorrelatedInput(String varName, QgmOperator thisOperator) {
        System.out.println("Awaiting correlated input for varName " 
                + varName + " operator:\n" + thisOperator.toXmlString(""));
        // Only one waiter per name is kept; a later operator waiting on the same name replaces the
        // earlier one.
        this.awaitingCorrelatedInput.put(varName, thisOperator);
    }

    /**
     * An operator IS referencing a variable (as a component of a join predicate, for example).
     * 
     * @param outerTupVar 
     * 
     * @throws XQueryException 
     */
    public void memoizeCorrelatedInput(String varName, 
    		QgmTupleVariable outerTupVar) throws XQueryException {
        
        // Names that no operator awaits are ignored. The entry is removed, so each wait is
        // satisfied at most once.
        if (this.awaitingCorrelatedInput.containsKey(varName)) {
            
            QgmOperator waitingOp = this.awaitingCorrelatedInput.remove(varName);
            
            // An operator may receive only one correlated input; a second match throws.
            if (this.foundCorrelatedInput.containsKey(waitingOp)) {
                throw new XQueryException("QgmTranslationContext [memoizeCorrelatedInput]" +
                		" operator already has a correlated input");
            } else {
                this.foundCorrelatedInput.put(waitingOp, outerTupVar);
            }
        }
        
    }

    public void resolveCorrelatedInput() throws XQueryException {
        
        // any new findings? not supported yet
        if (this.foundCorrelatedInput.keySet().size() > 0) {
            // Any recorded correlated input makes this throw, so the method returns normally only
            // when nothing was found.
            throw new XQueryException("QgmTranslationContext [resolveCorrelatedInput]" +
            		" Sorting by inner variable references is not implemented yet.");
        }
        
        /* First idea: solve implicitly: ensure that every operator
         * on the way UP has access to the variable that the access
         * operator needs
         */
        for (QgmOperator op : this.foundCorrelatedInput.keySet()) {
            
            QgmTupleVariable newVar = this.foundCorrelatedInput.get(op);
            ArrayList<QgmSelectOp> selects = new ArrayList<QgmSelectOp>();
            QgmTupleVariableRef vref = null;
            
            // find the quantifier
            try {
                vref = (QgmTupleVariableRef) op;
            } catch (ClassCastException e) {
                throw new XQueryException("QgmTranslationContext [solveCorrelatedInput]" +
                		" could not cast a variable reference. Found type "  +
                		op.getClass().getSimpleName() + " content:\n " + op.toXmlString(""));
            }
            
            // detect the to-be-reached Select operators
            for (Matchable parent = vref.getParent(); parent != null; parent = parent.getParent()) {
                if (parent instanceof QgmSelectOp) {
                    selects.add((QgmSelectOp) parent);
                }
            }
            
            int fragmentCount = 0;
            QgmOperator of = newVar.getHousingOperator();
            
            if (of == null) {
                throw new XQueryException("QgmTranslationContext [solveCorrelatedInput]" 
                        + " found no housing operator for the tuple variable");
            }
            
            QgmProjectionSpecification newSpec = of.createAndGetProjectionSpecification();
            
            // search up from inlay variable reference 
            while (of != null) {
                
                System.out.println("QgmTranslationContext [solveCorrelatedInput]"
                        + " fumbling with select operator " + of);
                
                // add projection reference
                int newId = fragmentCount;
                QgmTupleVariableRef newRef = new QgmTupleVariableRef(newVar, newId);
                newSpec.addOutputExpression(newRef);
                
                // get new assumed tuple variable context
                newVar = of.getContainingTupleVariable();
                fragmentCount = newSpec.getTupleSize(false) - 1;
                
                if (newVar == null) {
                    throw new XQueryException("QgmTranslationContext [solveCorrelatedInput]"
                            + " hit the top and stopped:\n" + of.toXmlString(""));
                } 
                
                // go upwards
                of = newVar.getHousingOperator();
                
                if (selects.contains(of)) {
                    // we reached one of the additionals, chain ends
                    break;
                }
                
                newSpec = of.createAndGetProjectionSpecification();
            }
            
            // install the right reference in the tuple variable reference
            if (newVar == null) {
                throw new XQueryException("QgmTranslationContext [solveCorrelatedInput]"
                        + " current tuple variable is null");
            }
            
            int newId = fragmentCount;
            vref.setTupleVariable(newVar, newId, this);
        }
        
    }
    
    /**
     * Does the QgmOperator generate duplicate elimination?
     * @return true, when the forked operator generates duplicate elimination
     */
    public boolean generatesDupElim() {
        return this.generateDupElim;
    }
    
    public void setGenerateDupElim(boolean b) {
        this.generateDupElim = b;
    }
    
    /**
     * Is the QgmOperator (which is going to be forked) generating position
     * information?
     * @return true, when information for positional variables should be generated
     */
    public boolean generatesPosInfo() {
        return this.generatePositionInformation;
    }
    
    /**
     * Set a flag which indicates whether this operation should generate positional
     * variables or not.
     * @param b
     */
    public void setPosVarInfo(boolean b) {
        this.generatePositionInformation = b;
    }
    
    /**
     * Add a qname to the set of positional variables.
     */
    public void addPosVar(String qname) {
        this.positionalVariables.add(qname);
    }
    
    /**
     * Remove a qname from the set of positional variables.
     */
    public void removePosVar(String qname) {
        this.positionalVariables.remove(qname);
    }
    
    /**
     * Ask for a qname being member of the positional variables.
     */
    public boolean containsPosVar(String qname) {
        return this.positionalVariables.contains(qname);
    }
    
    /**
     * Is the QgmOperator generating position information?
     * @return true, when information for positional variables should be generated
     */
    public boolean getGeneratePositionInformation() {
        return this.generatePositionInformation;
    }

    /**
     * Does the (forked) QgmOperator generate context size information?
     * @return true, when information for context variables should be generated
     */
    public boolean generatesContextSizeInfo() {
        return this.generateContextSizeInformation;
    }
    
    /**
     * Set a flag which indicates whether this operation should generate context
     * variables or not. 
     * @param b
     */
    public void setContextSizeInfo(boolean b) {
        this.generateContextSizeInformation = b;
    }

    /**
     * Is the QgmOperator generating context size information?
     * @return true, when information for context variables should be generated
     */
    public boolean getGenerateContextSizeInformation() {
        return this.generateContextSizeInformation;
    }
    
    /** 
     * Set order by semantics.
     */
    public void setOrderBySemantics() {
        this.orderBySemantics = true;
    }
    
    public void unsetOrderBySemantics() {
        this.orderBySemantics = false;
    }
    
    /**
     * Capture the current flags in a memento and reset them.
     *  
     * @return the memento holding the flags before the reset
     */
    public QgmTranslationContextMemento getMemento() {
        
        // Snapshot and reset let a nested translation start with clean flags; pass the memento
        // back to setMemento afterwards. Counters, variable bindings and positional variables are
        // neither saved nor reset.
        QgmTranslationContextMemento mem = new QgmTranslationContextMemento(
                this.generatePositionInformation, 
                this.generateContextSizeInformation,
                this.generateDupElim,
                this.orderBySemantics,
                this.quantifier);
        
        // all flags are reset
        this.generatePositionInformation = false;
        this.generateContextSizeInformation = false;
        this.generateDupElim = false;
        this.orderBySemantics = false;
        this.quantifier = null;
        
        return mem;
        
    }
    
    /**
     * Restores exactly the five values captured by getMemento, overwriting anything set in
     * between.
     */
    public void setMemento(QgmTranslationContextMemento mem) {
        
        // restore flags from the memento
        this.generatePositionInformation = mem.getGeneratePositionInformation();
        this.generateContextSizeInformation = mem.getGenerateContextSizeInformation();
        this.generateDupElim = mem.getGenerateDupElim();
        this.orderBySemantics = mem.getOrderBySemantics();
        this.quantifier = mem.getQuantifier();
        
    }

    /**
     * @return the referencedDocuments
     */
    public ArrayList<Collection<?>> getReferencedCollections() {
        // Returns the live list, so changes by the caller show up in this context.
        return this.referencedCollection;
    }
    

    /***************************************************************************
     * ***********   P R I V A T E   C L A S S E S ***************************** *
     * ************************************************************************/
    
    /**
     * Observer that assigns collections to access operators without one
     * by following their correlated input.
     */
    private class DocumentInferenceObserver implements MatchableObserver {

		@Override
		public boolean notifyNodeFound(Matchable node, LightID lID)
				throws XQueryException {
			// is access operator?
			if (node instanceof QgmAccessOp) {
				QgmAccessOp qaop = (QgmAccessOp) node;
				// is a real document attached to the operator?
				Collection<?> c = qaop.getCollection();
				// Only operators without a collection are resolved; once one has been set, later
				// visits skip it.
				if (c == null) {
					inferReferencedDocuments(qaop);
				}
			}
			
			
			// continue
			return false;
		}
		
		/** Retrieve a locator by traversing back from the access op. */
		private void inferReferencedDocuments(QgmAccessOp qaop) throws XQueryException {
			
			// Collections are assigned only after the whole chain has been resolved, so a failure
			// leaves every operator unchanged.
			ArrayList<QgmAccessOp> collectedAccessOps = new ArrayList<QgmAccessOp>();
			QgmAccessOp trailingAccessOp = qaop;
			Collection<?> c = null;
			
			// Walks back until the first operator that is a document or collection access, or that
			// already has a collection, collecting every operator passed on the way. The loop can
			// only end by break or by an exception from retrieveNextAccessOp.
			do {
				
				// traverse back through all access operators that have unresolved documents
				if (trailingAccessOp.isDocumentAccess() || 
						trailingAccessOp.isCollectionAccess()) {
					// we reached an document access operator with already known content,
					// pull it downwards
					break;
					
				} else if (trailingAccessOp.getCollection() != null) {
					// we reached on access operator that defines the abstract document item,
					// get it
					break;
					
				} else {
					// no known document fork
					collectedAccessOps.add(trailingAccessOp);
				}
				
				// retrieve previous access
				trailingAccessOp = this.retrieveNextAccessOp(trailingAccessOp);
				
			} while (true);

			// A document or collection access found above may still have no collection; that case
			// throws below.
			c = trailingAccessOp.getCollection();
			
			if (c != null) {
				
				// reached collection, pull down upstream
				for (QgmAccessOp ac : collectedAccessOps) {
					ac.setCollection(c);
				}
				
			} else {
				throw new XQueryException("Could not find access operator that defines a " +
						"collection/locator");
			}
				
		}


		/**
		 * Go to the tuple variable which handles the access request and follow
		 * its input until an access operator is reached.
		 * 
		 * @param trailingAccessOp operator to start the traversion 
		 * @return the next access operator
		 */
		private QgmAccessOp retrieveNextAccessOp(QgmAccessOp trailingAccessOp) throws XQueryException {
			// get reference
			QgmTupleVariable tupVar = trailingAccessOp.getCorrelatedInput();
			QgmOperator op = null;
			// Selects which output expression of a select operator is followed. It starts at 0, so
			// a select reached directly from the first tuple variable is followed through its
			// first output.
			int mask = 0;
			
			if (tupVar == null) {
				throw new XQueryException("No correlated input on access operator found");
			}				

			// traverse down, deal with select operators
			do {
				if (tupVar == null) {
					// very dissatisfying, should not happen
					throw new XQueryException("No tuple variable for access operator " + 
				                                    trailingAccessOp.getId() +" found. Perhaps an undefined variable?");
				}				

				// A tuple variable's input decides the next step. An access operator ends the
				// search, while a ref or a select leads to another tuple variable.
				op = tupVar.getInput();
				
				if (op instanceof QgmAccessOp) {
					// we got a new source for a document or collection
					// should be handled outside
					return (QgmAccessOp) op;
					
				} else if (op instanceof QgmTupleVariableRef) {
					// got another tuple variable to lead us to the access operator
					// replace tuple variable and continue the search structure
					QgmTupleVariableRef tupRef = (QgmTupleVariableRef) op;
					tupVar = tupRef.getTupleVariable();
					// The ref's projection mask picks the output expression if the next input is a
					// select operator.
					mask = tupRef.getProjectionMask();
					continue;
					
				} else if (op instanceof QgmSelectOp) {
					// may also be useful in this search. Start over with the
					// referenced variable by helping with the projection mask
					QgmSelectOp selectOp = (QgmSelectOp) op;
					QgmProjectionSpecification spec = selectOp.getProjectionSpecification();
					// get(mask) throws IndexOutOfBoundsException if the mask is not a valid output
					// position.
					QgmExpression expr = spec.getOutputExpressions().get(mask);
					ArrayList<QgmTupleVariableRef> varRefs = expr.getTupleVariableRefs();
					
					// no input?
					if (varRefs.size() == 0) {
						throw new XQueryException("No input tuple variable on select operator found");

						// more than one input?
					} else 	if (varRefs.size() > 1) {
						throw new XQueryException("Too many tuple variable references in select operator found, " +
								"using first one");
					} 
					// get next variable
					tupVar = varRefs.get(0).getTupleVariable();
					mask = varRefs.get(0).getProjectionMask();

				} else {
					// Any other operator type ends the search with an error.
					throw new XQueryException("Unsupported operator during referenced document" +
							" interference: " + op.getClass().getSimpleName());
				}
				
				
			} while (true);

		}
		
    	
        
    }
    
    /**
     * Walks through the tree to find all tuple variables, that are 
     * applicable to be flagged as <code>noncorrelated</code>-flag.
     */
    private class NonCorrelatedTupVarFinder implements MatchableObserver {
    	
    	public boolean notifyNodeFound(Matchable node, LightID deweyId)
    			throws XQueryException {
    		
    		if (node instanceof QgmTupleVariable) {
    			QgmTupleVariable outerTupVar = (QgmTupleVariable) node;
    			QgmOperator outerHouser = outerTupVar.getHousingOperator();
    			
    			// Only plain select operators are considered; merge and HTJ operators are excluded
    			// even though they are select subclasses.
    			if (outerHouser instanceof QgmSelectOp
    					&& !(outerHouser instanceof QgmMergeOp
    							|| outerHouser instanceof QgmHtjOp)) {
	    			
    				// in the inlay tuple variable, these references are
    				// relevant
    				ArrayList<QgmOperator> correlatedOperators = 
    					outerTupVar.getCorrelatedOperators();
    				QgmOperator input = outerTupVar.getInput();
    				
	    			// find tuple variable refs 
	    			if (input instanceof QgmAccessOp
	    					&& ((QgmAccessOp) input).isDocumentAccess()) {
	    				// no derived, but non-correlated tupVar
	    				return false;
	    			}

	    			// correlated operators in the select inlay may access other
	    			// variables in the upper context. Quit evaluation if some
	    			// of them are dependent (not linear)
	    			for (QgmOperator corrOp : correlatedOperators) {
	    				// get the tuple variable that this operator is
	    				// housed in, maybe non-linear
	    				QgmTupleVariable dependentTupleVar = 
	    					corrOp.getContainingTupleVariable();
	    				
	    				// An already dependent variable ends the check for this outer variable,
	    				// and the remaining correlated operators are not visited.
	    				if (dependentTupleVar.isDependent()) {
	    					// variable is dependent, quit
	    					return false;
	    				}
	    				
	    				// now find the upper tuple variable of the outermost operator
	    				// and flag it dependent
	    				while (dependentTupleVar != null &&
	    						dependentTupleVar.getHousingOperator() != outerHouser) {
	    					// traverse upwards
	    					dependentTupleVar.setDependent(true);
	    					dependentTupleVar = dependentTupleVar.getHousingOperator()
	    						.getContainingTupleVariable();
	    				}
	    				
	    				// The top was reached without meeting outerHouser. This also skips the
	    				// remaining correlated operators of this variable.
	    				if (dependentTupleVar == null) {
	    					// got an independent tuple variable
	    					return false;
	    				} 
	    				
	    				// check, if some other subordinated variables are 
	    				// also dependent. If that is true, then the current
	    				// must also be
	    				QgmOperator current = dependentTupleVar.getHousingOperator();
	    				// The stopping variable becomes dependent only if a sibling in the same
	    				// housing operator is already dependent. Siblings are compared by id so
	    				// that the variable does not match itself.
	    				for (QgmTupleVariable t : current.getTupleVariables()) {
	    					if (t.getId() == dependentTupleVar.getId()) continue;
	    					if (t.isDependent()) {
	    						// recheck: since the lower causes the upper to be
	    						// dependent, too.
	    						dependentTupleVar.setDependent(true);
	    						break;
	    					}
	    				}
	    			}
    			}
    		}
    		
    		// do not break anything, continue search
    		return false;
    	}
    	
    
    }         

	public XTCxqueryContext getContext() {
		return context;
	}


	/** Returns the QgmOpertor plan */
	public QgmOperator getQgmPlan() {
		return qgmPlan;
	}


	/** sets the internal qgm plan. */
	public void setQgmPlan(QgmOperator p) {
		this.qgmPlan = p;
	}

}
