package xtc.server.xmlSvc2.optimizer.estimator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import xtc.server.accessSvc.elementless.ElCollection;
import xtc.server.accessSvc.idxMgr.external.IndexStatistics;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr.SpeAxes;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr.Step;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.metaData.Collection;
import xtc.server.metaData.pathSynopsis.PsNode;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisMgr;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.costmodel.CostCalculationException;
import xtc.server.xmlSvc2.optimizer.costmodel.CostFormula;
import xtc.server.xmlSvc2.optimizer.costmodel.CostFormulaFactory;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.Access.AccessType;
import xtc.server.xmlSvc2.optimizer.plans.DistinctDocOrder;
import xtc.server.xmlSvc2.optimizer.plans.GroupBy;
import xtc.server.xmlSvc2.optimizer.plans.IndexAccess;
import xtc.server.xmlSvc2.optimizer.plans.Merge;
import xtc.server.xmlSvc2.optimizer.plans.PathJoin;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Project;
import xtc.server.xmlSvc2.optimizer.plans.Quantified;
import xtc.server.xmlSvc2.optimizer.plans.Reference;
import xtc.server.xmlSvc2.optimizer.plans.Select;
import xtc.server.xmlSvc2.optimizer.plans.Set;
import xtc.server.xmlSvc2.optimizer.plans.Sort;
import xtc.server.xmlSvc2.optimizer.plans.Split;
import xtc.server.xmlSvc2.optimizer.plans.SplitRef;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.optimizer.plans.TwigJoin;
import xtc.server.xmlSvc2.optimizer.plans.Unnest;
import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.StringLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSetOp;

/**
 * This class implements a {@link PlanVisitor} that calculates the costs for a
 * generated execution plan. In order to calculate the costs we use the
 * statistics of the collections that are referenced in the query to
 * approximate the input and output cardinalities of the operators.
 */
public class EstimationVisitor implements PlanVisitor {

	/**
	 * Stack that stores the cost vectors of the intermediate results
	 */
	private Stack<CostVector> costVectors;
	/**
	 * Hashmap that stores all formulas based on the Qgm IDs
	 */
	private HashMap<Integer, CostVector> costFormulas;

	/**
	 * Reference to the current query context
	 */
	private XTCxqueryContext context;

	/**
	 * Instance of class Estimator
	 */
	private Estimator estimator;

	/**
	 * Collection used for cost calculation
	 */
	private Collection<?> collection;

	/**
	 * Standard Constructor
	 * 
	 * @param context
	 *            The current xquery context
	 * @param collection
	 *            The collection that is referenced in the query
	 */
	public EstimationVisitor(XTCxqueryContext context,
			Collection<?> collection) {
		// The collection passed in is used only by the estimator. The collection field stays null
		// until calculateTrivialCosts assigns it.
		this.estimator = new Estimator(context, collection);
		this.costVectors = new Stack<CostVector>();
		this.costFormulas = new HashMap<Integer, CostVector>();
		this.context = context;

	}

	/**
	 * Method that creates a cost vector for access operator
	 * 
	 * @param access
	 *            The operator under investigation
	 * @throws VisitorException
	 *             In case of any error
	 */
	@Override
	public void visit(Access access) throws VisitorException {

		// determine the node test if there is any
		NodeTest accessNodeTest = access.getNodeTest();
		// An empty string stands for "no name test". It makes the cardinality below fall back to
		// the total element count.
		String nodeTest = (accessNodeTest != null && accessNodeTest instanceof XTCxqueryNameTest) ? ((XTCxqueryNameTest) accessNodeTest)
				.getName() : "";
		QgmExpression predicateExpr = access.getPredicate();

		// The name test itself may return null, and the rest of the method relies on a non-null
		// string.
		if (nodeTest == null) {
			nodeTest = "";
		}
		PhysicalOperator operatorType = access.getImplementation()
				.getOperatorType();

		Collection<?> collection = access.getCollection();

		// The access has no collection attached, so it is resolved from the document name, which
		// must be a StringLiteral here.
		if (collection == null) {
			StringLiteral docName = (StringLiteral) access.getDocumentName();
			try {
				collection = context.getMetaDataMgr().getCollection(
						context.getTransaction(), docName.toString());
			} catch (DocumentException e) {
				throw new VisitorException(
						"Could not fetch locator of access operator");
			}
		}

		long height = 0;
		long dataPages = 0;
		long totalCardinality = -1;
		long noPathInstances = -1;
		long totalElements = (long) Math.ceil(estimator.getTotalElementCount());
		totalCardinality = (long) Math
				.ceil((nodeTest.equals("") ? totalElements : estimator
						.getTotalCard(nodeTest)));
		Object[] parameters = (Object[]) null;

		SingleIdxDefinition indexDefinition = access.getImplementation()
				.getIndexDefinition();

		// Document root access needs no index statistics, so its formula receives null parameters.
		if (operatorType != PhysicalOperator.DocumentRootAccess) {

			// The index of another document than the estimator's gets its statistics here
			if (indexDefinition != null && indexDefinition.getIndexStatistics() == null) {
				new Estimator(context, collection);
			}

			if (operatorType == PhysicalOperator.ElementIndexScan) {
				IndexStatistics stat = indexDefinition.getIndexStatistics();
				height = stat.getIndexHeight();
				dataPages = stat.getIndexLeaveCount() - 1;
				// total number of elements in the element index
				long indexCardinality = stat.getIndexTuples();

				parameters = new Object[] { height, dataPages,
						totalCardinality, indexCardinality };

			} else if (operatorType == PhysicalOperator.DocumentIndexScan) {
				try {
					IndexStatistics stat = collection.get(
							context.getTransaction(), IndexStatistics.class);
					height = stat.getIndexHeight();
					dataPages = stat.getIndexLeaveCount() - 1;
					// total number of elements in the collection
					parameters = new Object[] { height, dataPages,
							totalElements };

				} catch (DocumentException e) {
					throw new VisitorException(e);
				}

			} else {

				try {
					int vocabularyID = collection.getDictionary()
							.getVocabularyID(context.getTransaction(), nodeTest);

					if (operatorType == PhysicalOperator.PathIndexScan) {
						IndexStatistics stat = indexDefinition
								.getIndexStatistics();

						// nodeTest is never null at this point, so the path always uses the
						// vocabulary ID. The empty name test takes the totalElements branch below
						// instead.
						String queryString = "//"
								+ ((nodeTest != null) ? vocabularyID : "*");

						totalCardinality = stat.getIndexTuples();
						noPathInstances = nodeTest.equals("") ? totalElements
								: getPathInstancesCount(collection,
										queryString, context);
						height = stat.getIndexHeight();
						dataPages = stat.getIndexLeaveCount() - 1;

						// The last parameter is the index tuple count for SPLID clustering and the
						// path instance count otherwise.
						parameters = new Object[] {
								height,
								dataPages,
								totalCardinality,
								(indexDefinition.getClustering() == IndexBuilder.Clustering.SPLID) ? totalCardinality
										: noPathInstances };
					} else {
						QgmOperator predicate = (access.getPredicate() != null && access
								.getPredicate().getExpression() != null) ? access
								.getPredicate().getExpression()
								: (QgmOperator) null;
						if (operatorType == PhysicalOperator.ContentIndexScan) {
							IndexStatistics stat = indexDefinition
									.getIndexStatistics();
							height = stat.getIndexHeight();
							dataPages = stat.getIndexLeaveCount() - 1;
							totalCardinality = stat.getIndexTuples();
							String minKey = stat.getMinKey();
							String maxKey = stat.getMaxKey();
							FieldType keyType = indexDefinition.getKeyType();
							parameters = new Object[] { height, dataPages,
									totalCardinality, keyType, minKey, maxKey,
									predicate };
						} else if (operatorType == PhysicalOperator.CasIndexScan) {
							IndexStatistics stat = indexDefinition
									.getIndexStatistics();
							String queryString = "//"
									+ ((nodeTest != null && !nodeTest.equals("")) ? vocabularyID
											: "*");
							totalCardinality = stat.getIndexTuples();
							noPathInstances = getPathInstancesCount(collection,
									queryString, context);
							height = stat.getIndexHeight();
							dataPages = stat.getIndexLeaveCount() - 1;
							String minKey = stat.getMinKey();
							String maxKey = stat.getMaxKey();
							FieldType keyType = access.getImplementation()
									.getIndexDefinition().getKeyType();
							predicate = null;
							if (access.getPredicate() != null
									&& access.getPredicate().getExpression() != null) {
								predicate = access.getPredicate()
										.getExpression();
							}

							parameters = new Object[] {
									height,
									dataPages,
									totalCardinality,
									keyType,
									minKey,
									maxKey,
									predicate,
									(indexDefinition.getClustering() == IndexBuilder.Clustering.SPLID) ? totalCardinality
											: noPathInstances };
						}

					}

				} catch (DocumentException e) {
					throw new VisitorException(e);
				}
			}

		}

		CostFormula formula = CostFormulaFactory.getFormula(operatorType,
				parameters);

		// A failed evaluation is only printed, and the costs are then read from the formula as
		// they stand.
		try {
			formula.evaluate();
		} catch (CostCalculationException e) {
			e.printStackTrace();
		}

		double cpuCost = formula.getCpuCost();
		double ioCost = formula.getIoCost();

		long actualOutputCardinality = 0;
		// Path and CAS scans return path instances when they were counted, and document root
		// access yields exactly one node.
		if (operatorType == PhysicalOperator.CasIndexScan
				|| operatorType == PhysicalOperator.PathIndexScan) {
			actualOutputCardinality = (noPathInstances == -1) ? totalCardinality
					: noPathInstances;
		} else if (operatorType == PhysicalOperator.DocumentRootAccess) {
			actualOutputCardinality = 1;
		} else {
			actualOutputCardinality = totalCardinality;
		}

		// The predicate selectivity scales the result and is rounded to the nearest whole number.
		// For example, a selectivity of 0.1 on 250 nodes gives 25.
		actualOutputCardinality = Math.round(estimator
				.getDefaultSelectivity(predicateExpr) * actualOutputCardinality);
		CostVector accessVector = new CostVector(collection, cpuCost, ioCost,
				actualOutputCardinality);

		// The document flag makes structural joins treat this input as the document node. Sequence
		// accesses record the element name used to build join paths and to key twig inputs.
		if (access.getAccessType() == AccessType.DOCUMENT) {
			accessVector.setDocumentAccess(true);
		} else if (access.getAccessType() == AccessType.SEQUENCE) {
			accessVector.setOutputElementName(nodeTest);
		}

		access.setCpuCost(accessVector.getCpuCost());
		access.setIOCost(accessVector.getIoCost());
		access.setOutputCardinality(actualOutputCardinality);

		costVectors.add(accessVector);

	}

	/**
	 * Method the calculates the costs of the structural join part dependent on
	 * the selected method.
	 * 
	 * @param join
	 *            The current StructuralJoin oprerator
	 * @throws VisitorException
	 *             In case of any error
	 */
	@Override
	public void visit(StructuralJoin join) throws VisitorException {

		// Both join inputs must already be on the stack.
		if (costVectors.size() < 2) {
			throw new VisitorException(
					"StructuralJoin requires two input cost vectors for cost calculation");
		} else {

			// A join is treated as a location step unless it keeps root-to-leaf order or returns
			// input A. This flag decides which input the cardinality and selectivity refer to.
			boolean isLocationStep = true;

			if (join.getRootLeafOrder()
					|| join.getReturns(StructuralJoin.InputType.A)) {
				isLocationStep = false;
			}

			// pop two cost vectors off the stack
			CostVector left = costVectors.pop();
			CostVector right = costVectors.pop();

			// This may change the input vectors' own path expressions, since the cases below
			// extend the left or right expression in place.
			SimplePathExpr pathExpression = createPathExpression(join, left,
					right);
			// get the collection object for cost calculation
			Collection<?> collection = (left.getCollection() == null) ? right
					.getCollection() : left.getCollection();

			boolean isAttributeStep = false;

			if (collection == null) {
				throw new VisitorException(
						"Cannot estimate costs due to missing reference to the collection");
			}

			// -1 marks an estimate that is not yet set and is replaced further down.
			double outputCard = -1;
			try {
				// now evaluate the document order and inputs

				// in case a document node goes in on the left side
				if (left.isDocumentAccess()) {
					// it depends on which side the location step needs is
					// specified. If it is stated on the right side we return
					// the number of elements in the output cardinality of the
					// second vector
					if (isLocationStep) {
						outputCard = right.getOutputCardinality();
					} else {
						// if not, than exactly one document node is the input
						// and in the case of forwarding semantics the previous
						// step just returns the elements
						outputCard = 1;
					}
				} else if (right.isDocumentAccess()) {// in case a document node
														// is in on the right side
					// same for another locations step
					if (!isLocationStep) {
						outputCard = left.getOutputCardinality();
					} else {
						outputCard = 1;
					}
				} else { // if the input is the output of a previous operator
							// (normally a structural join)
					isAttributeStep = join.getAxis() == XTCxqueryAxisStep.ATTRIBUTE_STEP ? true : false;
					if (isAttributeStep) {
						outputCard = right.getOutputCardinality();
					} else {

						if (pathExpression != null
								&& pathExpression.getSteps().size() > 0) {
							try {
								// get the path expression represented in the
								// path expression and check if it could be
								// determined
								if (checkPathExpression(pathExpression)) {
									outputCard = getPathInstancesCount(
											collection, pathExpression
													.getPathForPathSynopsis(
															context
																	.getTransaction(),
															collection
																	.getDictionary()),
											context);
								}
							} catch (DocumentException e) {
								// in case a path instances could not be determined
								// we try to estimate it based a possible features
							}
						}
						// Fallback estimate when the join is not a location step or the synopsis
						// reported zero instances. It uses the second-to-last step as the ancestor
						// name and "*" when the right side has no element name.
						if (!isLocationStep || outputCard == 0) {
							// no path for an axis without a simple path equivalent (self)
							int noPathSteps = (pathExpression == null) ? 0 : pathExpression.getSteps().size();
							// At least two steps are required, because the ancestor name is taken
							// from the second-to-last step.
							if (noPathSteps > 1) {
								String nodeNameA = getStepAtPos(pathExpression,
										noPathSteps - 2);
								String nodeNameB = (right
										.getOutputElementName() == null || right
										.getOutputElementName().equals("")) ? "*"
										: right.getOutputElementName();

								outputCard = estimator
										.getOutputCard(nodeNameA, nodeNameB,
												left.getOutputCardinality(), -1,
												join.getAxis(), false);
							} else {
								// With a single step there is no ancestor name to estimate from,
								// so the value is only clamped. An unset -1 becomes 1.
								outputCard = Math.max(1, outputCard);
							}
						}

						// An outer input on exactly one side overrides the estimate. If only A is
						// outer, every B tuple survives, so the output equals the right
						// cardinality.
						if (join.getIsOuter(StructuralJoin.InputType.A)
								&& !join.getIsOuter(StructuralJoin.InputType.B)) {
							outputCard = right.getOutputCardinality();
						} else if (!join.getIsOuter(StructuralJoin.InputType.A)
								&& join.getIsOuter(StructuralJoin.InputType.B)) {
							outputCard = left.getOutputCardinality();
						}

						// When both sides are returned, the result follows the side that the
						// location step flag selects, and this overrides all earlier estimates.
						if (join.getReturns(StructuralJoin.InputType.A)
								&& join.getReturns(StructuralJoin.InputType.B)) {
							outputCard = isLocationStep ? left
									.getOutputCardinality() : right
									.getOutputCardinality();
						}
						// Last resort is one tenth of the larger input. For example, left 400 and
						// right 50 give 40.
						if (outputCard <= 0) {
							outputCard = Math.max(
									left.getOutputCardinality(),
									right.getOutputCardinality()) * 1. / 10;
						}
					}
				}
			} catch (EstimationException e) {
				throw new VisitorException(e);
			}

			// get the operator type
			PhysicalOperator operatorType = join.getImplementation()
					.getOperatorType();

			CostFormula formula = null;
			Object[] parameters = (Object[]) null;
			// Parameters are built only for StackTree and navigation joins. Any other operator
			// type reaches the factory with null parameters.
			if (operatorType == PhysicalOperator.StackTree) {
				parameters = new Object[] { left.getOutputCardinality(),
						right.getOutputCardinality(), outputCard,
						left.getIoCost(), right.getIoCost(),
						left.getCpuCost(), right.getCpuCost(), isLocationStep };
			} else if (operatorType == PhysicalOperator.NavTree
					|| join.isMapToNavigation()) {
				parameters = new Object[] { left.getOutputCardinality(),
						right.getOutputCardinality(), left.getIoCost(),
						right.getIoCost(), left.getCpuCost(),
						right.getCpuCost(), isAttributeStep, isLocationStep };
			}

			formula = CostFormulaFactory.getFormula(operatorType, parameters);

			try {
				formula.evaluate();
			} catch (CostCalculationException e) {
				e.printStackTrace();
			}

			double cpuCost = formula.getCpuCost();
			double ioCost = formula.getIoCost();

			// selectivity: output cardinality / number of elements of the input
			double selectivity = isLocationStep ? outputCard
					/ right.getOutputCardinality() : outputCard
					/ left.getOutputCardinality();
			CostVector sjVector = new CostVector(collection, cpuCost, ioCost,
					outputCard, selectivity);

			sjVector.setPathExpr(pathExpression);

			// The output element name is forwarded only when both sides are returned. Otherwise
			// later joins see no element name for this result.
			if (join.getReturns(StructuralJoin.InputType.A)
					&& join.getReturns(StructuralJoin.InputType.B)) {
				sjVector.setOutputElementName(right.getOutputElementName());
			}

			join.setCpuCost(cpuCost);
			join.setIOCost(ioCost);
			join.setOutputCardinality(ceil(outputCard));

			costVectors.push(sjVector);
		}
	}

	/**
	 * Method that checks whether a path expression contains no following,
	 * following-sibling, preceding or preceding-sibling steps, because there
	 * is no statistics information for these location steps.
	 * 
	 * @param pathExpression
	 *            The current path expression
	 * @return true if none of these axes occurs, false otherwise
	 */
	private boolean checkPathExpression(SimplePathExpr pathExpression) {

		for (Iterator<Step> iterator = pathExpression.getSteps().iterator(); iterator
				.hasNext();) {
			Step s = iterator.next();
			if (s.getAxis() == SimplePathExpr.SpeAxes.FOLLOWIMG_SIBLING
					|| s.getAxis() == SimplePathExpr.SpeAxes.FOLLOWING
					|| s.getAxis() == SimplePathExpr.SpeAxes.PRECEDING
					|| s.getAxis() == SimplePathExpr.SpeAxes.PRECEDING_SIBLING) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Method that returns the name of the element the given position in the
	 * path expression.
	 * 
	 * @param pathExpression
	 *            The current pat expression
	 * @param pos
	 *            The position of the location step
	 * @return The string containing the name
	 */
	private String getStepAtPos(SimplePathExpr pathExpression, int pos) {
		// The position must lie within the step list, or the list access throws.
		return pathExpression.getSteps().get(pos).getElementName();
	}

	/**
	 * Method that calculates the costs for a TwigJoin operator. The cost
	 * vectors of all inputs are popped off the stack and a separate visitor
	 * evaluates the twig pattern starting at its root node.
	 * 
	 * @param twigJoin
	 *            The TwigJoin operator under investigation
	 */
	@Override
	public void visit(TwigJoin twigJoin) {
		double ioCost = 0d, cpuCost = 0d;

		// The collection is read from the top vector before anything is popped, so an empty stack
		// fails here.
		Collection<?> collection = costVectors.peek().getCollection();
		HashMap<String, CostVector> accessCosts = new HashMap<String, CostVector>();

		// pop all child cost vectors
		for (int i = 0; i < twigJoin.getChildren().size(); i++) {
			CostVector v = costVectors.pop();
			ioCost += v.getIoCost();
			cpuCost += v.getCpuCost();

			// Vectors are keyed by element name, and a duplicate name is overwritten. The entry
			// kept comes from the earliest-visited child, because it is popped last.
			if (v.getOutputElementName() != null) {
				accessCosts.put(v.getOutputElementName(), v);
			}
		}

		// create a special visitor for the TwigNodes in the join
		TwigEstimationVisitorImpl visitor = new TwigEstimationVisitorImpl(
				twigJoin, collection, estimator, accessCosts);
		// The twig visitor produces the final costs and cardinality itself, and it pushes no
		// vectors of its own onto this stack.
		visitor.visit(twigJoin.getTwigRoot());

		// get the final value and store it in the twig join plan
		CostVector twigVector = visitor.getCostVector();
		twigJoin.setCpuCost(twigVector.getCpuCost());
		twigJoin.setIOCost(twigVector.getIoCost());
		twigJoin.setOutputCardinality((long) Math.ceil(twigVector
				.getOutputCardinality()));

		costVectors.push(twigVector);
	}

	/**
	 * Method that creates a cost vector for Group By operator
	 * 
	 * @param groupBy
	 *            The GroupBy operator
	 * @throws VisitorException
	 *             In case of any error
	 */
	@Override
	public void visit(GroupBy groupBy) throws VisitorException {

		// Grouping passes the input cardinality through unchanged and only adds its own costs.
		CostVector input = costVectors.pop();
		double outputCardinality = input.getOutputCardinality();

		Object[] parameters = new Object[] { input.getIoCost(),
				input.getCpuCost(), outputCardinality };

		CostFormula formula = CostFormulaFactory.getFormula(groupBy
				.getImplementation().getOperatorType(), parameters);

		try {
			formula.evaluate();
			CostVector v = new CostVector(collection, formula.getCpuCost(),
					formula.getIoCost(), outputCardinality);
			costVectors.push(v);

			groupBy.setCpuCost(v.getCpuCost());
			groupBy.setIOCost(v.getIoCost());
			groupBy.setOutputCardinality(ceil(outputCardinality));

		} catch (CostCalculationException e) {
			throw new VisitorException("Error while visiting a GroupBy plan", e);
		}

	}

	/**
	 * Method that calculates the Costs for a Merge operator being part of a
	 * Construction operator
	 * 
	 * @param merge
	 *            The current merge child of the Construction operator under
	 *            test.
	 * @throws VisitorException
	 *             In case of any error
	 */
	@Override
	public void visit(Merge merge) throws VisitorException {

		int noInputs = merge.getChildren().size();
		// Parameter layout for n inputs: index 1 holds n, then n I/O costs, n CPU costs and n
		// cardinalities. Index 0 stays null. For n = 2 the array has 8 slots, with I/O costs at 2
		// and 3, CPU costs at 4 and 5, and cardinalities at 6 and 7.
		Object[] parameters = new Object[3 * noInputs + 2];

		CostVector v;
		// store io cost, cpu cost and output cardinality of each input
		double minOutputCard = -1d;

		parameters[1] = noInputs;
		for (int i = 0; i < noInputs; i++) {

			// Slot i = 0 holds the vector on top of the stack, which is the last child visited.
			v = costVectors.pop();

			parameters[i + 2] = v.getIoCost();
			parameters[i + 2 + noInputs] = v.getCpuCost();

			double outputCard = v.getOutputCardinality();
			parameters[i + 2 + 2 * noInputs] = outputCard;

			if (minOutputCard == -1) {
				minOutputCard = outputCard;
			} else {
				minOutputCard = (outputCard < minOutputCard) ? outputCard
						: minOutputCard;
			}
		}

		CostFormula formula = CostFormulaFactory.getFormula(merge
				.getImplementation().getOperatorType(), parameters);

		try {
			formula.evaluate();
			CostVector vector = new CostVector(collection, formula.getCpuCost(),
					formula.getIoCost(), minOutputCard);
			costVectors.push(vector);

			merge.setCpuCost(vector.getCpuCost());
			merge.setIOCost(vector.getIoCost());
			merge.setOutputCardinality(ceil(minOutputCard));

		} catch (CostCalculationException e) {
			throw new VisitorException(e);
		}

	}

	/**
	 * Method that creates a cost vector for Quantified operator
	 * 
	 * @param quantified
	 *            The operator under investigation
	 * @throws VisitorException
	 *             In case of any error
	 */
	@Override
	public void visit(Quantified quantified) throws VisitorException {
		calculateTrivialCosts(quantified);
	}

	/**
	 * Method that creates a cost vector for Reference operator
	 * 
	 * @param reference
	 *            The operator under investigation
	 * @throws VisitorException
	 *             In case of any error
	 */
	@Override
	public void visit(Reference reference) throws VisitorException {
		// A reference contributes zero costs, zero tuples and no collection, yet it still occupies
		// one stack slot for its parent.
		CostVector costVector = new CostVector(null, 0.0d, 0.0d, 0.0d);
		costVectors.push(costVector);
	}

	/**
	 * Method that creates a cost vector for set operators (union, except,
	 * intersect)
	 * 
	 * @param set
	 *            The set operator
	 * @throws VisitorException
	 *             In case of any error
	 */
	@Override
	public void visit(Set set) throws VisitorException {

		int noInputs = set.getChildren().size();
		// Same parameter layout as Merge: index 1 holds n, then I/O costs, CPU costs and
		// cardinalities, n slots each.
		Object[] parameters = new Object[3 * noInputs + 2];

		CostVector v;
		// store io cost, cpu cost and output cardinality of each input; the
		// output cardinality is the minimum for intersections and the maximum
		// otherwise
		double minMaxOutputCard = -1d;

		parameters[1] = noInputs;
		for (int i = 0; i < noInputs; i++) {

			v = costVectors.pop();

			parameters[i + 2] = v.getIoCost();
			parameters[i + 2 + noInputs] = v.getCpuCost();

			double outputCard = v.getOutputCardinality();
			parameters[i + 2 + 2 * noInputs] = outputCard;

			if (minMaxOutputCard == -1) {
				minMaxOutputCard = outputCard;
			} else {
				// Intersection keeps the smallest input, and union and except keep the largest.
				// For inputs of 30 and 80 that gives 30 and 80 respectively.
				if (set.getSetMode() == QgmSetOp.SetMode.INTERSECTION) {
					minMaxOutputCard = (outputCard < minMaxOutputCard) ? outputCard
							: minMaxOutputCard;
				} else {
					minMaxOutputCard = (outputCard > minMaxOutputCard) ? outputCard
							: minMaxOutputCard;
				}
			}
		}

		CostFormula formula = CostFormulaFactory.getFormula(set
				.getImplementation().getOperatorType(), parameters);

		try {
			formula.evaluate();
			CostVector vector = new CostVector(collection, formula.getCpuCost(),
					formula.getIoCost(), minMaxOutputCard);
			// Stored by Qgm ID alongside the split entries in the same map.
			costFormulas.put(set.getQgmID(), vector);
			costVectors.push(vector);

			set.setCpuCost(vector.getCpuCost());
			set.setIOCost(vector.getIoCost());
			set.setOutputCardinality(ceil(minMaxOutputCard));

		} catch (CostCalculationException e) {
			throw new VisitorException("Error while visiting a Set plan", e);
		}

	}

	/**
	 * Method that calculates the cost for a Split operator
	 * 
	 * @param split
	 *            The current plan operator under investigation
	 * @throws VisitorException
	 *             In case of any Error
	 */
	@Override
	public void visit(Split split) throws VisitorException {

		if (costVectors.size() < 1) {
			throw new VisitorException(
					split.getImplementation().getOperatorType().toString()
							+ " requires one input cost vector for cost calculation");
		} else {

			// pop one cost vector off the stack
			CostVector top = costVectors.pop();

			Object[] parameters = new Object[] { top.getOutputCardinality(),
					top.getIoCost(), top.getCpuCost() };

			CostFormula formula = CostFormulaFactory.getFormula(split
					.getImplementation().getOperatorType(), parameters);

			try {
				formula.evaluate();
			} catch (CostCalculationException e) {
				e.printStackTrace();
			}

			double cpuCost = formula.getCpuCost();
			double ioCost = formula.getIoCost();

			CostVector costVector = new CostVector(top.getCollection(),
					cpuCost, ioCost, top.getOutputCardinality());

			costVector.setPathExpr(top.getPathExpr());
			costVectors.push(costVector);

			// store the costs in the plan itself for later usage
			split.setCpuCost(costVector.getCpuCost());
			split.setIOCost(costVector.getIoCost());
			split.setOutputCardinality((long) Math.ceil(top
					.getOutputCardinality()));

			// put an entry into the hashtable
			costFormulas.put(split.getQgmID(), costVector);
		}

	}

	/**
	 * Method that creates a reference operator based on the available cost
	 * vector. We also forward the correct cardinality because the split is
	 * already executed.
	 * 
	 * @param splitRef
	 *            The reference operator under test
	 * @throws VisitorException
	 *             Exceptions during method processing
	 */
	@Override
	public void visit(SplitRef splitRef) throws VisitorException {

		// The split's costs were already charged once, so the reference costs nothing. Only the
		// cardinality and path are forwarded.
		CostVector splitCosts = costFormulas.get(splitRef.getQgmID());

		double cpuCost = 0;
		double ioCost = 0;

		// Without a matching split entry, the reference yields one tuple and no collection, and
		// the plan node itself is left untouched.
		double outputCardinality = 1;
		Collection collection = null;
		CostVector costVector = null;
		if (splitCosts != null) {
			outputCardinality = splitCosts.getOutputCardinality();
			collection = splitCosts.getCollection();
			costVector = new CostVector(collection, cpuCost, ioCost,
					outputCardinality);
			costVector.setPathExpr(splitCosts.getPathExpr());
			// store it in the split reference itself
			splitRef.setPathExpression(splitCosts.getPathExpr());
			splitRef.setCpuCost(costVector.getCpuCost());
			splitRef.setIOCost(costVector.getIoCost());
			splitRef.setOutputCardinality(ceil(outputCardinality));
		} else {
			costVector = new CostVector(collection, cpuCost, ioCost,
					outputCardinality);
		}

		costVectors.add(costVector);
	}

	/**
	 * Method that creates a cost vector for Unnest operator
	 * 
	 * @param unnest
	 *            The operator under investigation
	 * @throws VisitorException
	 *             In case of any error
	 */
	@Override
	public void visit(Unnest unnest) throws VisitorException {
		// pop one cost vector off the stack
		CostVector input = costVectors.pop();
		// Unnest keeps the input cardinality unchanged.
		double outputCardinality = input.getOutputCardinality();

		Object[] parameters = new Object[] { input.getIoCost(),
				input.getCpuCost(), outputCardinality };

		CostFormula formula = CostFormulaFactory.getFormula(unnest
				.getImplementation().getOperatorType(), parameters);

		try {
			formula.evaluate();
			CostVector v = new CostVector(collection, formula.getCpuCost(),
					formula.getIoCost(), outputCardinality);
			costVectors.push(v);

			unnest.setCpuCost(v.getCpuCost());
			unnest.setIOCost(v.getIoCost());
			unnest.setOutputCardinality(ceil(outputCardinality));

		} catch (CostCalculationException e) {
			throw new VisitorException("Error while visiting an Unnest plan", e);
		}

	}

	@Override
	public void visit(Select select) throws VisitorException {

		PhysicalOperator operatorType = select.getImplementation()
				.getOperatorType();

		CostFormula formula;
		Object[] parameters = (Object[]) null;
		QgmExpression predicate = select.getPredicate();

		// Value joins pop two vectors, and the output is the predicate selectivity times the left
		// cardinality. For example, a selectivity of 0.2 with 500 left tuples gives 100.
		if (operatorType == PhysicalOperator.ValueNestedLoopsJoin) {

			CostVector left = costVectors.pop();
			CostVector right = costVectors.pop();
			// The nested-loops formula receives only the left cardinality, whereas the hash and
			// merge joins also get the right one.
			parameters = new Object[] { left.getOutputCardinality(),
					left.getIoCost(), right.getIoCost(), left.getCpuCost(),
					right.getCpuCost() };
			formula = CostFormulaFactory.getFormula(operatorType, parameters);

			try {
				formula.evaluate();
				double outputCardinality = estimator
						.getDefaultSelectivity(predicate)
						* left.getOutputCardinality();
				CostVector v = new CostVector(collection, formula.getCpuCost(),
						formula.getIoCost(), outputCardinality);
				costVectors.push(v);

				select.setCpuCost(v.getCpuCost());
				select.setIOCost(v.getIoCost());
				select.setOutputCardinality(ceil(outputCardinality));

			} catch (CostCalculationException e) {
				throw new VisitorException("Error while visiting a Select plan",
						e);
			}
		} else if (operatorType == PhysicalOperator.ValueHashJoin) {

			CostVector left = costVectors.pop();
			CostVector right = costVectors.pop();
			parameters = new Object[] { left.getOutputCardinality(),
					right.getOutputCardinality(), left.getIoCost(),
					right.getIoCost(), left.getCpuCost(), right.getCpuCost(),
					select.getForIndependent() };
			formula = CostFormulaFactory.getFormula(operatorType, parameters);

			try {
				formula.evaluate();
				double outputCardinality = estimator
						.getDefaultSelectivity(predicate)
						* left.getOutputCardinality();
				CostVector v = new CostVector(collection, formula.getCpuCost(),
						formula.getIoCost(), outputCardinality);

				select.setCpuCost(v.getCpuCost());
				select.setIOCost(v.getIoCost());
				select.setOutputCardinality(ceil(outputCardinality));

				costVectors.push(v);

			} catch (CostCalculationException e) {
				throw new VisitorException("Error while visiting a Select plan",
						e);
			}
		} else if (operatorType == PhysicalOperator.ValueMergeJoin) {

			CostVector left = costVectors.pop();
			CostVector right = costVectors.pop();
			parameters = new Object[] { left.getOutputCardinality(),
					right.getOutputCardinality(), left.getIoCost(),
					right.getIoCost(), left.getCpuCost(), right.getCpuCost() };
			formula = CostFormulaFactory.getFormula(operatorType, parameters);

			try {
				formula.evaluate();
				double outputCardinality = estimator
						.getDefaultSelectivity(predicate)
						* left.getOutputCardinality();
				CostVector v = new CostVector(collection, formula.getCpuCost(),
						formula.getIoCost(), outputCardinality);

				select.setCpuCost(v.getCpuCost());
				select.setIOCost(v.getIoCost());
				select.setOutputCardinality(ceil(outputCardinality));

				costVectors.push(v);

			} catch (CostCalculationException e) {
				throw new VisitorException("Error while visiting a Select plan",
						e);
			}
		} else {
			// Any other select implementation is costed per child, with the minimum cardinality.
			calculateTrivialCosts(select);
		}
	}

	/**
	 * Post-order traversal: every child pushes its vector before accept dispatches to the
	 * operator-specific visit. Each visit then pops its inputs and pushes one result, so the top
	 * of the stack is always the newest child's result.
	 */
	@Override
	public void visit(Plan plan) throws VisitorException {
		for (Plan child : plan.getChildren()) {
			visit(child);
		}
		plan.accept(this);
	}

	/**
	 * Method that calculates the costs for operators that do not effect the
	 * document order if existing.
	 * 
	 * @param plan
	 *            That plan operator under investigation
	 * @throws VisitorException
	 *             In case of any error
	 */
	private void calculateTrivialCosts(Plan plan) throws VisitorException {

		if (costVectors.size() < 1) {
			throw new VisitorException(
					plan.getImplementation().getOperatorType().toString()
							+ " requires one input cost vector for cost calculation");
		} else {

			double cpuCost = 0;
			double ioCost = 0;
			double outputCard = -1.0;
			SimplePathExpr pathExpr = null;
			// One vector is popped per child, so an operator with k children needs k entries on
			// the stack. The check above only guarantees one.
			for (Plan child : plan.getChildren()) {

				// pop one cost vector off the stack
				CostVector top = costVectors.pop();

				Object[] parameters = new Object[] { top.getOutputCardinality(),
						top.getIoCost(), top.getCpuCost() };

				CostFormula formula = CostFormulaFactory.getFormula(plan
						.getImplementation().getOperatorType(), parameters);

				// This assigns the instance field, which keeps the first non-null collection seen.
				// Operators visited later, such as GroupBy, Merge, Set, Unnest, Select and
				// PathJoin, build their vectors with this field.
				if (collection == null) {
					collection = top.getCollection();
				}

				// Only the first non-null path expression is kept, taken from the child visited
				// last.
				if (pathExpr == null) {
					pathExpr = top.getPathExpr();
				}

				// The output is the smallest child cardinality, while CPU and I/O costs are summed
				// over one formula evaluation per child.
				if (outputCard == -1) {
					outputCard = top.getOutputCardinality();
				} else {
					if (outputCard > top.getOutputCardinality()) {
						outputCard = top.getOutputCardinality();
					}
				}

				try {
					formula.evaluate();
				} catch (CostCalculationException e) {
					e.printStackTrace();
				}

				cpuCost += formula.getCpuCost();
				ioCost += formula.getIoCost();
			}
			CostVector costVector = new CostVector(collection, cpuCost, ioCost,
					outputCard);

			costVector.setPathExpr(pathExpr);

			// store the values in the plan itself
			plan.setCpuCost(costVector.getCpuCost());
			plan.setIOCost(costVector.getIoCost());
			plan.setOutputCardinality(ceil(outputCard));

			costVectors.push(costVector);
		}
	}

	/**
	 * Method that returns the total cost of the evaluated costs
	 * 
	 * @return The values stored in the costs vector
	 * @throws CostCalculationException
	 *             In case of any error
	 * 
	 */
	public CostVector getCost() throws CostCalculationException {
		// After a full traversal the top vector belongs to the root plan, and it is left on the
		// stack.
		if (costVectors.size() == 0) {
			throw new CostCalculationException("Cannot calculate the costs");
		} else {
			return costVectors.peek();
		}
	}

	/**
	 * Method that creates a cost vector for index access operator
	 * 
	 * @param access
	 *            The IndexAccess operator under investigation
	 * @throws VisitorException
	 *             In case of any error
	 */
	@Override
	public void visit(IndexAccess access) throws VisitorException {

		PhysicalOperator operatorType = access.getImplementation()
				.getOperatorType();

		Collection<?> collection = access.getCollection();

		long height = 0;
		long dataPages = 0;
		long totalCardinality = 0;
		long noPathInstances = -1;
		Object[] parameters = (Object[]) null;
		SingleIdxDefinition indexDefinition = access.getImplementation()
				.getIndexDefinition();

		// Only path and CAS index scans are costed, and every other index type is rejected.
		if (access.getImplementation().getOperatorType() == PhysicalOperator.PathIndexScan) {
			try {
				IndexStatistics stat = indexDefinition.getIndexStatistics();
				totalCardinality = stat.getIndexTuples();
				noPathInstances = getPathInstancesCount(collection,
						access.getPathExpr(), context);
				height = stat.getIndexHeight();
				dataPages = stat.getIndexLeaveCount() - 1;

				parameters = new Object[] {
						height,
						dataPages,
						totalCardinality,
						(indexDefinition.getClustering() == IndexBuilder.Clustering.SPLID) ? totalCardinality
								: noPathInstances };

			} catch (DocumentException e) {
				throw new VisitorException(e);
			}
		} else if (access.getImplementation().getOperatorType() == PhysicalOperator.CasIndexScan) {
			try {
				IndexStatistics stat = indexDefinition.getIndexStatistics();
				totalCardinality = stat.getIndexTuples();
				noPathInstances = getPathInstancesCount(collection,
						access.getPathExpr(), context);
				height = stat.getIndexHeight();
				dataPages = stat.getIndexLeaveCount() - 1;
				String minKey = stat.getMinKey();
				String maxKey = stat.getMaxKey();
				FieldType keyType = indexDefinition.getKeyType();
				QgmOperator predicate = (QgmOperator) null;
				if (access.getPredicate() != null
						&& access.getPredicate().getExpression() != null) {
					predicate = access.getPredicate().getExpression();
				}
				// A between expression replaces the plain predicate when both are present.
				if (access.getBetweenExpr() != null) {
					predicate = access.getBetweenExpr();
				}

				parameters = new Object[] {
						height,
						dataPages,
						totalCardinality,
						keyType,
						minKey,
						maxKey,
						predicate,
						(indexDefinition.getClustering() == IndexBuilder.Clustering.SPLID) ? totalCardinality
								: noPathInstances };
			} catch (DocumentException e) {
				throw new VisitorException(e);
			}
		} else {
			throw new VisitorException("Cost estimation for index type "
					+ operatorType + " not supported yet");
		}

		CostFormula formula = CostFormulaFactory.getFormula(operatorType,
				parameters);

		try {
			formula.evaluate();
		} catch (CostCalculationException e) {
			throw new VisitorException(
					"Error while visiting an IndexAccess plan", e);
		}

		double cpuCost = formula.getCpuCost();
		double ioCost = formula.getIoCost();

		// Both branches compute the path instance count, so it is used unless it was left at -1.
		long actualOutputCardinality = (noPathInstances == -1) ? totalCardinality
				: noPathInstances;

		CostVector accessVector = new CostVector(access.getCollection(),
				cpuCost, ioCost, actualOutputCardinality);

		// The access path must have at least one step, because its last step names the output
		// elements.
		List<Step> steps = access.getPathExpr().getSteps();

		accessVector.setOutputElementName(steps.get(steps.size() - 1)
				.getElementName());

		access.setCpuCost(accessVector.getCpuCost());
		access.setIOCost(accessVector.getIoCost());
		access.setOutputCardinality(actualOutputCardinality);

		costVectors.add(accessVector);

	}

	/**
	 * Static method that calculates the path instances count based on the path
	 * synopsis
	 * 
	 * @param collection
	 *            The collection under test
	 * @param path
	 *            The path in path synopsis notation
	 * @param context
	 *            The actual context
	 * @return The number of path instances in the specified collection
	 * @throws DocumentException
	 *             In case of any exception during the method execution
	 */
	private static long getPathInstancesCount(Collection<?> collection,
			String path, XTCxqueryContext context) throws DocumentException {

		long noPathInstances = 0;

		// Only elementless collections carry a path synopsis. Any other collection raises a
		// DocumentException.
		if (!ElCollection.class.isInstance(collection)) {
			throw new DocumentException(String.format(
					"Document %s is not stored elementless.", collection));
		}

		PathSynopsisMgr pathSynopsisMgr = ElCollection.class
				.cast(collection).getPathSynopsis();

		java.util.Set<Integer> pcrs = pathSynopsisMgr.getPCRsForPath(
				context.getTransaction(), path);

		// Instance counts of all path classes matching the path are summed. For example, two PCRs
		// with counts 120 and 30 give 150, and no matching PCR gives 0.
		for (Integer pcr : pcrs) {
			PsNode node = pathSynopsisMgr.get(context.getTransaction(), pcr);

			noPathInstances += node.getCount();
		}

		return noPathInstances;
	}

	/**
	 * Static method that calculates the path instances count based on the path
	 * synopsis
	 * 
	 * @param collection
	 *            The collection under test
	 * @param path
	 *            The path expression to be counted
	 * @param context
	 *            The actual context
	 * @return The number of path instances in the specified collection
	 * @throws DocumentException
	 *             In case of any exception during the method execution
	 */
	private static long getPathInstancesCount(Collection<?> collection,
			SimplePathExpr path, XTCxqueryContext context)
			throws DocumentException {

		String p = path.getPathForPathSynopsis(context.getTransaction(),
				collection.getDictionary());

		return getPathInstancesCount(collection, p, context);
	}

	/**
	 * Method that creates a cost vector for Sort operator
	 * 
	 * @param sort
	 *            The operator under investigation
	 * @throws VisitorException
	 *             In case of any error
	 */
	@Override
	public void visit(Sort sort) throws VisitorException {

		if (costVectors.size() < 1) {
			throw new VisitorException(
					sort.getImplementation().getOperatorType().toString()
							+ " requires one input cost vector for cost calculation");
		} else {

			// pop one cost vector off the stack
			CostVector top = costVectors.pop();

			double outputCardinality = top.getOutputCardinality();

			Object[] parameters = new Object[] { top.getIoCost(),
					top.getCpuCost(), outputCardinality };

			CostFormula formula = CostFormulaFactory.getFormula(sort
					.getImplementation().getOperatorType(), parameters);

			try {
				formula.evaluate();
			} catch (CostCalculationException e) {
				e.printStackTrace();
			}

			double cpuCost = formula.getCpuCost();
			double ioCost = formula.getIoCost();

			CostVector costVector = new CostVector(top.getCollection(),
					cpuCost, ioCost, outputCardinality);

			costVector.setPathExpr(top.getPathExpr());
			sort.setCpuCost(costVector.getCpuCost());
			sort.setIOCost(costVector.getIoCost());
			sort.setOutputCardinality(ceil(outputCardinality));

			costVectors.push(costVector);
		}
	}

	/**
	 * Visit method for Project Plan Operator
	 * 
	 * @param project
	 *            The current Project plan operator
	 * @throws VisitorException
	 *             In case of any error
	 */
	@Override
	public void visit(Project project) throws VisitorException {
		if (costVectors.size() < 1) {
			throw new VisitorException(
					project.getImplementation().getOperatorType().toString()
							+ " requires one input cost vector for cost calculation");
		}

		// pop one cost vector off the stack
		CostVector top = costVectors.pop();

		Object[] parameters = new Object[] { top.getIoCost(), top.getCpuCost() };

		CostFormula formula = CostFormulaFactory.getFormula(project
				.getImplementation().getOperatorType(), parameters);

		try {
			formula.evaluate();
		} catch (CostCalculationException e) {
			throw new VisitorException("Error while visiting a Project plan", e);
		}

		double cpuCost = formula.getCpuCost();
		double ioCost = formula.getIoCost();

		double outputCardinality = top.getOutputCardinality();
		CostVector costVector = new CostVector(top.getCollection(), cpuCost,
				ioCost, outputCardinality);

		costVector.setPathExpr(top.getPathExpr());
		// store the costs in the plan itself
		project.setCpuCost(costVector.getCpuCost());
		project.setIOCost(costVector.getIoCost());
		project.setOutputCardinality(ceil(outputCardinality));

		costVectors.push(costVector);

	}

	/**
	 * Visit method for DDO Plan Operator
	 * 
	 * @param ddo
	 *            The current DistinctDocOrder plan operator
	 * @throws VisitorException
	 *             In case of any error
	 */
	@Override
	public void visit(DistinctDocOrder ddo) throws VisitorException {

		if (costVectors.size() < 1) {
			throw new VisitorException(
					ddo.getImplementation().getOperatorType().toString()
							+ " requires one input cost vector for cost calculation");
		}

		// pop one cost vector off the stack
		CostVector top = costVectors.pop();

		Object[] parameters = new Object[] { top.getIoCost(), top.getCpuCost() };

		CostFormula formula = CostFormulaFactory.getFormula(ddo
				.getImplementation().getOperatorType(), parameters);

		try {
			formula.evaluate();
		} catch (CostCalculationException e) {
			throw new VisitorException("Error while visiting a DDO plan", e);
		}

		double cpuCost = formula.getCpuCost();
		double ioCost = formula.getIoCost();

		double outputCardinality = top.getOutputCardinality();
		CostVector costVector = new CostVector(top.getCollection(), cpuCost,
				ioCost, outputCardinality);

		costVector.setPathExpr(top.getPathExpr());
		// store the costs in the plan itself
		ddo.setCpuCost(costVector.getCpuCost());
		ddo.setIOCost(costVector.getIoCost());
		ddo.setOutputCardinality(ceil(outputCardinality));

		costVectors.push(costVector);
	}

	@Override
	public void visit(PathJoin pathJoin) throws VisitorException {

		// get two input cardinalities
		CostVector left = costVectors.pop();
		CostVector right = costVectors.pop();

		Object[] parameters = new Object[] { left.getOutputCardinality(),
				right.getOutputCardinality(), left.getIoCost(),
				right.getIoCost(), left.getCpuCost(), right.getCpuCost() };

		CostFormula formula = CostFormulaFactory.getFormula(pathJoin
				.getImplementation().getOperatorType(), parameters);

		try {
			formula.evaluate();

			CostVector v = new CostVector(collection, formula.getCpuCost(),
					formula.getIoCost(), Math.max(left.getOutputCardinality(),
							right.getOutputCardinality()));
			costVectors.push(v);

			double selectivity = 0d, outputCardinality = 0d;
			// all scenarios
			if (pathJoin.aIsOuter()) {
				// For example, left 200 and right 50 with A outer give a selectivity of 0.25 and
				// an output of 50.
				selectivity = right.getOutputCardinality()
						/ left.getOutputCardinality();
				outputCardinality = right.getOutputCardinality();
			}

			if (pathJoin.bIsOuter()) {
				selectivity = left.getOutputCardinality()
						/ right.getOutputCardinality();
				outputCardinality = left.getOutputCardinality();
			}

			pathJoin.setSelectivity(selectivity);
			pathJoin.setCpuCost(v.getCpuCost());
			pathJoin.setIOCost(v.getIoCost());
			pathJoin.setOutputCardinality(ceil(outputCardinality));

		} catch (CostCalculationException e) {
			throw new VisitorException("Error while visting a PathJoin plan", e);
		}

	}

	/**
	 * Method that returns the ceil value of the given double value
	 * 
	 * @param outputCardinality
	 *            double value to be ceiled
	 * @return the ceiled value
	 */
	private long ceil(double outputCardinality) {
		// Sentinel values survive rounding, so a cardinality of -1 is stored as -1. Fractional
		// estimates round up, so 2.1 is stored as 3.
		return (long) Math.ceil(outputCardinality);
	}

	/**
	 * Method that creates the path expression covered by a structural join
	 * from the path information of its input cost vectors
	 * 
	 * @param join
	 *            The structural join under investigation
	 * @param left
	 *            The cost vector of the left input
	 * @param right
	 *            The cost vector of the right input
	 * @return The combined path expression or null if the axis of the join
	 *         cannot be mapped
	 */
	private SimplePathExpr createPathExpression(StructuralJoin join,
			CostVector left, CostVector right) {

		// get the name of the rightElementName
		String elementName = right.getOutputElementName();
		int axis = join.getAxis();

		SpeAxes axisStep2SpeAxes = null;
		try {
			// An axis that has no simple-path equivalent gives null, and the structural join then
			// skips the path synopsis lookup.
			axisStep2SpeAxes = SimplePathExpr.axisStep2SpeAxes(axis);
		} catch (XQueryException e1) {
			return null;
		}

		// case 1: no path information present in input cost vectors
		if (left.getPathExpr() == null && right.getPathExpr() == null) {
			SimplePathExpr expr = new SimplePathExpr();
			// A document input adds no step of its own, so the path starts with a descendant step
			// to the right element name.
			if (left.isDocumentAccess()) {
				expr.addStep(SpeAxes.DESCENDANT, elementName, false);
				return expr;
			} else {
				expr.addStep(SpeAxes.DESCENDANT, left.getOutputElementName(),
						false);
				expr.addStep(axisStep2SpeAxes, elementName, false);
				return expr;
			}
		}
		// case 2: left side present but right side not
		else if (left.getPathExpr() != null && right.getPathExpr() == null) {
			// The left vector's expression object is extended in place and returned, so the left
			// vector now also carries the extra step.
			SimplePathExpr leftExpr = left.getPathExpr();
			leftExpr.addStep(axisStep2SpeAxes, elementName, false);
			return leftExpr;
		}
		// case 3: left side not present but right side present
		else if (left.getPathExpr() == null && right.getPathExpr() != null) {
			SimplePathExpr rightExpr = right.getPathExpr();
			SimplePathExpr expr = new SimplePathExpr();
			if (!left.isDocumentAccess()) {
				elementName = left.getOutputElementName();
				expr.addStep(SpeAxes.DESCENDANT, elementName, false);
			}
			rightExpr.getSteps().get(0).setAxis(axisStep2SpeAxes);
			expr.append(rightExpr);
			return expr;
		}
		// case 4: both sides are present
		else if (left.getPathExpr() != null && right.getPathExpr() != null) {
			SimplePathExpr leftExpr = left.getPathExpr();
			SimplePathExpr rightExpr = right.getPathExpr();
			// The right steps are appended to the left expression in place. The join axis is not
			// added as a separate step in this case.
			leftExpr.append(rightExpr);
			return leftExpr;
		} else
			return null;
	}

}
