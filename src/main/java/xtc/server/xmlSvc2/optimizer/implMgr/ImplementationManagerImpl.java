/*
 * Maps a logical plan operator to the physical operators that can run it. getAlternatives checks
 * the plan's class in a fixed order of instanceof tests. For Access plans it asks the private
 * indexAvailable for a matching index definition from the context's list, and adds an index scan
 * for each one found. For elementless collections, path patterns are turned into sets of path
 * classes (PCRs) through the path synopsis, and pathsEndOnLeaf checks whether every such class
 * ends on a leaf. getImplementation returns one fixed choice for a few plan types. No field is
 * kept between calls.
 */
package xtc.server.xmlSvc2.optimizer.implMgr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import xtc.driver.XTCexception;
import xtc.server.accessSvc.elementless.ElCollection;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Collection;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.plans.Access;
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
import xtc.server.xmlSvc2.optimizer.plans.Sort;
import xtc.server.xmlSvc2.optimizer.plans.Split;
import xtc.server.xmlSvc2.optimizer.plans.SplitRef;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.optimizer.plans.TwigJoin;
import xtc.server.xmlSvc2.optimizer.plans.Unnest;
import xtc.server.xmlSvc2.optimizer.translator.pattern.access.PredicateVisitor;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

/**
 * Available plan alternatives.
 *
 */
public class ImplementationManagerImpl implements ImplementationManager {





	/**
	 * The class declares no fields, so every method works only from its arguments, the query
	 * context and the collection passed in.
	 */
	ImplementationManagerImpl() {
	}


	/**
	 * The result order follows the order of the add calls. For an Access plan, any index scans
	 * come first and the document scan comes last.
	 */
	@Override
	public List<Implementation> getAlternatives(Plan aPlan, XTCxqueryContext aCtx) throws MissingImplementationException {
		ArrayList<Implementation> result = new ArrayList<Implementation>();
		Collection<?> coll = null;

		// Access Methods
		if (aPlan instanceof Access){
			Access tmpAccess = (Access) aPlan;

			// A whole-document access gets exactly one alternative and skips every index lookup.
			if (tmpAccess.getAccessType() == Access.AccessType.DOCUMENT) { // whole document access
				result.add(new ImplementationImpl(PhysicalOperator.DocumentRootAccess, Implementation.Type.ACCESS));
				coll = tmpAccess.getCollection();

			} else {
				SingleIdxDefinition idx = null;
				// Only a name test can use an index. Any other node test falls straight through to
				// the document scan added at the end of this branch.
				if (tmpAccess.getNodeTest() instanceof XTCxqueryNameTest) {
					XTCxqueryNameTest nt = (XTCxqueryNameTest) tmpAccess.getNodeTest();
					QgmExpression qgmExpression = tmpAccess.getPredicate();

					// Element (non-attribute) access may try element, path and CAS indexes.
					// Attribute-sequence access tries only content and CAS indexes, and only when
					// a predicate exists.
					if (tmpAccess.isAttributeSequenceAccess() == false) {
						// Possible index scan algorithms
						// - Element Index Scan
						//    the corresponding index should appear in the configuration
						//	  Check whether an index is available to answer the full name test
						//    - If yes, add an (idx) implementation
						//    - Even if no, add the whole document scan
						// - Path Index Scan
						//    the corresponding index should appear in the configuration
						//	  Check whether an index is available that can answer the path
						//    - If yes, add an (idx) implementation
						//    - Even if no, add the whole document scan
						// - CAS
						//    the corresponding index should appear in the configuration
						//	  Check whether an index is available that can answer the path
						//    and whether the path matches exactly one path class
						//    - If yes, add an (idx) implementation
						//    - Even if no, add the whole document scan

						// Element scan
						String vocabularyName = nt.getName();
						// A null name becomes the wildcard. The element-index lookup then returns
						// null for it, so no element index scan is offered for a wildcard test.
						if(vocabularyName == null) {
							vocabularyName = "*";
						}
						idx = indexAvailable(IndexType.ELEMENT_INDEX, vocabularyName, tmpAccess.getCollection(), aCtx, false);
						if(idx != null) {
							result.add(new ImplementationImpl(PhysicalOperator.ElementIndexScan, Implementation.Type.INDEX_SCAN, idx));
						}

						// Path Index
						idx = indexAvailable(IndexType.PATH_INDEX, nt.getName(), tmpAccess.getCollection(), aCtx, false);
						if(idx != null) {
							result.add(new ImplementationImpl(PhysicalOperator.PathIndexScan, Implementation.Type.INDEX_SCAN, idx));
						}

						// A CAS index is only worth checking when a predicate exists, because the
						// scan needs the predicate's value bounds.
						idx = indexAvailable(IndexType.CAS_INDEX, nt.getName(), tmpAccess.getCollection(), aCtx, false);
						if(idx != null && qgmExpression != null) {
							boolean qualifies = false;
							boolean leaf = false;
							try {
								// Builds a descendant path from the name's vocabulary ID and
								// resolves it to path classes in the synopsis.
								String queryString = "//" + tmpAccess.getCollection().getDictionary()
										.getVocabularyID(aCtx.getTransaction(), vocabularyName);
								// Throwing here ends getAlternatives for this plan: the caller
								// gets the exception, not a list that holds only the document
								// scan.
								if (!ElCollection.class.isInstance(tmpAccess.getCollection())) {
									throw new MissingImplementationException(String.format("Document %s is not stored elementless.",
											tmpAccess.getCollection()));
								}
								ElCollection idoc = ElCollection.class.cast(tmpAccess.getCollection());
								Set<Integer> pcrs = idoc.getPathSynopsis().getPCRsForPath(aCtx.getTransaction(), queryString);
								// The leaf flag is true only if every matching path class ends on
								// a leaf. It is passed to the predicate visitor below.
								leaf = pathsEndOnLeaf(idoc, aCtx, pcrs);
								// only a path matching exactly one path class qualifies for the CAS index
								if (pcrs.size() == 1) {
									qualifies = true;
								}
							} catch (DocumentException e) {
								// A synopsis lookup failure is turned into the exception this
								// method declares.
								throw new MissingImplementationException("Cannot find matching CAS index definition", e);
							}
							// The visitor walks the predicate against the CAS index. The bounds it
							// derives are read back through getMin and getMax.
							PredicateVisitor predVisitor = new PredicateVisitor(aCtx, idx, leaf);
							try {
								predVisitor.visit(qgmExpression.getExpression());
							} catch (XQueryException e) {
								// a comparison that gives no key of the index leaves the CAS scan out
								qualifies = false;
							}
							// The CAS scan needs a lower or upper bound from the predicate, or
							// the attribute axis, and exactly one matching path class.
							if((predVisitor.getMin() != null || predVisitor.getMax() != null || tmpAccess.getAxis() == XTCxqueryAxisStep.ATTRIBUTE_STEP) && qualifies) {
								// Example: a predicate such as price > 5 on a name that matches
								// one path class gives a lower bound, so a CAS scan is offered.
								// With no bound, the scan is only offered on the attribute axis.
								result.add(new ImplementationImpl(PhysicalOperator.CasIndexScan, Implementation.Type.INDEX_SCAN, idx));
							}
						}
					} else if (tmpAccess.isAttributeSequenceAccess() && qgmExpression != null) {
						// Passing true as attrAxis makes the CAS lookup search for a "//@name"
						// path instead of "//name".
						idx = indexAvailable(IndexType.ATTRIBUTE_CONTENT_INDEX, nt.getName(), tmpAccess.getCollection(), aCtx, true);
						if(idx != null) {
							result.add(new ImplementationImpl(PhysicalOperator.ContentIndexScan, Implementation.Type.INDEX_SCAN, idx));
						}
						idx = indexAvailable(IndexType.CAS_INDEX, nt.getName(), tmpAccess.getCollection(), aCtx, true);
						if(idx != null) {
							result.add(new ImplementationImpl(PhysicalOperator.CasIndexScan, Implementation.Type.INDEX_SCAN, idx));
						}						
					}
				}
				// Added for every non-document Access, whatever happened above. This keeps the
				// list non-empty for these plans, unless an exception was thrown earlier.
				result.add(new ImplementationImpl(PhysicalOperator.DocumentIndexScan, Implementation.Type.ACCESS));
			}
		}
		// Join Methods
		else if (aPlan instanceof StructuralJoin){
			// StackTree is always offered. NavTree is offered only when there are exactly two
			// tuple variables and the first one reads from an access operator.
			result.add(new ImplementationImpl(PhysicalOperator.StackTree, Implementation.Type.ST_JOIN));
			// the navigational join evaluates its first input as an access along the axis
			ArrayList<QgmTupleVariable> tupVars = ((StructuralJoin) aPlan).getTupleVariables();
			if (tupVars.size() == 2 && tupVars.get(0).getInput() instanceof QgmAccessOp) {
				result.add(new ImplementationImpl(PhysicalOperator.NavTree, Implementation.Type.NAVIGATION));
			}
		}

		else if (aPlan instanceof IndexAccess) {
			// The index is already fixed by the plan. Only path and CAS definitions map to a scan;
			// any other type throws.
			IndexAccess ia = (IndexAccess) aPlan;
			SingleIdxDefinition def = ia.getSingleIdxDef();
			IndexBuilder.TYPE type = def.getType();
			if (type == IndexBuilder.TYPE.PATH) {
				result.add(new ImplementationImpl(PhysicalOperator.PathIndexScan, Implementation.Type.INDEX_SCAN, def));
			} else if (type == IndexBuilder.TYPE.CAS) {
				result.add(new ImplementationImpl(PhysicalOperator.CasIndexScan, Implementation.Type.INDEX_SCAN, def));
			} else {
				throw new MissingImplementationException("Index type " + type + " not supported yet!");
			}
		}
		else if (aPlan instanceof PathJoin) {
			// A PathJoin gets a hash join, tagged with the same structural-join type as StackTree.
			result.add(new ImplementationImpl(PhysicalOperator.HashJoin, Implementation.Type.ST_JOIN));
		}
		else if (aPlan instanceof TwigJoin) {
			result.add(new ImplementationImpl(PhysicalOperator.TwigOptimal, Implementation.Type.HT_JOIN));
		}
		else if (aPlan instanceof GroupBy) {
			result.add(new ImplementationImpl(PhysicalOperator.GroupBy, Implementation.Type.GROUP_BY));
		}
		else if (aPlan instanceof Select) {
			// Example: with a predicate such as a = b over two tuple variables, both value hash
			// and merge joins are offered. With a < b, only merge is offered. A node comparison
			// such as is or << adds nothing, so the size check below throws.
			Select sel = (Select) aPlan;
			// return selection
                        if (sel.getPredicate() == null) {
                          result.add(new ImplementationImpl(PhysicalOperator.Select, Implementation.Type.SELECT));
                        } else {
                          // TODO: Check if we can do semantic check with the shallow type, too, to
                          //       replace the syntactical check
                          QgmExpression pred = sel.getPredicate();
                          // The match is purely syntactic. A comparison over any number of tuple
                          // variables other than two is handled as a plain selection.
                          if (pred.getExpression() instanceof XTCxqueryComparisonExpr &&
                              sel.getTupleVariables().size() == 2) { // Value join selections
			    XTCxqueryComparisonExpr cmpExpr = (XTCxqueryComparisonExpr) pred.getExpression();
                            // The equality comparisons allow both hash and merge joins. Other
                            // comparisons allow at most a merge join.
                            if (cmpExpr.getComparisonMethod() == XTCxqueryComparisonExpr.EQ_GENERAL_COMPARISON ||
                                cmpExpr.getComparisonMethod() == XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON) {
                              result.add(new ImplementationImpl(PhysicalOperator.ValueHashJoin, Implementation.Type.SELECT));
                              result.add(new ImplementationImpl(PhysicalOperator.ValueMergeJoin, Implementation.Type.SELECT));
                            }
                            else {
                              // A non-equality node comparison adds no alternative at all.
                              if (!cmpExpr.isNodeComparison()) {
                                result.add(new ImplementationImpl(PhysicalOperator.ValueMergeJoin, Implementation.Type.SELECT));
                              }
                            }
                          } else { // Regular selections
                            result.add(new ImplementationImpl(PhysicalOperator.Select, Implementation.Type.SELECT));
                          }
                        }
		}
		else if (aPlan instanceof Merge) {
			result.add(new ImplementationImpl(PhysicalOperator.Merge, Implementation.Type.MERGE));
		}
		else if (aPlan instanceof Quantified) {
			result.add(new ImplementationImpl(PhysicalOperator.Quantified, Implementation.Type.QUANTIFIED));
		}
		else if (aPlan instanceof Reference) {
			result.add(new ImplementationImpl(PhysicalOperator.Reference, Implementation.Type.REFERENCE));
		}
		else if (aPlan instanceof xtc.server.xmlSvc2.optimizer.plans.Set) {
			result.add(new ImplementationImpl(PhysicalOperator.Set, Implementation.Type.SET));
		}
		else if (aPlan instanceof Split || aPlan instanceof SplitRef) {
			// SplitRef plans also map to the Split operator here, not to the SplitRef constant.
			result.add(new ImplementationImpl(PhysicalOperator.Split, Implementation.Type.SPLIT));
		}

		else if (aPlan instanceof Sort) {
			result.add(new ImplementationImpl(PhysicalOperator.Sort, Implementation.Type.SORT));
		}
		else if (aPlan instanceof Project) {
			result.add(new ImplementationImpl(PhysicalOperator.Project, Implementation.Type.PROJECT));
		}
		else if (aPlan instanceof DistinctDocOrder) {
			result.add(new ImplementationImpl(PhysicalOperator.DistinctDocOrder, Implementation.Type.DDO));
		}
		else if (aPlan instanceof Unnest) {
			result.add(new ImplementationImpl(PhysicalOperator.Unnest, Implementation.Type.UNNEST));
		}

		else {
			// Any plan class not listed above has no mapping.
			throw new MissingImplementationException("There is no physical alternative for QGM operator " + aPlan.getClass().getSimpleName()); //$NON-NLS-1$
		}
		// Reached when a branch added nothing, as with the node-comparison Select case.
		if (result.size() == 0) {
			throw new MissingImplementationException("Could not find at least one physical operator for plan " + aPlan.getId() + "(" + aPlan.getClass().getSimpleName() + ")");
		}
		return result;
	}


	/**
	 * 
	 * @param idxType
	 * @param name
	 * @param coll
	 * @param ctx
	 * @param attrAxis
	 * @return the first matching index definition, or null if none matches
	 */

	private SingleIdxDefinition indexAvailable(
			IndexType idxType, String name, Collection<?> coll, 
			XTCxqueryContext ctx, boolean attrAxis) {
		// Only the CAS branch assigns result. The other branches return a match directly, or fall
		// through to return null.
		SingleIdxDefinition result = null;

		try{
			// Definitions are scanned in the order the context returns them, and the first match
			// wins. Reordering that list can change which index is chosen.
			List<SingleIdxDefinition> allIndexDefinitionsForDoc = ctx.getIndexes(coll);
			XTCtransaction ta = ctx.getTransaction();
			if (allIndexDefinitionsForDoc == null) {
				return null;
			}

			// Null pattern
			if(name == null) {
				// Lets the CAS branch below treat a missing name as the wildcard.
				name = "*";
			}

			// Element Index
			if (idxType == IndexType.ELEMENT_INDEX) {
				// TODO: check if index range restrict something
				if(name == "*") { // a full wildcard * would never be found
					// Compares references. This holds for the "*" literal assigned above and in
					// getAlternatives, since string literals are interned.
					return null;
				}
				for (SingleIdxDefinition def: allIndexDefinitionsForDoc) {
					if (def.getType() == IndexBuilder.TYPE.ELEMENT) {
						// An all-element index covers any name, so it is returned before any
						// vocabulary lookup.
						if (def.isAllElement()) {
							return def;
						}
						// Looks up the name's vocabulary ID for each element definition, and takes
						// the first one that lists it.
						if (def.elementIndexContainsVocID(coll.getDictionary().getVocabularyID(ta, name))) {
							return def;
						}
					}
				}
			}


			// Path Index
			if (idxType == IndexType.PATH_INDEX) {
				for (SingleIdxDefinition def : allIndexDefinitionsForDoc) {
					if (def.getType() == IndexBuilder.TYPE.PATH) {
						List<SimplePathExpr> idxPaths = def.getPaths();
						for (SimplePathExpr idxPath : idxPaths) {
			
							if ((idxPath.getSteps().size() == 1 
                                                             && idxPath.getFirstStep().getAxis() == SimplePathExpr.SpeAxes.DESCENDANT
							     && (idxPath.getFirstStep().getElementName().equals(name) 
								 || idxPath.getFirstStep().getElementName().equals("*")))
								|| def.isGeneric()) {
								return def;
							}
						}
					}
				}
			}

			// Content index
			if (idxType == IndexType.ATTRIBUTE_CONTENT_INDEX || idxType == IndexType.ALL_CONTENT_INDEX) {
				// Attribute-content and all-content requests share this test. Any content
				// definition flagged as attribute or all content qualifies.
				for (SingleIdxDefinition def : allIndexDefinitionsForDoc) {
					if (def.getType() == IndexBuilder.TYPE.CONTENT) {
						if (def.isAttributeContent() || def.isAllContent()) {
							return def;
						}
					}
				}
			}
			if (idxType == IndexType.ELEMENT_CONTENT_INDEX) {
				for (SingleIdxDefinition def : allIndexDefinitionsForDoc) {
					if (def.getType() == IndexBuilder.TYPE.CONTENT) {
						if (def.isElementContent()) {
							return def;
						}
					}
				}
			}

			// CAS index
			if (idxType == IndexType.CAS_INDEX) {
				String nodeID = "*";
				if (!(name.equals("")) && !(name.equals("*"))) {
					nodeID = name;
				}
				String queryString = "";
				if (attrAxis) {
					queryString = "//@" + nodeID;
				} else {
					queryString = "//" + nodeID;
				}
				// The match is a plain string comparison against each index path's toString, so
				// both sides must print in exactly this form.
				result = searchForCasIndexMatch(allIndexDefinitionsForDoc, queryString);

				// TODO: test if selection range (> 5) is contained by the range of the index
			}
		} catch (XTCexception e) {
			// Errors are only printed, and the method returns null. The caller cannot tell a
			// failure from a missing index.
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		return result;	
	}


	/**
	 * Returns the first CAS index definition having a path equal to the given query string.
	 */
	private SingleIdxDefinition searchForCasIndexMatch(List<SingleIdxDefinition> allIndexDefinitionsForDoc, String queryString) throws XTCexception {
		// Breaks out of the inner loop on the first equal path, then out of the outer loop. The
		// first definition in list order wins.
		SingleIdxDefinition result = null;
		for (SingleIdxDefinition def : allIndexDefinitionsForDoc) {
			if (def.getType() == IndexBuilder.TYPE.CAS) {
				List<SimplePathExpr> idxPaths = def.getPaths();
				for (SimplePathExpr e : idxPaths) {
					String stringPath = e.toString();
					if (stringPath.equals(queryString)) {
						result = def;
						break;
					}
				}
			}
			if (result != null) {
				break;
			}
		}
		return result;			
	}

	/**
	 * Returns a single fixed choice, not a list. A StructuralJoin gets NavTree only when it is
	 * marked for navigation; any plan type not listed, such as Select or Access, throws.
	 */
	@Override
	public Implementation getImplementation(Plan aPlan) throws MissingImplementationException {

              if(aPlan instanceof StructuralJoin){
                if (((StructuralJoin) aPlan).isMapToNavigation()) {
                  return new ImplementationImpl(PhysicalOperator.NavTree, Implementation.Type.NAVIGATION);        
                }            
                else {
                  throw new MissingImplementationException("No implementation found"); //$NON-NLS-1$
                }
              }
              else if (aPlan instanceof Sort){
                return new ImplementationImpl(PhysicalOperator.Sort, Implementation.Type.SORT);
              }
              else if (aPlan instanceof Project){
                return new ImplementationImpl(PhysicalOperator.Project, Implementation.Type.PROJECT);
              }
              else if (aPlan instanceof DistinctDocOrder) {
                return new ImplementationImpl(PhysicalOperator.DistinctDocOrder, Implementation.Type.DDO);
                              
              }
              else {
                throw new MissingImplementationException("No implementation found"); //$NON-NLS-1$
              }
	}

	/**
	 * Returns the first index, of any type, whose paths cover every path class that the pattern
	 * matches in an elementless collection. Other collections, and failures, give null.
	 */
	@Override
	public SingleIdxDefinition indexAvailable(XTCxqueryContext aCtx,
			Collection<?> coll, SimplePathExpr pattern) {


		try {
                  if (ElCollection.class.isInstance(coll)) {
                    ElCollection idoc = ElCollection.class.cast(coll);

                    boolean gotAttributeStep = false;
                    for (Iterator<SimplePathExpr.Step> step_iter = pattern.getSteps().iterator(); step_iter.hasNext();) {
			SimplePathExpr.Step next_step = step_iter.next();

			// An attribute step may only be the last step. Example: a/@b passes, but a/@b/c
			// returns null at c.
			if (gotAttributeStep)
                          //TODO: look why attribute steps are retained
                          return null;
			else if (next_step.isAttribute())
                          gotAttributeStep = true;
                    }

                    Set<Integer> pcrs =
                      idoc.getPathSynopsis().getPCRsForPath(aCtx.getTransaction(),
                                                            pattern.getPathAsString(aCtx.getTransaction(),
                                                                                    idoc.getDictionary()));

                    // Needed because an empty set is contained in any set: without this check, a
                    // pattern absent from the document would return the first index in the list.
                    if (pcrs.size() == 0) {
                      return null;
                    }

                    List<SingleIdxDefinition> indexlist = aCtx.getIndexes(coll);
                    if (indexlist == null) {
                      return null;
                    }
                    
                    // TODO Extract indexes that match a subset of search criteria and return a list of indexes.
                    // XTCserver will still need to choose one of them but at least the job is done and can be extended easily.
                    for (Iterator<SingleIdxDefinition> iter = indexlist.iterator();iter.hasNext();) {

                      SingleIdxDefinition sdef = iter.next();
                      // Resolves all of the definition's paths to path classes at once, then
                      // requires them to include every class the pattern matches.
                      Set<Integer> ipcrs = idoc.getPathSynopsis().getPCRsForPaths(aCtx.getTransaction(),
                                                                                  sdef.getPaths());
                      
                      if (ipcrs.containsAll(pcrs)) {
                        return sdef;
                      }

                    }
                  }
		}
                catch (DocumentException e) {
                  e.printStackTrace();
                }
                return null;

	}

	/**
	 * Returns false for collections that are not elementless, and when the synopsis lookup fails.
	 */
	@Override
	public boolean pathEndsOnLeaf(XTCxqueryContext aCtx, Collection<?> coll, SimplePathExpr patternExpr) {

		if(ElCollection.class.isInstance(coll)){
			ElCollection idoc = ElCollection.class.cast(coll);
			
			try {
				Set<Integer> pcrs = idoc.getPathSynopsis().getPCRsForPath(
			        	aCtx.getTransaction(),
			        	patternExpr.getPathAsString(aCtx.getTransaction(), idoc.getDictionary()));
	
				return pathsEndOnLeaf(idoc, aCtx, pcrs);
			} catch (DocumentException e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}


	/**
	 * @param coll
	 * @param aCtx
	 * @param pcrs
	 * @return true if all given path classes end on a leaf
	 */
	private boolean pathsEndOnLeaf(ElCollection coll, XTCxqueryContext aCtx, Set<Integer> pcrs) {
		// Starts at true, so an empty set of path classes counts as ending on leaves. The && stops
		// calling isLeavePCR after the first non-leaf.
		boolean endsOnLeaves = true;

		for (int pcr : pcrs) {
			endsOnLeaves = endsOnLeaves && coll.getPathSynopsis().isLeavePCR(aCtx.getTransaction(), pcr);
		}
		return endsOnLeaves;
	}


	/**
	 * Only attribute access can match here. With isAttrAcccess false, no definition qualifies and
	 * the result is null.
	 */
	@Override
	public SingleIdxDefinition isContentIndexAvailable(XTCxqueryContext aCtx, Collection<?> doc, boolean isAttrAcccess) {
		List<SingleIdxDefinition> defs = aCtx.getIndexes(doc);
		
		if (defs == null){
			return null;
		}
		
		for (SingleIdxDefinition def : defs) {
			if (def.getType() == IndexBuilder.TYPE.CONTENT) {
				if (isAttrAcccess && (def.isAttributeContent() || def.isAllContent())) {
					return def;
				}
			}
		}
		return null;
	}


	@Override
	public boolean isCasIndexAvailable(XTCxqueryContext ctx, Collection<?> coll,
			boolean isAttrSequence, String nodeTest) {
		SingleIdxDefinition casIdx = indexAvailable(
	        	IndexType.CAS_INDEX, nodeTest, coll,
	        	ctx, isAttrSequence);
		if(casIdx != null) {
			return true;
		}
		return false;
	}

	/**
	 * Chooses which branch of the private indexAvailable runs. ATTRIBUTE_CONTENT_INDEX and
	 * ALL_CONTENT_INDEX share one branch.
	 */
	private enum IndexType {
		ELEMENT_INDEX, PATH_INDEX, CAS_INDEX,
		ATTRIBUTE_CONTENT_INDEX, ELEMENT_CONTENT_INDEX, ALL_CONTENT_INDEX;
	}


}
