/*
 * Maps a root TwigJoin plan whose chosen implementation is TwigOptimal onto a PAL TwigOptOperator,
 * then pushes the result onto the translation context. translate takes one compiled operator per
 * child from the context and binds each to a tuple variable of the twig. It may give the twig root
 * a document-root cursor, wraps the twig in a projection and, when needed, distinct-order or
 * context operators, then numbers the path nodes and marks the plan translated. Separately,
 * constructPalTwig walks a QgmHtjNode tree recursively and builds AND, OR and outer-OR PAL nodes.
 * integrateOutputModifiers attaches output expressions, filters and last-position accesses to each
 * node that constructPalTwig builds.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.n_ary;

import java.util.ArrayList;
import java.util.Stack;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.TwigJoin;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.AbstractTwigOptNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.TwigOptNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.TwigOptOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors.DocumentRootNodeCursor;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * 
 * A TwigJoin plan to a TwigOptimal operator
 *
 */
public class FusedTwigToTwigOptimalPattern extends AbstractPattern {

	/**
	 * The pattern matches a TwigJoin with an Access child, so only root twigs reach translate.
	 */
	public FusedTwigToTwigOptimalPattern() {
		PatternNode root = new PatternNode(TwigJoin.class);

		// only match root twig, i.e. not htj twigs
		PatternNode child = new PatternNode(Access.class, root);
		root.addChild(child);

		super.setParentNode(root);
	}

	@Override
	protected void translate(Plan currentPlan, TranslationContext context,
			ArrayList<Plan> results) throws TranslationException {
		TwigJoin twigJoin = (TwigJoin) currentPlan;

		// Guard against translating the same plan twice; the flag is set only after a successful
		// push below.
		if (twigJoin.isTranslated())
			return;

		// Twigs that carry an HTJ specification are left alone; only plain root twigs are mapped
		// here.
		if (twigJoin.getHtjSpec() != null)
			return;

		if (twigJoin.getImplementation().getOperatorType() != PhysicalOperator.TwigOptimal)
			return;
		
		// With fewer compiled operators on the context than children, the plan is left
		// untranslated instead of popping operators that belong to other plans.
		if (context.getSize() < twigJoin.getChildren().size())
			return;

		// get the compiled children
		Stack<PalOperator> cursors = new Stack<PalOperator>();
		// Popping into a second stack and popping again reverses the order twice. If the children
		// were pushed A then B, the context yields B, A; the cursors stack then yields A first, so
		// A is bound to the first tuple variable.
		for (int i = 0; i < twigJoin.getChildren().size(); i++) {
			PalOperator operator = context.pop();
			cursors.push(operator);
		}
		
		try {

			// create the twig
			TwigOptOperator twigOpt = new TwigOptOperator(context
					.getXQueryContext(), twigJoin.getTupleVariables(), twigJoin
					.getTwigRoot());

			// connect leaves to cursors
			int pos = 0;
			// Each tuple variable consumes one cursor in declaration order; more tuple variables
			// than children would make Stack.pop throw EmptyStackException.
			for (QgmTupleVariable var : twigJoin.getTupleVariables()) {
				twigOpt.setInputOperator(var, cursors.pop());					
				pos++;
			}

			// in case of a child context, add document root to twig
			if (twigJoin.isChildContext()) {
				// Needs at least two children, the second an Access; its node test restricts a
				// DocumentRootNodeCursor over the plan's collection, which becomes the twig root's
				// input.
				NodeTest nodeTest = ((Access) twigJoin.getChildren().get(1))
						.getNodeTest();
				DocumentRootNodeCursor cursor = new DocumentRootNodeCursor(
						context.getXQueryContext(), twigJoin.getCollection(),
						nodeTest);
				twigOpt.getTwigRootNode().setCursor(cursor);
			}

			// create the projection operator
			QgmProjectionSpecification projSpec = twigJoin
					.getProjectionSpecification();
			// The twig serves both as the projection's input and as its tuple generator.
			PalProjectOperator proj = new PalProjectOperator(context
					.getXQueryContext(), projSpec, twigOpt, twigOpt, true);
			
			// The first projected expression is cast to a tuple access; when it is the only one,
			// it reads tuple position 0.
			PalTupleAccessOperator op = (PalTupleAccessOperator) proj.getExpressions().get(0);
			if (proj.getExpressions().size() == 1)
				op.setTupleAccessPosition(0);

			for (AbstractTwigOptNode node : twigOpt.getPathTwigNodes()) {
				// Every path node draws a fresh id from the query context, so ids do not collide
				// with other PAL operators of the same query.
				node.setId(context.getXQueryContext().getPalId());
			}			

			PalOperator plan = proj;
			// the twig gives a node once for each match: a single node output is put in distinct
			// document order
			if (proj.getExpressions().size() == 1)
				plan = new PalDdoCpCsOperator(context.getXQueryContext(), plan);
			// Context size or position needs a second, spec-driven wrapper on top; a
			// single-expression projection can thus end up with two PalDdoCpCsOperator layers.
			if (projSpec.getContextSize() || projSpec.getContextPosition()) {
				plan = new PalDdoCpCsOperator(context.getXQueryContext(),
						projSpec, plan);
			}
			context.push(plan);
			// Marking happens only after the push, so a failure above leaves the plan eligible for
			// another attempt.
			twigJoin.setTranslated(true);

		} catch (XQueryException e) {
			// Compiler errors surface to the translator as a TranslationException carrying the
			// cause.
			throw new TranslationException(
					"Could not map a TwigJoin plan onto a TwigOptimal operator",
					e);
		}

	}

	

	/**
	 * Recursively mirrors the HTJ node's children under twigNode: path children become PAL nodes
	 * via generatePalNode, OR and AND children become matching PAL connector nodes, and each child
	 * is expanded in turn. Output modifiers go on the node passed in, not on any AND node created
	 * here.
	 */
	public void constructPalTwig(XTCxqueryContext context, QgmHtjNode htjNode,                                 
                             TwigOptNode twigNode)
	throws XQueryException
	{ 
		ArrayList<QgmHtjNode> children = htjNode.getHtjChildren();
		TwigOptNode newTwigChild;
		TwigOptNode twigParentNode = twigNode;
		// Several children, at least one not optional, are grouped under a new AND node so every
		// required branch must match; twigParentNode keeps the original node for the output
		// modifiers.
		if (htjNode.isPathNode() && children.size() > 1 && !htjNode.allPathChildrenOptional())
			twigNode = TwigOptNode.createAndNode(context, twigNode);
		// One outer-OR node, created on the first optional path child, is shared by all optional
		// path children of this node.
		TwigOptNode ojNode = null;
		for (QgmHtjNode child : children) {
			newTwigChild = null;
			if (child.isPathNode()) {	
				if (child.isOptional()) {
					if (ojNode == null)
						ojNode = TwigOptNode.createOuterOrNode(context, twigNode);
					newTwigChild = child.generatePalNode(context, ojNode);
				}
				else
					newTwigChild = child.generatePalNode(context, twigNode);
				constructPalTwig(context, child, newTwigChild);
			}
			else 
				if (child.isOrNode()) {
					newTwigChild = TwigOptNode.createOrNode(context, twigNode);
					constructPalTwig(context, child, newTwigChild);
				}
				else
					if (child.isAndNode()) {
						newTwigChild = TwigOptNode.createAndNode(context, twigNode);
						constructPalTwig(context, child, newTwigChild);
					}
				else
					throw new XQueryException("Unknown node type");
		}

		// integrate output modifiers if needed
		integrateOutputModifiers(context, htjNode, twigParentNode);

	}

	/**
	 * Attaches to palNode the transformed output expression, each transformed filter and the tuple
	 * accesses for last(), and marks the tuple positions those read for projection.
	 */
	private void integrateOutputModifiers(XTCxqueryContext context, QgmHtjNode htjNode, TwigOptNode palNode) 
	throws XQueryException
	{
		if (htjNode.hasOutputExpression()) {
			QgmExpression outputExpression = htjNode.getOutputExpression();
			// Expressions are transformed relative to htjNode, so tuple references resolve against
			// this node's position in the twig.
			PalExpression transformedExpression = outputExpression.transform(context, htjNode);
			palNode.setOutputExpression(transformedExpression);
		}

		if (htjNode.hasOutputFilter()) {
			ArrayList<QgmExpression> filterExpressions = htjNode.getOutputFilters();
			for (QgmExpression filterExpression : filterExpressions) {
				// transform the filter expression
				PalExpression transformedFilter = filterExpression.transform(context, htjNode);
				palNode.addOutputFilter(transformedFilter);
				
				// mark the path for projection as the filter expression
				// will be evaluated over the tuple produced by the twig
				QgmTupleVariableRef tupVarRef = filterExpression.getTupleVariableRefs().get(0);
				// Only the first tuple variable reference of each filter is projected.
				PalTupleAccessOperator tupAccess = tupVarRef.getTupleAccessOperator(context, htjNode);
				palNode.projectOn(tupAccess.getTupleAccessPosition());
			}
		}

		// Each tuple variable ref named for last() yields a tuple access whose position is
		// projected, and the list is handed to palNode in the same order.
		if (htjNode.hasLast()) {
			ArrayList<QgmTupleVariableRef> tupVarRefs = htjNode.getGetLastFrom();
			ArrayList<PalTupleAccessOperator> lastPositions = new ArrayList<PalTupleAccessOperator>(tupVarRefs.size());
			for (QgmTupleVariableRef tupVarRef : tupVarRefs) {
				PalTupleAccessOperator tupAccess = tupVarRef.getTupleAccessOperator(context, htjNode);
				lastPositions.add(tupAccess);
				palNode.projectOn(tupAccess.getTupleAccessPosition());
			}
			palNode.setGetLastFrom(lastPositions);
		}
	}
}
