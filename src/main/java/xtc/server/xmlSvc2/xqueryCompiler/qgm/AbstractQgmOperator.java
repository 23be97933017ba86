package xtc.server.xmlSvc2.xqueryCompiler.qgm;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAndExpr;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmGroupByOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmMergeOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSetOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSplitOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmStructuralJoinOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.TupVarOrderComparator;

/**
 * Default AbstractQgmOperator implementation.
 * 
 * Pattern rule engine integration:
 * QGM operators are Matchable objects, so they get traversed and tested by the
 * traverser of the rule engine. For this, the operator provides its children,
 * its parent and a test whether two QGM operators are equal.
 */
public abstract class AbstractQgmOperator implements QgmOperator {
  private static final Logger log = Logger
      .getLogger(AbstractQgmOperator.class);

  /* Standard fields, used by all operators. */
  protected int id;
  protected String type;
  
  /* Variables and specifications. */
  protected QgmTupleVariable containingTupleVariable;

  protected ArrayList<QgmTupleVariable> tupleVariables;
  protected QgmProjectionSpecification projectionSpec;
  protected QgmSortingSpecification sortingSpec;
  protected QgmExpression predicate;
  protected QgmTupleVariable correlatedInput;
  protected int correlatedInputMask; // mask of the correlated input
  
  /* Used for HTJ opening and closing merges and splits. */
  protected QgmSplitOp openingSplitOperator;
  protected boolean isHtjConsumed = false;

  /* Field used by the traverser of Matchables. */
  protected Matchable parent;

  /* By setting this to true, the traverser knows that the matchable was changed
   * by some other rule and needs to be re-traversed. */
  private boolean retraverse = false;

  /* Field used to cache the signature of this operator. */
  protected StringBuilder signature;

  /* The QGM operator caches an arbitrary number of PAL translations. */
  protected ArrayList<PalOperator> plans;

  /* The patterns that generated the cached PAL translations. */
  protected ArrayList<String> planPatterns;
  
  /* The pattern denoted by a QGM operator can have tuple generators. */
  protected ArrayList<PalTupleGenerator> tupleGenerators;
  
  protected ArrayList<Integer> projectOn;

  /** Constructor. */
  protected AbstractQgmOperator() {
    projectionSpec = null;
    sortingSpec = null;
    tupleVariables = new ArrayList<QgmTupleVariable>();
  }

  /**
   * Constructor.
   * 
   * Creating a QgmOperator. This also takes care of any additional fields
   * specified in the QgmTranslationContext.
   * 
   * Some fields of this object are set by the QgmTranslationContext. These parameters
   * tell this operator what specification are needed by successive operators.
   */
  public AbstractQgmOperator(QgmTranslationContext context) {
    // Each flag below is cleared on the context once it has been applied, so only this operator
    // receives it and not the next one built from the same context. All three share one projection
    // spec, because createProjectionSpec reuses an existing one.
    this();
    
    /* register fields */
    id = context.getOperatorId();
    
    /* set pos information to be generated. */
    if(context.generatesPosInfo()) {
      createProjectionSpec();
      projectionSpec.setPosAttribute(true);
      context.setPosVarInfo(false);
    }
    
    /* set context size to be generated */
    if(context.generatesContextSizeInfo()) {
      createProjectionSpec();
      projectionSpec.setContextSizeAttribute(true);
      context.setContextSizeInfo(false);
    }
    
    /* set distinct-doc-order flag */
    if(context.generatesDupElim()) {
      createProjectionSpec();
      projectionSpec.setDistinctDocOrder(true);
      context.setGenerateDupElim(false);
    }
  }

  /** 
   * Creating a new operator with specifications, used by clone to set a new
   * object's fields. 
   */
  protected AbstractQgmOperator(String type, 
      ArrayList<QgmTupleVariable> tupleVariables, 
      QgmProjectionSpecification projSpec, 
      QgmSortingSpecification sortSpec,
      QgmExpression predicate,
      QgmTupleVariable correlatedInput) {
    this.type = type;
    this.tupleVariables = tupleVariables;
    for(QgmTupleVariable tupVar : tupleVariables) {
      tupVar.setParent(this);
    }
    projectionSpec = projSpec;
    if(projSpec != null) {
      projSpec.setParent(this);
    }
    sortingSpec = sortSpec;
    if(sortingSpec != null) {
      sortSpec.setParent(this);
    }
    this.predicate = predicate;
    if(predicate != null) {
      predicate.setParent(this);
    }
    this.correlatedInput = correlatedInput;
  }

  /**
   * Copies the tuple variables, projection, sorting spec and predicate with the same context and
   * shallow flag, then builds a new operator of the class named by type. Any type other than the
   * six checked here throws.
   */
  public Matchable clone(CloningContext context, boolean shallow) 
  throws XQueryException {
    /* tuple variables */
    ArrayList<QgmTupleVariable> tupVarsClone = 
      new ArrayList<QgmTupleVariable>(tupleVariables.size());
    for(QgmTupleVariable tupVar : tupleVariables) {
      tupVarsClone.add((QgmTupleVariable) tupVar.clone(context, shallow));
    }

    /* projection */
    QgmProjectionSpecification projSpecClone = null;
    if(projectionSpec != null) {
      projSpecClone = (QgmProjectionSpecification) projectionSpec.clone(
          context, shallow);
    }

    /* sorting spec */
    QgmSortingSpecification sortSpecClone = null;
    if(sortingSpec != null) {
      sortSpecClone = (QgmSortingSpecification) sortingSpec.clone(context, shallow);
    }
    
    /* predicate */
    QgmExpression predicateClone = null;
    if(predicate != null) {
      predicateClone = (QgmExpression) predicate.clone(context, shallow);
    }

    /* clone this object after getting the correct type. */
    if(type.equals("select")) {
      // The correlated input is passed on as the same tuple variable object, so the copy and this
      // operator share it.
      return new QgmSelectOp(tupVarsClone, projSpecClone, sortSpecClone, 
          predicateClone, correlatedInput);
    }
    if(type.equals("set_op")) {
      return new QgmSetOp(tupVarsClone, projSpecClone, sortSpecClone, 
          predicateClone, correlatedInput, ((QgmSetOp) this).getSetMode());
    } 
    if(type.equals("group_by")) {
      return new QgmGroupByOp(tupVarsClone, projSpecClone, sortSpecClone, 
          predicateClone, correlatedInput);
    } 
    if(type.equals("struct_join")) {
      return new QgmStructuralJoinOp(tupVarsClone, projSpecClone, sortSpecClone, 
          predicateClone, correlatedInput);
    }
    // Merge and split operators are not copied: the caller gets this same instance back. The child
    // copies made above are then not used.
    if(type.equals("merge")) {
      return this;
    }
    if(type.equals("split")) {
      return this;
    }
    throw new XQueryException("AbstractQgmOperator [shallowClone]" +
        " could not clone object of type " + this.getClass().getSimpleName());
  }

  /**
   * Disposing signature stored in this operator.
   */
  public void signalModification() {
		signature = null;
  }
  
	/**
	 * NOTE: this method can be slow and should be used with care.
	 */
	public ArrayList<QgmTupleVariable> getDependentTupleVariables(
			boolean withDuplicates) throws XQueryException {
		// First, get the covered list of all correlated operators to the
		// first tuple variable.
		if (tupleVariables.size() <= 1) {
			return new ArrayList<QgmTupleVariable>();
		}
		// Walks up from every operator correlated to the first tuple variable. The result holds
		// this operator's tuple variables that house such an operator, directly or through nested
		// containing tuple variables. For example, if the first variable feeds two operators that
		// sit inside this operator's second variable, the result is [second, second] with
		// duplicates and [second] without.
		ArrayList<QgmTupleVariable> result = 
			new ArrayList<QgmTupleVariable>(tupleVariables.size() - 1);

		ArrayList<QgmOperator> correlatedOperators = tupleVariables.get(0)
				.getCorrelatedOperators();
		for (QgmOperator corrOp : correlatedOperators) {
			// Walk up the containing tuple variables until one housed by this
			// operator is found.
			QgmTupleVariable currentTupVar = corrOp.getContainingTupleVariable();
			while (currentTupVar != null) {
				QgmOperator housingOperator = currentTupVar.getHousingOperator();
				// A chain that ends without reaching this operator adds nothing.
				if (housingOperator == null) {
					break;
				}
				if (housingOperator == this
						&& (withDuplicates || !result.contains(currentTupVar))) {
					result.add(currentTupVar);
					break;
				}
				currentTupVar = housingOperator.getContainingTupleVariable();
			}
		}
		return result;
	}

	public boolean allTupleVariablesAreDependent() throws XQueryException {
		ArrayList<QgmTupleVariable> dependentTupVars = getDependentTupleVariables(false);
		// Starts at 1 because the first tuple variable is the one the others are checked against.
		// With zero or one tuple variable this returns true.
		for (int i = 1; i < tupleVariables.size(); i++) {
			if (dependentTupVars.contains(tupleVariables.get(i))) {
				continue;
			}
			return false;
		}
		return true;
	}

	/**
	 * Sets the matchable to be re-traversed next time.
	 */
	public void setRetraverse(boolean retraverse) {
		this.retraverse = retraverse;
	}

	/**
	 * Returns if this matchable is traversed again next time.
	 */
	public boolean getRetraverse() {
		return retraverse;
	}
	
  /** Returns whether this object contains a predicate. */
  public boolean hasPredicate() {
    if(predicate != null) {
      return true;
    }
    return false;
  }
  
  /** Returns whether this object contains a sorting specification. */
  public boolean hasSortingSpecification() {
    if(sortingSpec != null) {
      return true;
    }
    return false;
  }

  /**
   * Create a projection specification for this object if none are set.
   * 
   * The creation of the projection spec is mainly used to store pos info or 
   * context size into this operator or to set it as distinct-doc-order. In this
   * case, there is no projection specification by default, and one needs to be
   * created by this method.
   */
  protected void createProjectionSpec() {
    /* only create projection specification if none is set... */
    if(this.projectionSpec == null) {
      // setParent below runs even when a spec already existed.
      this.projectionSpec = new QgmProjectionSpecification();
    }
    projectionSpec.setParent(this);
  }

  /**
   * Setting the projection specification of this object.
   */
  public void setProjectionSpecification(QgmProjectionSpecification projSpec) throws XQueryException {
    // projSpec must not be null. The previous spec is replaced without being detached or
    // dissolved.
    projSpec.setParent(this);
    projectionSpec = projSpec;
  }

  /**
   * Setting the projection of this operator to null.
   */
  public void removeProjectionSpecification() throws XQueryException {
    if(projectionSpec != null) {
      // Output expressions are dissolved before the spec is detached from this operator.
      for(QgmExpression expr : projectionSpec.getOutputExpressions()) {
        expr.dissolve();
      }
      projectionSpec.setParent(null);
      projectionSpec = null;
    }
  }

  /**
   * Creates the projection specification if none is set and returns it.
   */
  public QgmProjectionSpecification createAndGetProjectionSpecification() throws XQueryException {
    createProjectionSpec();
    return projectionSpec;
  }
  
  /**
   * Getting the projection specification for this operator.
   */
  public QgmProjectionSpecification getProjectionSpecification() throws XQueryException {
    return projectionSpec;
  }
  
  /** Returns whether this operator has a projection specification set. */
  public boolean hasProjectionSpecification() {
    if(this.projectionSpec != null) {
      return true;
    }
    return false;
  }

  /**
   * Setting the sorting specification of this operator.
   */
  public void setSortingSpecification(QgmSortingSpecification sortingSpec) 
  throws XQueryException {
    this.sortingSpec = sortingSpec;
    // sortingSpec must not be null, since it is re-parented right away.
    this.sortingSpec.setParent(this);
  }

  /**
   * Getting the sorting specification of this operator.
   */
  public QgmSortingSpecification getSortingSpecification() throws XQueryException {
    return sortingSpec;
  }
  
  /**
   * Require a predicate to be set. 
   */
  public void setPredicate(QgmOperator predicate) throws XQueryException {
    // Wraps the operator in a new expression whose parent is this operator. Any earlier predicate
    // is replaced without being dissolved.
    this.predicate = new QgmExpression(predicate, this);
    signalModification();
  }

  /**
   * If a predicate exists, combine the existing predicate and the new one
   * via an and-expression. If no predicate exists, set the new one.
   */
  public void mergePredicate(QgmOperator predicate) throws XQueryException {
    // The existing predicate becomes the first operand of the and-expression and the new one the
    // second.
    if(this.predicate == null) {
      setPredicate(predicate);
    } else {
      ArrayList<QgmOperator> operands = new ArrayList<QgmOperator>(2);
      operands.add(this.predicate.getExpression());
      operands.add(predicate);
      XTCxqueryAndExpr andExpr = new XTCxqueryAndExpr(operands);
      this.predicate = new QgmExpression(andExpr, this);
      signalModification();
    }
  }

  /**
   * Get the predicate for this operator, or null if none is set.
   */
  public QgmExpression getPredicate() throws XQueryException {
    return predicate;
  }
  
  /**
   * Setting the predicate of this operator to null.
   */
  public void removePredicate() throws XQueryException {
    if(predicate != null) {
      predicate.dissolve();
      predicate = null;
    }
  }
  
  /**
   * Adds a tuple variable to this operator.
   * 
   * When adding the new tuple variable, we need to check what position to
   * insert it into: for-tupVars are inserted after the leading for-tupVars,
   * let-vars before the trailing order-by vars, order-by vars at the end.
   */
  public void addTupleVar(QgmTupleVariable tupleVar) throws XQueryException {
  	// Keeps the list ordered as [for...][let...][order-by...]. For example, adding a for-variable
  	// to [F, F, L, O] gives [F, F, F, L, O], and adding a let-variable gives [F, F, L, L, O].
  	if(tupleVar.isOrderBy()) {
  		/* order-by variables are always appended */
  		tupleVariables.add(tupleVar);
  	} else {
  		if(tupleVar.isFor()) {
    		// Counts only the leading run of for-variables, so a for-variable that sits after a
    		// let-variable does not move the insert point.
    		int insertIndex = 0;
    		for(QgmTupleVariable tupVar : tupleVariables) {
    			if(tupVar.isFor()) {
    				insertIndex++;
    			} else {
    				break;
    			}
    		}
    		if(insertIndex == tupleVariables.size()) {
    			tupleVariables.add(tupleVar);
    		} else {
    			tupleVariables.add(insertIndex, tupleVar);
    		}
  			
  		} else {
  			/* is let-variable. */
  			int i = tupleVariables.size() - 1;
  			// On an empty list, or one holding only order-by variables, i ends at -1 and the
  			// let-variable is inserted at index 0.
  			while(i >= 0 && tupleVariables.get(i).isOrderBy()) {
  				i--;
  			}
  			tupleVariables.add(i + 1, tupleVar);
  		}
  	}
    // The parent is set after insertion, whichever branch was taken.
    tupleVar.setParent(this);
  }
  
  /**
   * CAUTION: the QGM indexes and the tuple variables might have to be updated
   * if you use this.
   * This method sorts the tuple variables using the TupVarOrderComparator.
   */
  public void reorganizeTupleVariables() {
    // Replaces the list object, so a reference obtained earlier from getTupleVariables still
    // points to the old, unsorted list.
    QgmTupleVariable array[] = new QgmTupleVariable[tupleVariables.size()];
    array = tupleVariables.toArray(array);
    Arrays.sort(array, new TupVarOrderComparator());
    tupleVariables = new ArrayList<QgmTupleVariable>(array.length);
    for(int i = 0; i < array.length; i++) {
      tupleVariables.add(array[i]);
    }
  }

  /**
   * WARNING: removing a tuple variable might cause problems in the translator.
   * Make sure this object is only referenced in one place.
   */
  public void removeTupleVar(QgmTupleVariable tupleVar) throws XQueryException {
    // The cached signature is dropped even when the variable is missing and the exception below is
    // thrown.
    signalModification();
    if(tupleVariables.contains(tupleVar)) {
      // Matches by equals and removes only the first occurrence.
      tupleVariables.remove(tupleVar);
    } else {
      throw new XQueryException(getClass().getSimpleName() +
          " [removeTupleVar] This operator does not contain tuple " +
          "variable " + tupleVar.getId());
    }
  }

  /**
   * WARNING: removing a tuple variable might cause problems in the translator.
   * Make sure this object is only referenced in one place.
   */
  public void removeTupleVar(int id) {
    signalModification();
    QgmTupleVariable tupVar = null;
    // If several variables have this id, the last one found is removed. If none has it,
    // remove(null) leaves the list unchanged.
    for (QgmTupleVariable v : tupleVariables) {
      if (v.getId() == id) {
        tupVar = v;
      }
    }
    tupleVariables.remove(tupVar);
  }

  /** 
   * Returning the last tuple variable. 
   */
  public QgmTupleVariable getLastTupleVariable() {
    // On an empty list, a warning is logged and null is returned instead of throwing.
    if (tupleVariables.size() == 0) {
      log.warn("AbstractQgmOperator [getLastTupleVariable]" 
          + " No such variable found");
      return null;
    }
    return tupleVariables.get(tupleVariables.size() - 1);
  }

  /** 
   * Returning the first tuple variable.
   */
  public QgmTupleVariable getFirstTupleVariable() {
    // On an empty list, a warning is logged and null is returned instead of throwing.
    if (tupleVariables.size() == 0) {
      log.warn("AbstractQgmOperator [getFirstTupleVariable]" 
          + " No such variable found");
      return null;
    }
    return tupleVariables.get(0);
  }

  /**
   * Returning the total number of tuple variables attached to this operator.
   */
  public int getNoOfTupleVariables() {
    return tupleVariables.size();
  }

  /**
   * Sets an already existing tuple var as correlated input and registers
   * this operator as correlated operator of that variable.
   * If this operator already has a correlated input, it's detached first.
   */
  public void setCorrelatedInput(QgmTupleVariable variable) throws XQueryException {
    setCorrelatedInput(variable, 0);
  }

  /**
   * Sets an already existing tuple var as correlated input with a mask and
   * registers this operator as correlated operator of that variable.
   * If this operator already has a correlated input, it's detached first.
   */
  @SuppressWarnings("hiding")
  public void setCorrelatedInput(QgmTupleVariable correlatedInput, int correlatedInputMask) throws XQueryException {
    // The old input must be detached before the field is overwritten, or it would keep this
    // operator registered as a correlated operator. The new variable must not be null, since it is
    // registered right after.
    signalModification();
    if (this.correlatedInput != null) {
      /* detach old correlated input */
      this.correlatedInput.removeCorrelatedOperator(this);
    }
    this.correlatedInput = correlatedInput;
    this.correlatedInputMask = correlatedInputMask;
    correlatedInput.addCorrelatedOperator(this);
  }

  /**
   * Returns the correlated tuple variable of this operator.
   */
  public QgmTupleVariable getCorrelatedInput() throws XQueryException {
    return correlatedInput; 
  }

  /**
   * Gets the mask of the correlated input, or -1 if this operator has no
   * correlated input.
   */
  public int getCorrelatedInputMask() {
    // Returns -1 whenever there is no correlated input, even if a mask value is still stored.
    if(correlatedInput == null) {
      return -1;
    } else {
      return correlatedInputMask;
    }
  }

  /**
   * Returns whether this operator has a correlated input.
   */
  public boolean hasCorrelatedInput() {
    if(this.correlatedInput != null) {
      return true;
    }
    return false;
  }

  /**
   * Gets the tuple variable containing this operator.
   */
  public QgmTupleVariable getContainingTupleVariable() {
    return this.containingTupleVariable;
  }

  /**
   * Sets the containing tuple variable.
   */
  public void setContainingTupleVariable(QgmTupleVariable containingTupleVariable) 
  throws XQueryException {
    this.containingTupleVariable = containingTupleVariable;
  }
  
  /**
   * Detach this operator from its containing tuple variable. Set parent
   * to null.
   */
  public void detachFrom(QgmTupleVariable containingTupVar, boolean retainCorrelatedOperator) 
  throws XQueryException {
    signalModification();
    // With retainCorrelatedOperator set, this operator stays registered with its correlated input
    // after detaching.
    if (correlatedInput != null && !retainCorrelatedOperator) {
      correlatedInput.removeCorrelatedOperator(this);
    } 
    containingTupleVariable = null;
    parent = null;
  }
  

  /**
   * Returns whether this operator is able to convert a sequence to an
   * item. (except for boolean conversion).
   */
  public boolean isSeqToItemConvertible() {
    return false;
  }

  /**
   * Returns whether this is a boolean expression.
   */
  public boolean isBooleanExpression() {
    return false;
  }

  public QgmOperator seqToItemConversion() {
    return this;
  }
  
  /**
   * Returns an xml representation of this operator.
   */
  public String toXmlString(String indentation) {
    String result = indentation + "<" + type + ">\n";
    String childIndent = indentation + "  ";
    for(QgmTupleVariable variable : tupleVariables) {
      result += variable.toXmlString(childIndent);
    }
    if(projectionSpec != null) {
      result += projectionSpec.toXmlString(childIndent);
    }
    if(sortingSpec != null) {
      result += sortingSpec.toXmlString(childIndent);
    }
    if(predicate != null) {
      result += childIndent + "<predicate>\n";
      result += predicate.toXmlString(childIndent + "  ") + "\n";
      result += childIndent + "</predicate>\n";
    }
    if(correlatedInput != null) {
      result += childIndent + "<correlatedInput idref=\"" + correlatedInput.getId() 
              + "\"/>\n";
    }
    result += indentation + "</" + type + ">";
    return result;	
  }
  
  /** Returning the signature of this operator. The signature is cached
   * until signalModification() is called. */
  public StringBuilder getSignature() throws XQueryException {
    /* check the cache for the signature. */
    if(signature != null) {
      return signature;
    }
    
    // Parts are appended in a fixed order: projection, sorting, predicate, correlated input
    // position, tuple variables. The cached builder itself is returned, so anything appended by a
    // caller changes the cache.
    signature = new StringBuilder();
    if(projectionSpec != null) {
      signature.append(projectionSpec.getSignature());
    }
    if(sortingSpec != null) {
      signature.append(sortingSpec.getSignature());
    }
    if(predicate != null) {
      signature.append(predicate.getSignature());
    }
    if(correlatedInput != null) {
      signature.append(correlatedInput.getInputOperatorPosition());
    }
    for(QgmTupleVariable variable : tupleVariables) {
      signature.append(variable.getSignature());
    }
    return signature;
  }

  public String toDotString(String indent, DotTranslationContext context) {
    String result = "";

    ArrayList<String> tupleVariableInput = new ArrayList<String>(tupleVariables.size());    

    // Clustering is on only while the inputs are rendered. After each input, its root id is
    // recorded at the same index as its tuple variable, for use at line 711.
    context.setClustering(true);
    for(QgmTupleVariable tupVar : tupleVariables) {
      result += tupVar.getInput().toDotString(indent, context) + "\n";
      tupleVariableInput.add(context.getCurrentRootId());
    }
    context.setClustering(false);
    
    /* compute the node name */    
    result += indent + "subgraph " + context.getNewClusterId() + "\n";
    result += indent + "{\n";
    result += indent + "fontname=\"" + DotHelper.getDotFontName() + "\";\n";
    result += indent + "fontsize=\"" + DotHelper.getDotFontSize() + "\";\n";
    String childIndent = indent + "  ";

    /* compute the label of this operator. */
    String id = DotHelper.getDotSupressIDs() ? " " : " (" + this.id + ")";
    result += childIndent + "label=\"" + type.toUpperCase() + id + "\";\n";
    result += childIndent + "bgcolor=" + DotColorManager.getColor(this) + ";\n";
    result += childIndent + "fontcolor=" + DotColorManager.getFontColor(this) + ";\n";

    /* tuple variables. */
    String thisClusterId = context.getCurrentClusterId();
    ArrayList<String> tupVarNames = new ArrayList<String>(tupleVariables.size());
    for (int i = 0; i < tupleVariables.size(); i++) {
    	result += tupleVariables.get(i).toDotString(childIndent, context, tupleVariableInput.get(i));
    	tupVarNames.add(context.getCurrentRootId());
    }

    /* Align all tuple variable boxes. */
    if(tupleVariables != null && tupleVariables.size() > 0) {
      result += childIndent + "{\n";
      result += childIndent + "  rank=same;\n";
      for(String childNodeId : tupVarNames) {
        result += childIndent + "  " + childNodeId + ";\n";
      }
      result += childIndent + "}\n";
    }

    /* add projection specification and tell the edges to link to the 
     * first node in the cluster specification. */
    String rootCompound = null;
    if(projectionSpec != null) {
      result += projectionSpec.toDotString(childIndent, context) + "\n";
      // When a projection exists, incoming edges point to its root node and are clipped at the
      // projection's cluster.
      rootCompound = context.getCurrentRootId() + " [lhead="
        + context.getCurrentClusterId() + "]";
    }

    /* add sorting specification */
    if(sortingSpec != null) {
      result += sortingSpec.toDotString(childIndent, context);
    }
    if(predicate != null) {
      // The predicate cluster is emitted before this operator's closing brace, so it nests inside
      // this operator's cluster.
      result += indent + "subgraph " + context.getNewClusterId() + "\n";
      result += indent + "{\n";
      result += indent + "fontname=\"" + DotHelper.getDotFontName() + "\";\n";
      result += indent + "fontsize=\"" + DotHelper.getDotFontSize() + "\";\n";
      result += childIndent + "label=\"PREDICATE\";\n";
      result += childIndent + "bgcolor=" + DotColorManager.getColor("predicate") + ";\n";
      result += childIndent + "fontcolor=" + DotColorManager.getFontColor("predicate") + ";\n";
      result += predicate.toDotString(childIndent + "  ", context);
      result += indent + "}\n";
    }
    if(this instanceof QgmMergeOp) {
    	QgmMergeSpecification mergeSpec = ((QgmMergeOp) this).getMergeSpecification();
    	if(mergeSpec != null) {
    		result += mergeSpec.toDotString(childIndent, context);
    	}
    }
    if(rootCompound == null) {
      rootCompound = context.getCurrentRootId() + " [lhead="
        + thisClusterId + "]";
    }
    
    result += indent + "}";
    // Publishes the edge target so the caller can link to this operator's cluster.
    context.setCurrentRootId(rootCompound);
    return result;
  } 

  /**
   * Returning the id of this operator as its string representation.
   */
  public String toString() {
    // Only the id is printed, so distinct operators with the same id look the same.
    return String.valueOf(id);
  }

  /**
   * Returns a list (possibly empty) of all children of the matchable context.
   */
  public ArrayList<Matchable> getChildren() throws XQueryException {
    /* early out if there are no tuple variables */
    if (tupleVariables == null) {
      // With no tuple variable list, no children are returned, even if specs or a predicate are
      // set.
      return new ArrayList<Matchable>();
    }
    // Children are returned in a fixed order: tuple variables, projection, sorting spec,
    // predicate.
    ArrayList<Matchable> result = new ArrayList<Matchable>();
    for(QgmTupleVariable var : tupleVariables) {
      result.add(var);
    }
    if(projectionSpec != null) {
      result.add(projectionSpec);
    }
    if(sortingSpec != null) {
      result.add(sortingSpec);
    }
    if(predicate != null) {
      result.add(predicate);
    }
    return result;
  }

  /**
   * Returns the parent matchable of the context.
   */
  public Matchable getParent() throws XQueryException {
    return parent;
  }

  /** Replace this child. */
  public void replaceChild(Matchable oldChild, Matchable newChild) 
  throws XQueryException {
    // The new child is re-parented before the old one is searched for. If the old child is not
    // found, nothing is replaced but the new child's parent still points here. The new child must
    // have the type of the slot it fills, or the cast throws.
    newChild.setParent(this);
    if(tupleVariables != null && tupleVariables.contains(oldChild)) {
      int index = tupleVariables.indexOf(oldChild);
      tupleVariables.set(index, (QgmTupleVariable) newChild);
    } else if(projectionSpec != null && projectionSpec.equals(oldChild)) {
      projectionSpec = (QgmProjectionSpecification) newChild;
    } else if(sortingSpec != null && sortingSpec.equals(oldChild)) {
      sortingSpec = (QgmSortingSpecification) newChild;
    } else if(predicate != null && predicate.equals(oldChild)) {
      predicate = (QgmExpression) newChild;
    }
  }

  /**
   * Sets the parent matchable of this context.
   */
  public void setParent(Matchable parent) {
    this.parent = parent;
  }

  /** Returning a reference to the internal array list of tuple variables. This
   * is NOT a copy. */
  public ArrayList<QgmTupleVariable> getTupleVariables() {
    return tupleVariables;
  }
  
    
  /**
   * Adding a PAL plan for this operator together with a string 
   * representation of the pattern that generated this plan.
   */
  public void addPlan(PalOperator plan, String fromPattern) {
    // plans and planPatterns are filled together, so the pattern at index i produced the plan at
    // index i.
    if(plans == null) {
      plans = new ArrayList<PalOperator>();
      planPatterns = new ArrayList<String>();
    }
    plans.add(plan);
    planPatterns.add(fromPattern);
  }

  /**
   * Returns whether this operator was already traversed by the transformation phase.
   */
    public boolean wasTransformed() {
    // Becomes true once the first plan is added, and never reverts, because plans is never reset.
    if(plans != null) {
      return true;
    }
    return false;
  }

  /**
   * Adding a tuple generator to this plan.
   */
  public void addTupleGenerator(PalTupleGenerator tupGen) {
    if(tupleGenerators == null) {
      tupleGenerators = new ArrayList<PalTupleGenerator>();
    }
    tupleGenerators.add(tupGen);
  }
  
  /**
   * Return the transformed PAL plans.
   */
  public ArrayList<PalOperator> getPlans() {
    // Returns null until addPlan has been called.
    return plans;
  }

  /**
   * Getting the tuple generators. Throws an exception if no tuple generator
   * has been added yet.
   */
  public ArrayList<PalTupleGenerator> getTupleGenerators() throws XQueryException {
    // Throws instead of returning null, so callers cannot mistake "not yet transformed" for an
    // empty list.
    if(tupleGenerators == null) {
      throw new XQueryException("AbstractQgmOperator [getTupleGenerators]"
          + " No tuple generators for operator " + id + " found, apply " +
          "transformation first.");
    }
    return tupleGenerators;
  }
  
  /**
   * Two operators are equal if their tuple variable ids match and their
   * projection specifications have the same string representation.
   */
  public boolean isEqual( Matchable matchable )
  throws XQueryException {
    if(!(matchable instanceof AbstractQgmOperator)) {
      return false;
    }
    AbstractQgmOperator operator = (AbstractQgmOperator) matchable;
    /* generic check of tuple variables */
    boolean isEqual = false;
    // Only the tuple variable ids (by position) and the projection's string form are compared.
    // Sorting spec, predicate and correlated input are ignored.
    isEqual = tupleVariables != null ? tupleVariables.size() == operator.getTupleVariables().size() : false;      
    isEqual = isEqual && tupleVariables != null && operator.getTupleVariables() != null ? 
        checkTupleVariables(this, operator ) : false;
    // Two operators without a projection spec count as equal here. If only one has one, they are
    // unequal.
    isEqual = isEqual && (this.getProjectionSpecification() == null ? 
        this.getProjectionSpecification() == operator.getProjectionSpecification() : 
          operator.getProjectionSpecification() != null
          && this.getProjectionSpecification().toString().equals(
              operator.getProjectionSpecification().toString()));
    return isEqual;
  }

  private boolean checkTupleVariables( QgmOperator operator, QgmOperator rootOperator ) throws XQueryException{
    if( operator.getTupleVariables().size() == rootOperator.getTupleVariables().size()){
      for( int i = 0; i < operator.getTupleVariables().size(); i++){
        // Ids are compared position by position, so the same variables in a different order are
        // unequal.
        if(!( operator.getTupleVariables().get( i ).getId() == rootOperator.getTupleVariables() 
            .get( i ).getId())){
          return false;
        }         
      }
      return true;
    }
    return false;
  }
  public void setOpeningSplitOperator( QgmSplitOp openingSplitOperator ){
    this.openingSplitOperator = openingSplitOperator;
  }
  
  public boolean isClosingMergeOperator()  {
    // An operator counts as a closing merge exactly when an opening split has been set on it.
    if(openingSplitOperator != null){
      return true;
    }
    return false;
  }
  
  public boolean isHtjConsumed() {
    return isHtjConsumed;
  }
  
  public void setHtjConsumed(boolean isHtjConsumed) {
    this.isHtjConsumed = isHtjConsumed;
  }
  
  public int getId() {
    return id;
  }

  public void accept(MatchableVisitor visitor) throws XQueryException {
    visitor.visit(this);
  }
}
