/*
 * Turns query graph (QGM) operators into plan objects and gives each plan an implementation.
 * createPlan looks at the runtime class of the operator and builds the matching plan. It first
 * clones the operator's sorting specification, projection specification, predicate and tuple
 * variables, each with a fresh CloningContext. Holistic twig join operators become a PAL twig tree
 * through the recursive pair constructPalTwig and integrateOutputModifiers. The other factory
 * methods build twig joins from nested structural joins, split references, index accesses and path
 * joins. Where setImplementation is called, it picks the first alternative the implementation
 * manager offers for the plan.
 */
package xtc.server.xmlSvc2.optimizer.plans;

import java.util.ArrayList;

import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Collection;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.implMgr.ImplementationManager;
import xtc.server.xmlSvc2.optimizer.implMgr.ImplementationManagerFactory;
import xtc.server.xmlSvc2.optimizer.implMgr.MissingImplementationException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.StringLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.TwigOptNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmEmptySequenceGuard;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmGroupByOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmMergeOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSetOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSplitOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmStructuralJoinOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmUnnestOp;

/**
 * Creates a plan operator for a given QGM representation.
 * The implementation of the plan is selected via the
 * {@link ImplementationManager}.
 *
 */

public final class PlanFactory {
	/**
	 * The first instanceof test that matches decides the plan type, so reordering the tests
	 * changes the result for any operator that is an instance of more than one tested class. An
	 * operator that matches no test ends in a PlanCreationException. XQueryException and
	 * MissingImplementationException are also rethrown as PlanCreationException.
	 */
	public static Plan createPlan(QgmOperator parent, XTCxqueryContext context) throws PlanCreationException {
		try {
	        int id = parent.getId();
	        QgmSortingSpecification sortingSpec;
            // Each specification is cloned with its own new CloningContext, and a null
            // specification stays null in the plan.
            sortingSpec = (parent.getSortingSpecification() != null)?(QgmSortingSpecification)parent.getSortingSpecification().clone(new CloningContext(), true):null;
	        QgmProjectionSpecification projSpec;
	        projSpec = (parent.getProjectionSpecification() != null)?(QgmProjectionSpecification)parent.getProjectionSpecification().clone(new CloningContext(), true):null;
	        // We cannot copy an empty sequence guard expression. The clone method creates a QgmExpression instead.
	        // So here we convert it to an empty sequence guard return expression.
	        if(projSpec!=null && projSpec.getOutputExpressions()!=null)
	        {
	            // The same index i is used for the cloned list and the original list. This relies
	            // on the clone keeping both the order and the number of output expressions.
	            for(int i=0;i<projSpec.getOutputExpressions().size();i++)
	            {
	                if(parent.getProjectionSpecification().getOutputExpressions().get(i) instanceof QgmEmptySequenceGuard)
	                {
	                    projSpec.getOutputExpressions().get(i).convertToEmptySequenceGuard();
	                }
	            }
	        }
	        QgmExpression predicate;
	        predicate = (parent.getPredicate() != null)?(QgmExpression)parent.getPredicate().clone(new CloningContext(), true):null;
            // The tuple variables are cloned one at a time in their original order, so positions
            // in this list match positions in the operator.
            ArrayList<QgmTupleVariable> tupleVariables = new ArrayList<QgmTupleVariable>();
	        for (QgmTupleVariable tupleVariable : parent.getTupleVariables())
	            tupleVariables.add((QgmTupleVariable)tupleVariable.clone(new CloningContext(), true));
	        // Stays -1 when the operator is not contained in any tuple variable. Otherwise it
	        // takes that tuple variable's id.
	        int parentTupleVar = -1;
            if (parent.getContainingTupleVariable() != null)
                parentTupleVar = parent.getContainingTupleVariable().getId();

	        if (parent instanceof QgmHtjOp) {
	            // The root node of the HTJ specification becomes the root path node of the PAL
	            // twig. Its output modifiers are applied first, and then the subtree is built
	            // below it.
	            TwigJoin twig = new TwigJoin(id, sortingSpec, projSpec, predicate, tupleVariables, ((QgmHtjOp)parent).getHtjSpec());
	            QgmHtjNode qgmNode = ((QgmHtjOp)parent).getHtjSpec().getRootNode();
	            TwigOptNode palNode = TwigOptNode.createPathNode(context,qgmNode.getTupleVariable().getId(), 4,qgmNode.isNested(),qgmNode.getTupleSize(),qgmNode.getOutputPriority(),null,null);
	            integrateOutputModifiers(context, qgmNode, palNode);
                constructPalTwig(context, qgmNode, palNode);
                twig.setTwigRoot(palNode);
	            setImplementation(twig, context);
                return twig;
	         }

	        // A structural join is switched to navigation as soon as one access input fails the
	        // checks below. The loop then stops at the first such input.
	        if (parent instanceof QgmStructuralJoinOp) {
	            StructuralJoin plan = new StructuralJoin(id, sortingSpec, projSpec, predicate, tupleVariables);
	            // Fall back to navigation for wildcard inputs and for attribute
	            // sequences that cannot be answered by an index
	            for (QgmTupleVariable tupleVariable : tupleVariables) {
	                QgmOperator op = tupleVariable.getInput();
	                // Inputs that are not access operators cannot force navigation and are
	                // skipped.
	                if (!(op instanceof QgmAccessOp))
	                    continue;
	                QgmAccessOp aop = (QgmAccessOp)op;
	                boolean isWildcard = false;
	                NodeTest test = aop.getNodeTest();
	                if (test instanceof XTCxqueryNameTest) {
	                    XTCxqueryNameTest nameTest = (XTCxqueryNameTest)test;
	                    isWildcard = nameTest.isWildcardTest();
	                }
	                // A wildcard name test on any access input maps the whole join to navigation.
	                if (isWildcard) {
	                    plan.setMapToNavigation(true);
	                    break;
	                }
	                // Non-wildcard inputs that are not attribute sequences need no index check.
	                if (!aop.isAttrSequence())
	                    continue;
	                ImplementationManager implMgr = ImplementationManagerFactory.newInstance();
	                String nodeTest = ((XTCxqueryNameTest)test).getName();
	                // A non-null result from isContentIndexAvailable means a content index exists
	                // for the collection.
	                boolean contentIndexAvailable = implMgr.isContentIndexAvailable(context, aop.getCollection(), true) != null;
	                boolean casIndexAvailable = implMgr.isCasIndexAvailable(context, aop.getCollection(), true, nodeTest);
	                // && binds tighter than ||, so this reads (no content index and no CAS index)
	                // or no predicate. For example, an input with a content index but a null
	                // predicate still forces navigation.
	                if (!contentIndexAvailable && !casIndexAvailable || aop.getPredicate() == null) {
	                    plan.setMapToNavigation(true);
	                    break;
	                }
	            }
	            setImplementation(plan, context);
	            return plan;
	        }

	        if (parent instanceof QgmAccessOp) {
                QgmAccessOp accessOp = (QgmAccessOp) parent;
                Access plan = null;

                Collection<?> collection = accessOp.getCollection();
                // For document access, the document name is the string literal in the first output
                // expression of the select operator that supplies the name. The collection is
                // looked up by that name only when the access operator has none.
                if (accessOp.getAccessType() == QgmAccessOp.AccessType.DOCUMENT) {
                    StringLiteral documentName = (StringLiteral) ((QgmSelectOp)accessOp.getDocumentName()).getProjectionSpecification().getOutputExpressions().get(0).getExpression();
                    if (collection == null)
                        collection = context.getCollection(documentName.toString());
                    plan = new Access(id, accessOp.getAxis(), accessOp.isCollectionAccess(), accessOp.isDocumentAccess(), accessOp.isAttrSequence(), sortingSpec, projSpec, predicate, documentName, accessOp.getNodeTest(), collection, Access.AccessType.DOCUMENT, -1);
                } else if (accessOp.getAccessType() == QgmAccessOp.AccessType.NODE)
                {
                    // -1 marks an uncorrelated node access. Otherwise it holds the id of the
                    // operator that houses the correlated input.
                    int correlatedQgmID = -1;
                    if (accessOp.getCorrelatedInput() != null)
                    {
                        correlatedQgmID = accessOp.getCorrelatedInput().getHousingOperator().getId();
                    }
                    plan = new Access(id, accessOp.getAxis(), accessOp.isCollectionAccess(), accessOp.isDocumentAccess(), accessOp.isAttrSequence(), sortingSpec, projSpec, predicate, null, accessOp.getNodeTest(), collection, Access.AccessType.NODE, correlatedQgmID);
               	}
                else if (accessOp.getAccessType() == QgmAccessOp.AccessType.SEQUENCE)
                {
                    // Sequence access carries no document name and no correlation id.
                    plan = new Access(id, accessOp.getAxis(), accessOp.isCollectionAccess(), accessOp.isDocumentAccess(), accessOp.isAttrSequence(),sortingSpec, projSpec, predicate, null, accessOp.getNodeTest(), collection, Access.AccessType.SEQUENCE, -1);
                }

                setImplementation(plan, context);
                return plan;
            }

	        if (parent instanceof QgmGroupByOp) {
	            // The nesting specification comes from the group-by operator's
	            // createAndGetNestingSpecification.
	            GroupBy gb = new GroupBy(id, sortingSpec, projSpec, predicate, ((QgmGroupByOp)parent).createAndGetNestingSpecification(), tupleVariables);
	            setImplementation(gb, context);
	            return gb;
	        }

	        if (parent instanceof QgmMergeOp) {
	            // The merge specification comes from the merge operator's
	            // createAndGetMergeSpecification.
	            Merge merge = new Merge(id, sortingSpec, projSpec, predicate, tupleVariables, ((QgmMergeOp)parent).createAndGetMergeSpecification());
	            setImplementation(merge, context);
	            return merge;
	        }

	        if (parent instanceof QgmSelectOp) {
	            Select select = new Select(id, sortingSpec, projSpec, predicate, tupleVariables);
	            setImplementation(select, context);
	            // The flag is set after the implementation has been chosen. It is true only when
	            // the select operator has zero tuple variables.
	            select.setHasNoChildren(parent.getTupleVariables().size() == 0);
	            return select;
	        }

	        if (parent instanceof QgmSetOp) {
	            // The set mode is taken from the QgmSetOp.
	            Set set = new Set(id, sortingSpec, projSpec, predicate, tupleVariables, ((QgmSetOp)parent).getSetMode());
	            setImplementation(set, context);
	            return set;
	        }

	        if (parent instanceof QgmSplitOp) {
	            // Unlike the other plans, a split is built without tuple variables. It only gets
	            // the split mode.
	            Split split = new Split(id, sortingSpec, projSpec, predicate, ((QgmSplitOp)parent).getSplitMode());
	            setImplementation(split, context);
	            return split;
	        }

	        if (parent instanceof QgmUnnestOp) {
	            // The nesting specification comes from the unnest operator's
	            // createAndGetNestingSpecification.
	            Unnest unnest = new Unnest(id, sortingSpec, projSpec, predicate, ((QgmUnnestOp)parent).createAndGetNestingSpecification(), tupleVariables);
	            setImplementation(unnest, context);
	            return unnest;
            }

            if (parent instanceof QgmTupleVariableRef)
            {
                QgmExpression containingExpression = ((QgmTupleVariableRef) parent).getContainingExpression();
                int projectionMask = ((QgmTupleVariableRef) parent).getProjectionMask();
                QgmTupleVariable containingTupleVariable = parent.getContainingTupleVariable();
                // The reference stores the id of the operator that houses the referenced tuple
                // variable. This id is how the plan points back to the producer of those tuples.
                Reference palReference = new Reference(id, sortingSpec, projSpec, predicate, containingExpression,
                        containingTupleVariable, projectionMask, ((QgmTupleVariableRef) parent).getTupleVariable().getHousingOperator().getId());
                setImplementation(palReference, context);
                return palReference;
            }

	        throw new PlanCreationException("Could not create a state object for " + parent.getClass().getName() + " id: " + parent.getId());
		}

		catch (XQueryException e) {
			// The XQueryException is replaced by a new message that names the operator class and
			// id.
			throw new PlanCreationException("Error while creating state oject for " + parent.getClass().getName() + " id: " + parent.getId());
		}

		catch (MissingImplementationException e) {
			throw new PlanCreationException(e);
		}
	}

    /**
     * Creates an initial twig join with two structural children nodes.
     * The twig joins contains the projection, sorting,  predicate, etc. specification from the join node.
     *
     * @param root join node that may serve as a root node for a twig join, and that may add two structural joins as children
     * @param context the current query context
     * @throws PlanCreationException if the plan cannot be created
     */
    public static TwigJoin createTwigJoin(Plan root, XTCxqueryContext context) throws PlanCreationException, MissingImplementationException {

        // A twig is built only when root is a StructuralJoin and its second child (index 1) is
        // also a StructuralJoin. In every other case the result is null, and root must have at
        // least two children.
        if (root instanceof StructuralJoin) {
            StructuralJoin parent = (StructuralJoin)root;
            TwigJoin twig = null;
            Plan childA = parent.getChildren().get(1);
            if (childA instanceof StructuralJoin) {
                try {
                    // The sorting specification, projection specification and predicate of the
                    // parent join are cloned into the twig, and a null one stays null.
                    twig = new TwigJoin(parent.getQgmID(),
                                        parent.getSortingSpecification() != null?(QgmSortingSpecification)parent.getSortingSpecification().clone(new CloningContext(), true):null,
                                        parent.getProjectionSpecification() != null?(QgmProjectionSpecification)parent.getProjectionSpecification().clone(new CloningContext(), true):null,
                                        parent.getPredicate() != null?(QgmExpression)parent.getPredicate().clone(new CloningContext(), true):null);

                    StructuralJoin child = (StructuralJoin)childA;
                    ArrayList<QgmTupleVariable> tupVars = new ArrayList<QgmTupleVariable>();

                    // The resulting order is the child's first two tuple variables, then the
                    // parent's first. This gives exactly three tuple variables.
                    tupVars.add((QgmTupleVariable)child.getTupleVariables().get(0).clone(new CloningContext(), true));
                    tupVars.add((QgmTupleVariable)child.getTupleVariables().get(1).clone(new CloningContext(), true));
                    tupVars.add((QgmTupleVariable)parent.getTupleVariables().get(0).clone(new CloningContext(), true));

                    twig.setTupleVariables(tupVars);
                } catch (XQueryException e) {
                    throw new PlanCreationException("Could not create initial twig join");
                }//catch
                // An implementation is chosen only when a twig was actually created.
                setImplementation(twig, context);
            }//if

            return twig;
        }//if

        return null;
    }//createTwigJoin

    /**
     * Appends a clone of each of the join's tuple variables. The clone flag here is false, while
     * the other clone calls in this class pass true.
     */
    private static void addTupleVariables(StructuralJoin parent, ArrayList<QgmTupleVariable> tupVars) throws XQueryException {
        for (QgmTupleVariable v : parent.getTupleVariables())
            tupVars.add((QgmTupleVariable)v.clone(new CloningContext(), false));
    }

	/**
	 * Sets the implementation of <code>plan</code> to the first available alternative.
	 * @param plan the plan for which an implementation shall be selected
	 * @param context the query's context
	 * @throws MissingImplementationException if no alternative could be found
	 */

	private static void setImplementation(Plan plan, XTCxqueryContext context) throws MissingImplementationException {
		// A new implementation manager is obtained on every call. The order of the returned
		// alternatives decides which implementation the plan gets.
		plan.setImplementation(ImplementationManagerFactory.newInstance().getAlternatives(plan, context).get(0));
	}

	/**
	 * Creates a reference plan object for the given operator.
         * @param operator the operator to create reference for
         * @return an appropriate reference
	 * @throws PlanCreationException in case of an error
	 */

	public static Plan createReference(QgmOperator operator, XTCxqueryContext context) throws PlanCreationException {
		// Only split operators can be referenced here. Any other operator type raises a
		// PlanCreationException.
		if (operator instanceof QgmSplitOp) {
			SplitRef split = new SplitRef(operator.getId());
			try {
			    setImplementation(split, context);
			    return split;
			}
			catch (MissingImplementationException e) {
			    throw new PlanCreationException(e);
			}
		}

		throw new PlanCreationException("Cannot create reference to operaror " + operator.getClass().getSimpleName());
	}

	/**
	 * Unlike the operator overload, this builds the split reference without choosing an
	 * implementation.
	 */
	public static Plan createReference(int qgmId) throws PlanCreationException {
		return new SplitRef(qgmId);
	}

	public static Plan createSplit(int qgmId) throws PlanCreationException {
		// Builds a bare split with no specifications, no predicate and no implementation.
		return new Split(qgmId, null, null, null, null);
	}

    /**
     * Mirrors the HTJ node tree below htjNode as PAL twig nodes below twigNode, recursing into
     * each child. Optional path children share one outer-OR node, which is created the first time
     * an optional child appears. For example, if a path node has children required, optional,
     * optional, an AND node is added below twigNode. The required child hangs directly under that
     * AND node, and a single outer-OR node under it holds both optional children.
     */
    public static void constructPalTwig(XTCxqueryContext context, QgmHtjNode htjNode, TwigOptNode twigNode) throws XQueryException
    {
        ArrayList<QgmHtjNode> children = htjNode.getHtjChildren();
        // Keeps the caller's node, because twigNode may be replaced by a new AND node below. The
        // output modifiers must still go onto the caller's node.
        TwigOptNode twigParentNode = twigNode;
        // If a path node has more than one child and not all path children
        // are optional, an AND node is created below the current node
        if (htjNode.isPathNode() && children.size() > 1 && !htjNode.allPathChildrenOptional())
            twigNode = TwigOptNode.createAndNode(context,twigNode);
        TwigOptNode ojNode = null;
        for (QgmHtjNode child : children)
        {
            TwigOptNode newTwigChild = null;
            // Path children produce their own PAL node through generatePalNode before the
            // recursion continues from that node.
            if (child.isPathNode())
            {
                if (child.isOptional())
                {
                    if(ojNode==null)
                        ojNode = TwigOptNode.createOuterOrNode(context,twigNode);
                    newTwigChild = child.generatePalNode(context,ojNode);
                }
                else
                    newTwigChild = child.generatePalNode(context,twigNode);
                constructPalTwig(context,child,newTwigChild);
            }
            else if (child.isOrNode())
            {
                // OR and AND children get a matching logical node, and their own children are
                // attached beneath it by the recursive call.
                newTwigChild = TwigOptNode.createOrNode(context,twigNode);
                constructPalTwig(context,child,newTwigChild);
            }
            else if (child.isAndNode())
            {
                newTwigChild = TwigOptNode.createAndNode(context,twigNode);
                constructPalTwig(context,child,newTwigChild);
            }
            else {
                // Any HTJ child that is not a path, OR or AND node stops the construction.
                throw new XQueryException("Unknown node type");
            }
        }
        // The modifiers are applied after all children are built, and always to the original node,
        // not to an inserted AND node.
        integrateOutputModifiers(context, htjNode, twigParentNode);
    }

    /**
     * Converts the output expression, output filters and get_last guard of an HTJ node into PAL
     * form on palNode. Each tuple position they read is added to the node's projection through
     * projectOn.
     */
    private static void integrateOutputModifiers(XTCxqueryContext context, QgmHtjNode htjNode, TwigOptNode palNode) throws XQueryException
    {
        // Are there any ouput expressions?
        if (htjNode.hasOutputExpression())
        {
            QgmExpression outputExpression = htjNode.getOutputExpression();
            // The QGM output expression is transformed into a PAL expression relative to htjNode.
            PalExpression transformedExpression = outputExpression.transform(context,htjNode);
            palNode.setOutputExpression(transformedExpression);
        }
        // Are there any output filters?
        if (htjNode.hasOutputFilter())
        {
            ArrayList<QgmExpression> filterExpressions = htjNode.getOutputFilters();
            for (QgmExpression filterExpression : filterExpressions)
            {
                PalExpression transformedFilter = filterExpression.transform(context,htjNode);
                palNode.addOutputFilter(transformedFilter);
                // Only the first tuple variable reference of each filter is projected. This
                // requires every filter to reference at least one tuple variable.
                QgmTupleVariableRef tupVarRef = filterExpression.getTupleVariableRefs().get(0);

                PalTupleAccessOperator tupAccess = tupVarRef.getTupleAccessOperator(context,htjNode);
                palNode.projectOn(tupAccess.getTupleAccessPosition());
            }

        }
        // Is a get_last guard contained in this node?
        if (htjNode.hasLast())
        {
            ArrayList<QgmTupleVariableRef> tupVarRefs = htjNode.getGetLastFrom();
            // The list is presized to the number of references, and its positions follow the order
            // of getGetLastFrom.
            ArrayList<PalTupleAccessOperator> lastPositions = new ArrayList<PalTupleAccessOperator>(tupVarRefs.size());
            for (QgmTupleVariableRef tupVarRef : tupVarRefs)
            {
                PalTupleAccessOperator tupAccess = tupVarRef.getTupleAccessOperator(context,htjNode);
                lastPositions.add(tupAccess);
                palNode.projectOn(tupAccess.getTupleAccessPosition());
            }
            // The get_last list is set only after every position has been projected.
            palNode.setGetLastFrom(lastPositions);
        }

    }

    public static IndexAccess createIndexAccess(XTCxqueryContext context, Plan plan, Collection<?> collection,
                                                SingleIdxDefinition idxDef, SimplePathExpr expr,
                                                boolean fullJoin, boolean returnsLeft) throws PlanCreationException {
        // The index access reuses the id of the plan it replaces.
        IndexAccess access = new IndexAccess(plan.getId(), collection, idxDef, expr, fullJoin, returnsLeft);
        // When the first child is an Access plan, that child's predicate object is handed to the
        // index access. Plans without children skip this step.
        if (plan.getChildren().size() != 0 && plan.getChildren().get(0) instanceof Access)
            access.setPredicate(plan.getChildren().get(0).getPredicate());
        try {
            setImplementation(access, context);
            return access;
        } catch (MissingImplementationException e) {
            throw new PlanCreationException(e);
        }
    }

    public static PathJoin createPathJoin(XTCxqueryContext context, StructuralJoin join,
                                          Collection<?> collection) throws PlanCreationException {
        // The join is cloned first. Every value read afterwards, including the children passed on,
        // comes from the clone and not from the caller's join.
        join = (StructuralJoin)join.clone();

        PathJoin pathJoin = null;
        try {
            // Of the join's specifications, only projection is passed on. Outer handling is given
            // per input, A and B.
            pathJoin = new PathJoin(join.getQgmID(), join.getProjectionSpecification(),
                                    join.getAxis(),
                                    join.getReturns(StructuralJoin.InputType.A),
                                    join.getReturns(StructuralJoin.InputType.B),
                                    join.getRootLeafOrder(),
                                    join.getIsOuter(StructuralJoin.InputType.A), join.getIsOuter(StructuralJoin.InputType.B));
            setImplementation(pathJoin, context);
            // The children are attached after the implementation has been chosen.
            pathJoin.setChildren(join.getChildren());
        }
        catch (MissingImplementationException e) {
            throw new PlanCreationException(e);
        }
        return pathJoin;
    }
}
