package xtc.server.xmlSvc2.xqueryCompiler.qgm.operators;

import java.util.ArrayList;
import java.util.HashMap;

import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.metaData.Collection;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.translator.IndexMatchingUtil;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.MatchableVisitor;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmVertex;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

/**
 * This class contains an HTJ specification. An HTJ specification consists a number of {@link QgmHtjNode}s which 
 * in turn hold information about HTJ nodes and have access to {@link QgmTupleVariable}s.
 *
 */
public class QgmHtjSpecification implements QgmVertex {

	/**
	 * Top node of the HTJ specification.
	 */
	private QgmHtjNode rootNode;
	/**
	 * Caches the paths derived from the HTJ specification for an access operator when atb paths are requested.
	 */
	HashMap<QgmAccessOp, String> atbPathCache;
	/**
	 * Caches the paths derived from the HTJ specification for an access operator when plain paths are requested.
	 */
	HashMap<QgmAccessOp, String> plainPathCache;
	/**
	 * Parent references the QgmOperator of which this HTJ is a child.
	 */
	private Matchable parent;
	
	/**
	 * Set and read only through setRetraverse and getRetraverse. This class never changes it on
	 * its own.
	 */
	private boolean retraverse = false;
	
	/**
	 * Signature of the tree
	 */
	protected StringBuilder signature;

	/**
	 * The specification starts without a root node. setRootNode must be called before any path or
	 * printing method, because they dereference the root.
	 */
	public QgmHtjSpecification(QgmOperator parent){
		this.parent = parent;
	}
	
	/**
	 * Retrieves the root node followed by all HTJ path descendants of the root node.
	 * @return List containing the root node and its HTJ path descendants.
	 */
	public ArrayList<QgmHtjNode> getHtjPathNodes() {
		// The root comes first whether or not it is a path node, followed by its path descendants
		// in the order the root returns them.
		ArrayList<QgmHtjNode> result = new ArrayList<QgmHtjNode>();
		result.add(rootNode);
		result.addAll(rootNode.getHtjPathDescendants());
		return result;
	}
	
	/**
	 * Retrieves the path nodes of the subtree below the root node in post order.
	 * @return post order list of path nodes
	 */
	public ArrayList<QgmHtjNode> getHtjPathNodesInPostorder() {
		return rootNode.getSubtreePathNodesInPostOrder();
	}
	
	/**
	 * Generates a path expression by walking from the specified node up to the root of the HTJ. Every path
	 * node on the way must have a {@link QgmAccessOp} as input; its node test provides the name of the step.
	 * @param context XTCxqueryContext of the query.
	 * @param node HTJ node from which the path is derived.
	 * @param document Locator of the accessed document.
	 * @param asAtbPath Indicates if the path is used for an exact path query.
	 * @return SimplePathExpr object for the node or null if no simple path can be derived.
	 * @throws XQueryException If the input HTJ contains an unsupported axis.
	 */
	@SuppressWarnings("null")
	public SimplePathExpr getPathFor(XTCxqueryContext context, QgmHtjNode node, Locator<?> document, boolean asAtbPath) throws XQueryException {
		// Steps are prepended while walking upward, so the first step in the result is the one
		// nearest the root. E.g. a child step named b, whose nearest path ancestor is a descendant
		// step named a sitting above a document access, yields //a/b.
		SimplePathExpr result = new SimplePathExpr();
		// -1 means no step has been added yet. It decides between giving up with null and
		// returning the partial path.
		int lastAxis = -1;
		QgmAccessOp currentAccessOp;
		QgmHtjNode currentNode = node;
		boolean firstNode = true;
		while(currentNode != null) {
			// Non-path nodes add no step, but the walk still continues through their parents.
			if (currentNode.isPathNode()){
				if (asAtbPath){
					if(!checkForAtbInput(currentNode, firstNode))
						return null;
				}
				// Cleared after the first path node, so checkForAtbInput can tell the starting
				// node apart from the rest.
				firstNode = false;
				QgmOperator input = currentNode.getTupleVariable().getInput();
				//if currentInput not an access op
				if (!(input instanceof QgmAccessOp)){
					// Nothing has been collected yet, so no path exists for this node.
					if(lastAxis == -1){
						return null;
					} else {
						//we add additional qualifiers to the descendant axis to compensate for the jump
						result.getSteps().get(0).setAxis(SimplePathExpr.SpeAxes.DESCENDANT);
						return result;
					}
				}
				//if the access operator is a document or collection access we break out of the loop and
				//return and are only interested in the portion of the XPath expression that we collected
				//so far.
				currentAccessOp = (QgmAccessOp)input;
				// Reaching the document or collection access ends the path. The steps collected so
				// far form the whole result.
				if (currentAccessOp.isCollectionAccess() || currentAccessOp.isDocumentAccess()){ 
					break;
				}

				boolean suppressWildcard = false;
				String name = IndexMatchingUtil.getQnameFromNodeTest(currentAccessOp.getNodeTest(), suppressWildcard);
				// A node test without a usable name ends the walk in the same way as an input that
				// is not an access operator.
				if (name == null) {
					if(lastAxis == -1){
						return null;
					} else {
						//we add additional qualifiers to the descendant axis to compensate for the jump
						result.getSteps().get(0).setAxis(SimplePathExpr.SpeAxes.DESCENDANT);
						return result;
					}
				}
				// Only the attribute, child and descendant axes map to a step. Any other axis fails
				// the whole derivation instead of returning a partial path.
				int axis = currentNode.getAxis();
				SimplePathExpr.SpeAxes speAxis = null;			
				lastAxis = axis;
				//since we are traversing up the ancestor axis, each step is prepended to the path
				if (axis == XTCxqueryAxisStep.ATTRIBUTE_STEP) {
					speAxis = SimplePathExpr.SpeAxes.ATTRIBUTE;
				} else if (axis == XTCxqueryAxisStep.CHILD_STEP) {
					speAxis = SimplePathExpr.SpeAxes.CHILD;
				} else if (axis == XTCxqueryAxisStep.DESCENDANT_STEP) {
					speAxis = SimplePathExpr.SpeAxes.DESCENDANT;
				} else {
					throw new XQueryException("Unsupported HTJ axis " + axis);
				}
				result.addStepFirst(speAxis, name, currentAccessOp.isAttrSequence());
			}
			currentNode = currentNode.getParent();
			}
			return result;
	}
	
	/**
	 * Receives the node and whether it is the first path node met. Returning false makes both
	 * getPathFor variants report that no path exists.
	 */
	private boolean checkForAtbInput(QgmHtjNode node, boolean firstNode){
		//currently every node is accepted for atb paths
		return true;
	}
	
	
	/**
	 * Returns a text indication of the XQuery Path which both starts and matches {@link QgmAccessOp}
	 * accessOp. The path is built from the HTJ node whose tuple variable is the one containing accessOp,
	 * walking up to the root; element and attribute names are replaced by their vocabulary IDs.<br/>
	 * <br/>
	 * All special steps in the path (i.e. ..,.,node(),...) are not handled and will therefore mostly be 
	 * interpreted as element/attribute names.<br/>
	 * <br/>
	 * Results are cached separately for atb paths and plain paths.
	 * @param context XTCxqueryContext for translating the tags of each access operator into vocabulary IDs.
	 * @param accessOp QgmAccessOp we want to derive a path for.
	 * @param asAtbPath Indicates if the path is used for an exact path query. 
	 * @return path string for the access operator or an empty string if no path can be derived.
	 * @throws XQueryException If the input HTJ is malformed.
	 */
	@Deprecated
	@SuppressWarnings("null")
	 public String getPathFor(XTCxqueryContext context, QgmAccessOp accessOp, boolean asAtbPath) throws XQueryException {
		// Each cache map is created on the first call for its mode, so only later calls can hit
		// it. Derived paths and empty strings are cached, but thrown exceptions are not.
		if (asAtbPath) {
			if (atbPathCache == null) 
				atbPathCache = new HashMap<QgmAccessOp, String>();
			else if (atbPathCache.containsKey(accessOp))
				return atbPathCache.get(accessOp);
		} else {
			if (plainPathCache == null) 
				plainPathCache = new HashMap<QgmAccessOp, String>();
			else if (plainPathCache.containsKey(accessOp))
				return plainPathCache.get(accessOp);
		}
		int tupVarId = accessOp.getContainingTupleVariable().getId();
		// The start is the first node, in getSubtreeNodes order, whose tuple variable has the same
		// id as the one containing accessOp.
		ArrayList<QgmHtjNode> subtreeNodes = rootNode.getSubtreeNodes();
		QgmHtjNode startNode = null;
		//we search for the start node from which the path is taken
		for (QgmHtjNode node : subtreeNodes){
			if (node.getTupleVariable() != null && node.getTupleVariable().getId() == tupVarId){
				startNode = node;
				break;
			}
		}
		if (startNode == null) 
			throw new XQueryException("No starting node for path on access operator found");
		
		// Built right to left: each step prepends its name and then its delimiter. E.g. with a
		// child step a below a descendant step b above a document access, and vocabulary IDs 7 for
		// b and 12 for a, the result is //7/12.
		String queryString = "";
		int lastAxis = -1;
		QgmAccessOp currentAccessOp;
		QgmHtjNode currentNode = startNode;
		boolean firstNode = true;
		while(currentNode != null) {
			if (currentNode.isPathNode()){
				if (asAtbPath){
					if(!checkForAtbInput(currentNode, firstNode)) {
						atbPathCache.put(accessOp, "");
						return "";
					}
				}
				firstNode = false;
				QgmOperator input = currentNode.getTupleVariable().getInput();
				//if currentInput not an access op
				if (!(input instanceof QgmAccessOp)){
					if(lastAxis == -1){
						if (asAtbPath) 
							atbPathCache.put(accessOp, "");
						else 
							plainPathCache.put(accessOp, "");
						return "";
					} else {
						//we add additional qualifiers to the descendant axis to compensate for the jump
						if (!queryString.startsWith("//"))
							queryString =  new StringBuilder("/").append(queryString).toString();
						break;
					}
				}
				//if the access operator is a document or collection access we break out of the loop and
				//return and are only interested in the portion of the XPath expression that we collected
				//so far.
				currentAccessOp = (QgmAccessOp)input;
				if (currentAccessOp.isCollectionAccess() || currentAccessOp.isDocumentAccess()) break;
				
				// Names are always translated with the dictionary of accessOp's collection, not
				// that of the operator at the current step.
				Collection<?> collection = accessOp.getCollection();
				if (collection == null)
					throw new XQueryException("No document for access operator " + accessOp.getId() + " found");

				boolean suppressWildcard = false;
				String name = IndexMatchingUtil.getQnameFromNodeTest(currentAccessOp.getNodeTest(), suppressWildcard);
				
				int vocID;
				if (name == null) {
					if(lastAxis == -1){
						if (asAtbPath) 
							atbPathCache.put(accessOp, "");
						else 
							plainPathCache.put(accessOp, "");
						return "";
					} else {
						//we add additional qualifiers to the descendant axis to compensate for the jump
						if (!queryString.startsWith("//"))
							queryString =  new StringBuilder("/").append(queryString).toString();
						break;
					}
				}
				//a * is not in the dictionary, because of that we never find it 
				else if (!name.equals("*")){
					try{
						vocID = collection.getDictionary().getVocabularyID(context.getTransaction(), name);
					} catch (DocumentException e) {
						throw new XQueryException(e);
					}
					queryString = new StringBuilder(String.valueOf(vocID)).append(queryString).toString();
				} else {
					//if we have a * this means that we currently only ignore the name of the element
					queryString =  new StringBuilder("*").append(queryString).toString();
				}
				int axis = currentNode.getAxis();
				lastAxis = axis;
				//since we are appending the steps as we traverse up the ancestor axis, we need to 
				//reset the direction of the delimiters :> leading to //:vocId/:vocID/@:vocId
				if (axis == XTCxqueryAxisStep.ATTRIBUTE_STEP) {
					queryString = new StringBuilder("/@").append(queryString).toString();
				}
				else if (axis == XTCxqueryAxisStep.CHILD_STEP) {
					queryString =  new StringBuilder("/").append(queryString).toString();
				}
				else if (axis == XTCxqueryAxisStep.DESCENDANT_STEP) {
					queryString =  new StringBuilder("//").append(queryString).toString();
				} else {
					throw new XQueryException("Unsupported HTJ axis " + axis);
				}
			}
			currentNode = currentNode.getParent();
		}
		// Only reached when the walk ends normally, after a document or collection access, the
		// root, or a jump.
		if (asAtbPath) 
			atbPathCache.put(accessOp, queryString);
		else 
			plainPathCache.put(accessOp, queryString);
		return queryString;
	
	}
	
	
	/**
	 * Generates the Dot string representation of this operator.
	 * @param indentString A String containing the actual indentation (should be set to empty string in most cases)
	 * @param translationCtx The translation context object (counts number of clusters and nodes in the subgraph)
	 * @return String representation of all child nodes in the tree
	 */
	public String toDotString(String indentString, DotTranslationContext translationCtx) {
		// Emits one Dot cluster labelled TWIG_SPEC, with the HTJ nodes nested one indentation
		// level deeper. Without a root node the cluster is empty.
		String result = "";
		
		result += indentString + "subgraph " + translationCtx.getNewClusterId() + "\n";
		result += indentString + "{\n";
		result += indentString + "fontname=\"" + DotHelper.getDotFontName() + "\";\n";
		result += indentString + "fontsize=\"" + DotHelper.getDotFontSize() + "\";\n";
		String newIndentString = indentString + "  ";
				
		result += newIndentString + "label=\"" + "TWIG_SPEC" + "\";\n";
		result += newIndentString + "bgcolor=" + DotColorManager.getColor(this) + ";\n";
		
		translationCtx.getCurrentClusterId(); 
		if(rootNode != null){
			String childString = rootNode.toDotString(newIndentString,translationCtx);
			result += childString + "\n";
		}
					
		result += indentString + "}";
		
		return result;	
	}
	
	/**
	 * Prepares all existing TupleVariableRef children nodes to use global numbering for the printing
	 * of the visual expression graph
	 */
	public void initPrinting() {
		//no operator and expressions to reset for an HTJ specification.
		rootNode.initPrinting();
	}

	@Override
	public String toXmlString(String indentString) {
		return "FIXME";
	}

	@Override 
	public ArrayList<Matchable> getChildren() throws XQueryException {
		// Always empty, so walks that follow getChildren never enter the HTJ nodes.
		return new ArrayList<Matchable>(1);
	}

	@Override
	public Matchable getParent() throws XQueryException {
		return this.parent;
	}

	@Override
	public void replaceChild(Matchable oldChild, Matchable newChild) throws XQueryException {
		
	}

	@Override
	public void setParent(Matchable parent) {
		this.parent = parent;	
	}

	@Override
	public void setRetraverse(boolean retraverse) {
		this.retraverse  = retraverse;
	}

	@Override
	public boolean getRetraverse() {
		return this.retraverse;
	}

	@Override
	public boolean isEqual(Matchable matchable) throws XQueryException {
		// This is Object equality, so a specification only equals itself.
		return super.equals(matchable);
	}

	/**
	 * Not implemented.
	 */
	@Override
	public Matchable clone(CloningContext context, boolean shallow)
			throws XQueryException {
		return null;
	}

	/**
	 * Modify signature to NULL
	 */
	@Override 
	public void signalModification() {
		signature = null;
	}
	
	/**
	 * Returns a placeholder signature.
	 */
	@Override
	public StringBuilder getSignature() {
		 return new StringBuilder("TODO");
	}
	
	/**
	 * Set the root node
	 * @param rootNode
	 */
	public void setRootNode(QgmHtjNode rootNode) {
		this.rootNode = rootNode;
	}

	/**
	 * Returns the root NODE
	 * @return Returns the root NODE
	 */
	public QgmHtjNode getRootNode() {
		return rootNode;
	}
	
	/**
	 * Support for double-dispatch of the visitor pattern.
	 * @param visitor MatchableVisitor which is currently visiting.
	 * @throws XQueryException Errors in the visitor.
	 */
	@Override
	public void accept(MatchableVisitor visitor) throws XQueryException {
		visitor.visit(this);		
	}

}
