/*
 * Decides whether a stored index can serve a query-graph access operator, and which one. Most
 * finders first require the access predicate to be a point or range predicate: a between
 * expression, or a comparison of an atomized or text value. They then scan the collection's index
 * definitions from the context and filter them by index type. A definition matches either when its
 * path class references (PCRs) from the path synopsis cover those of the access path, or when it
 * holds the vocabulary ID of the node test's name. getBestIndex picks from the survivors, and the
 * checkFor methods turn each finder's result into a boolean. DocumentException from dictionary or
 * synopsis lookups is rethrown wrapped in XQueryException.
 */
package xtc.server.xmlSvc2.optimizer.translator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import xtc.server.accessSvc.elementless.ElCollection;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Collection;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.translator.pattern.OperatorStatus;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryBetweenExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.AtomizeFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.TextFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.Literal;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryAttributeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryElementTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmDummyNodeAccessExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * Every member is static, so callers use the class without an instance.
 */
public class IndexMatchingUtil {

	/**
	 * Name tests yield their wildcard text or their name, while element and attribute tests yield
	 * their name, or "*" when it is null. With suppressWildcard set, a wildcard yields null so
	 * callers only see concrete names: an element test with a null name gives "*" normally but
	 * null when suppressed. A null node test, or any other test type, gives null.
	 */
	public static String getQnameFromNodeTest(NodeTest nodeTest, boolean suppressWildcard) {
		if (nodeTest == null) {
			return null;
		}
		if (nodeTest instanceof XTCxqueryNameTest) {
			XTCxqueryNameTest nameTest = (XTCxqueryNameTest)nodeTest;
			if (nameTest.getWildcard() != null) {
				if (suppressWildcard) {
					return null;
				}
				return nameTest.getWildcard().toString();
			}
			else {
				return nameTest.getName();
			}
		}
		else if (nodeTest instanceof XTCxqueryElementTest) {
			XTCxqueryElementTest test = (XTCxqueryElementTest)nodeTest;
			String name = test.getElementName();
			if (name == null) {
				if (suppressWildcard) {
					return null;
				}
				else {
					return "*";
				}
			}
			else {
				if (suppressWildcard && name.equals("*")) {
					return null;
				}
				return name;
			}
		}
		else if (nodeTest instanceof XTCxqueryAttributeTest) {
			XTCxqueryAttributeTest test = (XTCxqueryAttributeTest)nodeTest;
			String name = test.getAttributeName();
			if (name == null) {
				if (suppressWildcard) {
					return null;
				}
				else {
					return "*";
				}
			}
			else {
				if (suppressWildcard && name.equals("*")) {
					return null;
				}
				return name;
			}
		}
		else {
			return null;
		}
	}

	/**
	 * Returns -1 as the "no ID" value when there is no collection or no concrete name; otherwise
	 * it looks the name up in the collection dictionary under the context's transaction.
	 */
	public static int getVocIDFromNameTest(XTCxqueryContext context, Collection<?>collection, NodeTest nodeTest)
			throws XQueryException, DocumentException {
		if (collection == null) {
			return -1;
		}
		// Wildcards come back as null here, so a wildcard test ends as -1 and never reaches the
		// dictionary.
		boolean suppressWildcard = true;
		String name = getQnameFromNodeTest(nodeTest, suppressWildcard);
		if (name == null) {
			return -1;
		}

		return collection.getDictionary().getVocabularyID(context.getTransaction(),name);
	}

	/**
	 * A path string exists only when the access operator's tuple variable is housed by a hash twig
	 * join operator; every other case yields "", which callers treat as no path. forAtbInput is
	 * passed on unchanged to the twig join spec.
	 */
	public static String getHtjPathFor(XTCxqueryContext context, QgmAccessOp accessOp, boolean forAtbInput) 
			throws XQueryException {

		// The access operator must belong to a tuple variable, or this call fails with a
		// NullPointerException.
		QgmOperator housingOperator = accessOp.getContainingTupleVariable().getHousingOperator();
		if (housingOperator == null) {
			return "";
		} 
		if (!(housingOperator instanceof QgmHtjOp)) {
			return "";
		}
		QgmHtjOp htjOp = (QgmHtjOp) housingOperator;
		return htjOp.getHtjSpec().getPathFor(context, accessOp, forAtbInput);
	}

	/**
	 * @param operator
	 * @return - false if the forwarded operator doesn't match the pattern
	 */
	private static boolean checkForFnAtomize(QgmOperator operator) {
		// Matches an atomize or text function call whose first argument is either a text call or a
		// direct node reference (a tuple variable ref or dummy node access). For example, atomize
		// over text is true, but atomize over any other function call is false. The call is
		// expected to have at least one argument.
		boolean result = false;
		if (!(operator instanceof XTCxqueryFunctionCall)) {
			return result;
		}
		XTCxqueryFunctionCall fc = (XTCxqueryFunctionCall)operator;

		if ((fc.getFunction() instanceof AtomizeFunction) ||
				(fc.getFunction() instanceof TextFunction)) {

			if (fc.getQgmArguments().get(0) instanceof XTCxqueryFunctionCall) {
				XTCxqueryFunctionCall fCall = (XTCxqueryFunctionCall) fc.getQgmArguments().get(0);
				result = fCall.getFunction() instanceof TextFunction;
			}
			else if (  (fc.getQgmArguments().get(0) instanceof QgmTupleVariableRef) ||
					(fc.getQgmArguments().get(0) instanceof QgmDummyNodeAccessExpression)) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Yields the operand as a Literal, or null when it is anything else; callers do not reject a
	 * null here.
	 */
	private static Literal checkForLiteral(QgmOperator operator) {
		Literal res = null;
		if (!(operator instanceof Literal)) {
			return res;
		}
		res = (Literal)operator;

		return res;
	}


	/**
	 * @param cmpExpr
	 * @return - null if the comparison expression doesn't match the pattern
	 */
	public static OperatorStatus checkCmpExpr(XTCxqueryComparisonExpr cmpExpr) {
		// Node comparisons and comparisons without exactly two operands are rejected. The left
		// operand is tested first, so if both sides match, the left wins. For operands
		// [atomize(ref), literal L] the result is (L, true); for [L, atomize(ref)] it is (L,
		// false).
		if (cmpExpr.isNodeComparison()) {
			return null;
		}
		Literal literal;
		ArrayList<QgmOperator> operands = cmpExpr.getQgmOperands();
		if (operands.size() != 2) {
			return null;
		}
		if (checkForFnAtomize(operands.get(0))) {
			literal = checkForLiteral(operands.get(1));
			// If the right side is not a literal, the status still comes back non-null but carries
			// a null literal.
			return new OperatorStatus(literal, true);
		}
		if (checkForFnAtomize(operands.get(1))) {
			literal = checkForLiteral(operands.get(0));
			return new OperatorStatus(literal, false);
		}
		// none of the conditions matched
		return null;
	}


	/**
	 * A between expression passes outright; a comparison passes whenever checkCmpExpr returns a
	 * status, even one with a null literal.
	 */
	public static boolean checkPointOrRangePredicate(QgmOperator predicate) {
		if (predicate == null) {
			return false;
		}

		if (predicate instanceof XTCxqueryBetweenExpr){
			return true;
		}

		if (!(predicate instanceof XTCxqueryComparisonExpr)){
			return false;
		}
		if (checkCmpExpr((XTCxqueryComparisonExpr)predicate) != null) {
			return true;
		}

		return false;
	}

	/**
	 * Guards run in order: predicate present, point or range shape, context, collection.
	 * ElCollection.class.cast returns null for a null collection but throws ClassCastException for
	 * other collection types. The access path's PCR set is computed once, at the first CAS
	 * definition, and reused; with no CAS definitions the twig join path is never requested.
	 */
	public static SingleIdxDefinition findCasIndex(XTCxqueryContext context, QgmAccessOp accessOp, boolean forAtbInput) 
			throws XQueryException {

		try{
			if (accessOp.getPredicate() == null) {
				return null;
			}
			if (!checkPointOrRangePredicate(accessOp.getPredicate().getExpression())) {
				return null;
			}
			if (context == null) {
				return null;
			}
			ElCollection collection = ElCollection.class.cast(accessOp.getCollection());
			if (collection == null) {
				return null;
			}
			List<SingleIdxDefinition> indexes = context.getIndexes(collection);
			// A null value means the access path's PCRs have not been computed yet.
			Set<Integer> pcrs = null;
			ArrayList<SingleIdxDefinition> candidates = new ArrayList<SingleIdxDefinition>(indexes.size());

			for (SingleIdxDefinition def : indexes) {
				if (def.getType() == IndexBuilder.TYPE.CAS) {
					Set<Integer> defPcrs = collection.getPathSynopsis().getPCRsForPaths(
							context.getTransaction(),
							def.getPaths());

					if (pcrs == null) {
						String queryString = getHtjPathFor(context, accessOp, forAtbInput);
						// An empty path ends the whole search, since no CAS definition could then
						// be compared.
						if (queryString == null || queryString.length() == 0) {
							return null;
						}
						pcrs = collection.getPathSynopsis().getPCRsForPath(
								context.getTransaction(),
								queryString);
					}
					// A definition covering PCRs {3,5,7} qualifies for an access path with {5,7},
					// but not for one with {5,8}.
					if (defPcrs.containsAll(pcrs)) {
						candidates.add(def);
					}
				}
			}
			return getBestIndex(candidates);
		}
		catch (DocumentException e){
			throw new XQueryException(e);
		}
	}

	/**
	 * Attribute access, meaning an attribute sequence or the attribute axis, returns the first
	 * attribute-content or all-content index at once, bypassing getBestIndex. Element access
	 * collects the element-content and all-content definitions as candidates.
	 */
	public static SingleIdxDefinition findContentIndex(XTCxqueryContext context, QgmAccessOp accessOp) 
			throws XQueryException {
		try{
			if (accessOp.getPredicate() == null) {
				return null;
			}
			if (!checkPointOrRangePredicate(accessOp.getPredicate().getExpression())) {
				return null;
			}
			if (context == null) {
				return null;
			}
			Collection<?> collection = accessOp.getCollection();
			if (collection == null) {
				return null;
			}

			List<SingleIdxDefinition> indexes = context.getIndexes(collection);
			ArrayList<SingleIdxDefinition> candidates = new ArrayList<SingleIdxDefinition>(indexes.size());
			boolean isAttrAccess = accessOp.isAttrSequence() || accessOp.getAxis() == XTCxqueryAxisStep.ATTRIBUTE_STEP;
			Set<Integer> pcrs = null;
			for (SingleIdxDefinition def : indexes) {
				if (def.getType() == IndexBuilder.TYPE.CONTENT) {
					if (isAttrAccess) {
						if (def.isAttributeContent() || def.isAllContent()) {
							return def;
						}
					}
					else {
						if (def.isElementContent() || def.isAllContent()) {
							getVocIDFromNameTest(context, collection, accessOp.getNodeTest());
							candidates.add(def);
						}
					}
				}
			}

			return getBestIndex(candidates);
		}
		catch (DocumentException e){
			throw new XQueryException(e);
		}
	}

	/**
	 * Attribute sequences and node tests without a concrete vocabulary ID give null. Each ELEMENT
	 * index whose definition contains the ID, checked with splid clustering, becomes a candidate.
	 */
	public static SingleIdxDefinition findElementIndex(XTCxqueryContext context, QgmAccessOp accessOp) 
			throws XQueryException {
		try{
			if (accessOp.isAttrSequence()) {
				return null;
			}

			Collection<?> collection = accessOp.getCollection();
			if (collection == null) {
				return null;
			}
			int vocID = getVocIDFromNameTest(context, collection, accessOp.getNodeTest());
			if (vocID == -1) {
				return null;
			}

			List<SingleIdxDefinition> indexes = context.getIndexes(collection);
			ArrayList<SingleIdxDefinition> candidates = new ArrayList<SingleIdxDefinition>();
			boolean splidClustering = true;
			for (SingleIdxDefinition def : indexes) {
				if ((def.getType() == IndexBuilder.TYPE.ELEMENT) && def.elementIndexContainsVocID(vocID, splidClustering)) {
					candidates.add(def);
				}
			}
			return getBestIndex(candidates);
		}
		catch (DocumentException e){
			throw new XQueryException(e);
		}
	}


	/**
	 * Matches CAS indexes against a descendant path built from the node test's vocabulary ID
	 * instead of the twig join path. The predicate, context and collection guards match
	 * findCasIndex.
	 */
	public static SingleIdxDefinition findCasIdxAsContentIdx(XTCxqueryContext context, QgmAccessOp accessOp) 
			throws XQueryException {

		try{
			if (accessOp.getPredicate() == null) {
				return null;
			}
			if (!checkPointOrRangePredicate(accessOp.getPredicate().getExpression())) {
				return null;
			}
			if (context == null) {
				return null;
			}
			ElCollection collection = ElCollection.class.cast(accessOp.getCollection());
			if (collection == null) {
				return null;
			}

			List<SingleIdxDefinition> indexes = context.getIndexes(collection);

			ArrayList<SingleIdxDefinition> candidates = new ArrayList<SingleIdxDefinition>();
			boolean isAttrAccess = accessOp.isAttrSequence() 
					|| accessOp.getAxis() == XTCxqueryAxisStep.ATTRIBUTE_STEP;
			Set<Integer> pcrs = null;
			for (SingleIdxDefinition def : indexes) {
				if (def.getType() == IndexBuilder.TYPE.CAS) {
					Set<Integer> defPcrs = collection.getPathSynopsis().getPCRsForPaths(
							context.getTransaction(),
							def.getPaths());
					if (pcrs == null) {
						// If the ID is -1, this definition is skipped and pcrs stays null, so each
						// later CAS definition repeats the lookup and is skipped too; the result
						// is then null.
						int vocID = getVocIDFromNameTest(context, collection, accessOp.getNodeTest());
						if (vocID == -1) {
							continue;
						}
						String queryString;
						if (isAttrAccess) {
							// With vocID 42, attribute access searches "//@42" and element access
							// searches "//42".
							queryString = "//@"+String.valueOf(vocID);
						}
						else {
							queryString = "//"+String.valueOf(vocID);
						}
						pcrs = collection.getPathSynopsis().getPCRsForPath(
								context.getTransaction(),
								queryString);
					}
					if (defPcrs.containsAll(pcrs)) {
						candidates.add(def);
					}
				}
			}
			return getBestIndex(candidates);
		}
		catch (DocumentException e){
			throw new XQueryException(e);
		}
	}

	/**
	 * Unlike findCasIndex, an absent predicate is allowed; only a predicate that is present must
	 * be a point or range predicate. Candidates are PATH indexes whose PCRs cover the access
	 * path's PCRs, computed once as in findCasIndex.
	 */
	public static SingleIdxDefinition findPathIndex(XTCxqueryContext context, QgmAccessOp accessOp, boolean forAtbInput) 
			throws XQueryException {
		try{
			QgmExpression predicate = accessOp.getPredicate();
			if (	predicate != null) {
				if (!checkPointOrRangePredicate(predicate.getExpression())) {
					return null;
				}
			}
			if (context == null) {
				return null;
			}
			ElCollection collection = ElCollection.class.cast(accessOp.getCollection());
			if (collection == null) {
				return null;
			}   
			List<SingleIdxDefinition> indexes = context.getIndexes(collection);
			Set<Integer> pcrs = null;
			ArrayList<SingleIdxDefinition> candidates = new ArrayList<SingleIdxDefinition>(indexes.size());

			for (SingleIdxDefinition def : indexes) {
				if (def.getType() == IndexBuilder.TYPE.PATH) {
					Set<Integer> defPcrs = collection.getPathSynopsis().getPCRsForPaths(
							context.getTransaction(),
							def.getPaths());

					if (pcrs == null) {
						String queryString = getHtjPathFor(context, accessOp, forAtbInput);
						if (queryString == null || queryString.length() == 0) {
							return null;
						}
						pcrs = collection.getPathSynopsis().getPCRsForPath(
								context.getTransaction(),
								queryString);
					}

					if (defPcrs.containsAll(pcrs)) {
						candidates.add(def);
					}
				}
			}
			return getBestIndex(candidates);
		}
		catch (DocumentException e){
			throw new XQueryException(e);
		}
	}


	/**
	 * Looks for an ELEMENT index on the last path step, and is rejected for attribute sequences.
	 * Without a twig join path there is no result, even if a matching element index exists.
	 */
	public static SingleIdxDefinition findPathIndexInElementIndex(XTCxqueryContext context, QgmAccessOp accessOp, boolean forAtbInput) 
			throws XQueryException {
		try{
			QgmExpression predicate = accessOp.getPredicate();
			if (predicate != null) {
				if (!checkPointOrRangePredicate(predicate.getExpression())) {
					return null;
				}
			}
			if (context == null) {
				return null;
			}

			if (accessOp.isAttrSequence()) {
				return null;
			}

			Collection<?> collection = accessOp.getCollection();
			if (collection == null) {
				return null;
			}
			String queryString = getHtjPathFor(context, accessOp, forAtbInput);
			if (queryString == null || queryString.length() == 0) {
				return null;
			}

			List<SingleIdxDefinition> indexes = context.getIndexes(collection);
			ArrayList<SingleIdxDefinition> candidates = new ArrayList<SingleIdxDefinition>(indexes.size());
			int vocID = getVocIDFromNameTest(context, collection, accessOp.getNodeTest());
			if (vocID == -1) {
				return null;
			}
			// need element index on last path step, i.e. on vocID
			for (SingleIdxDefinition def : indexes) {
				if (def.getType() == IndexBuilder.TYPE.ELEMENT) {
					// For collections that are not ElCollection instances, no definition can
					// become a candidate.
					if (ElCollection.class.isInstance(collection)) {
						if (def.elementIndexContainsVocID(vocID)) {
							candidates.add(def);
						}
					}
				}
			}
			return getBestIndex(candidates);
		}
		catch (DocumentException e){
			throw new XQueryException(e);
		}
	}

	/**
	 * Returns an empty list when the node's tuple variable is not fed by an access operator. A CAS
	 * index is tried only for a leaf node with no twig join children. Then a path index and an
	 * element index on the last step are tried, and each one found is appended in that order.
	 */
	public static ArrayList<SingleIdxDefinition> findPathIndexes(XTCxqueryContext context,
			QgmHtjNode htjNode, boolean forAtbInput) throws XQueryException {
		ArrayList<SingleIdxDefinition> candidates =new ArrayList<SingleIdxDefinition>();

		QgmAccessOp accessOp = null;
		if (htjNode.getTupleVariable().getInput() instanceof QgmAccessOp) {
			accessOp = (QgmAccessOp)htjNode.getTupleVariable().getInput();
		}
		else {
			return candidates;
		}
		SingleIdxDefinition def = null;
		if (htjNode.getHtjChildren() == null || htjNode.getHtjChildren().isEmpty()) {
			def = findCasIndex(context, accessOp, forAtbInput);
		}
		if (def != null) {
			candidates.add(def);
		}
		def = findPathIndex(context, accessOp, forAtbInput);
		if (def != null) {
			candidates.add(def);
		}
		def = findPathIndexInElementIndex(context, accessOp, forAtbInput);
		if (def != null) {
			candidates.add(def);
		}
		return candidates;
	}


	/**
	 * Boolean form of findContentIndex.
	 */
	public static boolean checkForContentIndex(XTCxqueryContext context, 
			QgmAccessOp accessOp) throws XQueryException {
		if (findContentIndex(context, accessOp) != null) {
			return true;
		}
		return false;
	}


	/**
	 * Asks for the twig join path with forAtbInput false.
	 */
	public static boolean checkForCasIndex(XTCxqueryContext context, 
			QgmAccessOp accessOp) throws XQueryException {
		if (findCasIndex(context, accessOp, false) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Asks for the twig join path with forAtbInput false.
	 */
	public static boolean checkForPathIndex(XTCxqueryContext context,
			QgmAccessOp accessOp) throws XQueryException {
		if (findPathIndex(context,accessOp, false) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Boolean form of findElementIndex.
	 */
	public static boolean checkForElementIndex(XTCxqueryContext context, 
			QgmAccessOp accessOp) throws XQueryException {
		if (findElementIndex(context, accessOp) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Boolean form of findCasIdxAsContentIdx.
	 */
	public static boolean checkForCasIdxAsContentIdx(XTCxqueryContext context, 
			QgmAccessOp accessOp) throws XQueryException {
		if (findCasIdxAsContentIdx(context, accessOp) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Boolean form of findPathIndexInElementIndex, passing forAtbInput through.
	 */
	public static boolean checkForPathIndexInElementIndex(XTCxqueryContext context,
			QgmAccessOp accessOp, boolean forAtbInput) throws XQueryException {
		if (findPathIndexInElementIndex(context,accessOp, forAtbInput) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns -1 for an empty list and 0 otherwise, so the first candidate in the context's index
	 * order always wins.
	 */
	public static int chooseBestIndex(ArrayList<SingleIdxDefinition> candidates) 
			throws XQueryException {
		if (candidates.size() == 0) {
			return -1;
		}
		else {
			return 0;
		}
	}


	/**
	 * Turns the -1 from chooseBestIndex into null, so every finder returns null when nothing
	 * matched.
	 */
	public static SingleIdxDefinition getBestIndex(ArrayList<SingleIdxDefinition> candidates) 
			throws XQueryException {
		int index = chooseBestIndex(candidates);
		if (index == -1) {
			return null;
		}
		else {
			return candidates.get(index);
		}
	}
}
