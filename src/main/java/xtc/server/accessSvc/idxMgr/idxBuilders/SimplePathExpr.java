/*
 * Holds a path as an ordered list of steps, each pairing an axis with a name, for index building.
 * Paths are built step by step from XQuery axis codes via axisStep2SpeAxes and the addStep
 * methods, or parsed from text through Path.parse. Rendering turns the steps into text, either
 * with plain names or with vocabulary IDs from DictionaryMgr. LoadVocIDArray and getAxesAsBytes
 * produce arrays that line up index by index with the steps. The steps list is the only state;
 * addStep, addStepFirst, append and rewriteForCollectionUsage change it in place, and equality
 * compares the rendered text.
 */
package xtc.server.accessSvc.idxMgr.idxBuilders;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import xtc.server.metaData.Collection;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.XTCsvrCfg;
import xtc.server.util.path.Path;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;

public class SimplePathExpr implements Cloneable, Serializable {

	private static final long serialVersionUID = 1L;

	public enum SpeAxes {CHILD, PARENT, DESCENDANT, ANCESTOR, ATTRIBUTE, DESC_ATTRIBUTE, DOCUMENT, FOLLOWIMG_SIBLING, 
						FOLLOWING, PRECEDING, PRECEDING_SIBLING};
	
	/** Checks whether the given XQuery axis code can be expressed as a simple path step (-1 denotes the document) */
	public static boolean isPathSimple(int axis) {
		// Self is the only XQuery axis rejected here; this list must match the cases in
		// axisStep2SpeAxes, which throws for every code not accepted here.
		if (axis == -1)
			return true;
		switch (axis) {
		case XTCxqueryAxisStep.CHILD_STEP: return true;
		case XTCxqueryAxisStep.ATTRIBUTE_STEP: return true;
		case XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP: return true;
		case XTCxqueryAxisStep.DESCENDANT_STEP: return true;
		case XTCxqueryAxisStep.FOLLOWING_SIBLING_STEP: return true;
		case XTCxqueryAxisStep.FOLLOWING_STEP: return true;
		case XTCxqueryAxisStep.PARENT_STEP: return true;
		case XTCxqueryAxisStep.PRECEDING_SIBLING_STEP: return true;
		case XTCxqueryAxisStep.PRECEDING_STEP: return true;
		case XTCxqueryAxisStep.ANCESTOR_OR_SELF_STEP: return true;
		case XTCxqueryAxisStep.ANCESTOR_STEP: return true;
		default: return false;
		}
	}
	
	/** Maps an XQuery axis code to the corresponding simple path axis (-1 denotes the document) */
	public static SpeAxes axisStep2SpeAxes(int axis) throws XQueryException {
		if (axis == -1)
			return SpeAxes.DOCUMENT;

		switch (axis) {
		case XTCxqueryAxisStep.CHILD_STEP: return SpeAxes.CHILD;
		case XTCxqueryAxisStep.ATTRIBUTE_STEP: return SpeAxes.ATTRIBUTE;
		// Descendant-or-self and descendant both map to DESCENDANT, and ancestor-or-self and
		// ancestor both map to ANCESTOR, so the mapping cannot be reversed.
		case XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP: return SpeAxes.DESCENDANT;
		case XTCxqueryAxisStep.DESCENDANT_STEP: return SpeAxes.DESCENDANT;
		case XTCxqueryAxisStep.FOLLOWING_SIBLING_STEP: return SpeAxes.FOLLOWIMG_SIBLING;
		case XTCxqueryAxisStep.FOLLOWING_STEP: return SpeAxes.FOLLOWING;
		case XTCxqueryAxisStep.PARENT_STEP: return SpeAxes.PARENT;
		case XTCxqueryAxisStep.PRECEDING_SIBLING_STEP: return SpeAxes.PRECEDING_SIBLING;
		case XTCxqueryAxisStep.PRECEDING_STEP: return SpeAxes.PRECEDING;
		case XTCxqueryAxisStep.ANCESTOR_OR_SELF_STEP: return SpeAxes.ANCESTOR;
		case XTCxqueryAxisStep.ANCESTOR_STEP: return SpeAxes.ANCESTOR;
		default: throw new XQueryException("XQuery axis is not a simple path");
		}
	}
	
	/**
	 * Kept in path order, outermost step first; the list passed to the constructor or to setSteps
	 * is stored as given, not copied.
	 */
	private List<Step> steps;
	
	public SimplePathExpr() {
		steps = new ArrayList<Step>();
	}
	
	public SimplePathExpr(List<Step> steps) {
		this.steps = steps;
	}
	
	public SimplePathExpr(String expr) throws DocumentException {
		try {
			Path<String> path = Path.parse(expr);
			SpeAxes axis;
			for (Path.Step<String> step: path.steps()) {
				if (steps == null)
					steps = new ArrayList<Step>();
				axis = null;
				// Only these five axes of the parsed path are accepted; any other axis stops
				// parsing.
				switch (step.getAxis()) {
				case PARENT: axis = SpeAxes.PARENT;
					break;
				case DESC: axis = SpeAxes.DESCENDANT;
					break;
				case CHILD: axis = SpeAxes.CHILD;
					break;
				case DESC_ATTRIBUTE: axis = SpeAxes.DESC_ATTRIBUTE;
					break;
				case CHILD_ATTRIBUTE: axis = SpeAxes.ATTRIBUTE;
					break;
				default: throw new DocumentException("Unexpected axis %s in path: %s", step.getAxis(), expr);
				}
				steps.add(new Step(axis, step.getValue()));
			}
		} catch (Exception ex) {
			// Every failure inside the try ends up here, including the unexpected-axis exception
			// thrown above, so callers see only this message and no cause.
			throw new DocumentException("Could not parse path definition: %s", expr);
		}
	}
	
	public boolean endsOnAttributeStep() {
		// Assumes at least one step; on an empty list get(-1) throws IndexOutOfBoundsException.
		SpeAxes axis = steps.get(steps.size() - 1).axis;
		if ((axis == SpeAxes.ATTRIBUTE) || (axis == SpeAxes.DESC_ATTRIBUTE))
			return true;
		return false;
	}
	
	public SimplePathExpr addStep(SpeAxes axis, String elementName, boolean attribute) {
		// With the attribute flag, CHILD becomes ATTRIBUTE and every other axis becomes
		// DESC_ATTRIBUTE, so addStep(DESCENDANT, "id", true) adds a step rendered as "//@id".
		if (attribute)
			axis = (axis == SpeAxes.CHILD) ? SpeAxes.ATTRIBUTE : SpeAxes.DESC_ATTRIBUTE;
		steps.add(new Step(axis, elementName));
		return this;
	}
	
	public SimplePathExpr addStepFirst(SpeAxes axis, String elementName, boolean attribute) {
		if (attribute)
			axis = (axis == SpeAxes.CHILD) ? SpeAxes.ATTRIBUTE : SpeAxes.DESC_ATTRIBUTE;
		// Inserts at index 0 and shifts the existing steps back, so the new step becomes the
		// outermost one.
		steps.add(0, new Step(axis, elementName));
		return this;
	}

	public SimplePathExpr addStep(SpeAxes axis, String elementName, boolean attribute, int vocID) {
		if (attribute)
			axis = (axis == SpeAxes.CHILD) ? SpeAxes.ATTRIBUTE : SpeAxes.DESC_ATTRIBUTE;
		// The vocabulary ID is stored with the step here, so no dictionary lookup is needed to
		// fill it.
		steps.add(new Step(axis, elementName, vocID));
		return this;
	}
	
	/** Prepend a "*"-Step. Required for execution of XQuery pathes within
	 * a collection (and not within a document)
	 */
	public void rewriteForCollectionUsage() {
		steps.add(0, new Step(SpeAxes.CHILD, "*"));
	}

	public String getPathAsString (XTCtransaction transaction, DictionaryMgr dictionaryMgr) throws DocumentException {
		String result = "";
		for (Step step: steps) {
			// Each name is replaced by its vocabulary ID, while a null name or "*" is written as
			// "*"; if bidder had ID 12 and date ID 7, "//bidder/date" would give "//12/7".
			result += step.axis2String();
			if ((step.elementName != null) && (step.elementName.equals("*") == false))
				result += dictionaryMgr.getVocabularyID(transaction, step.elementName);
			else
				result += "*";
		}
		return result;
	}

	/** Returns the simple path expression as string, using voc IDs for the names. Attribute paths are cut off.
	 * So //bidder/date/@something is returned as the path for //bidder/date */
	public String getPathForPathSynopsis (XTCtransaction transaction, DictionaryMgr dictionaryMgr) throws DocumentException {
		String result = "";
		for (Step step: steps) {
			// Stops at the first attribute step, so that step and every step after it are dropped.
			if (step.isAttribute())
				break;
			result += step.axis2String();
			if ((step.elementName != null) && (step.elementName.equals("*") == false))
				result += dictionaryMgr.getVocabularyID(transaction, step.elementName);
			else
				result += "*";
		}
		return result;
	}
	
	
	/** For each Step in the simple path expression: Load the voc ID for the elementName given
	 */
	public int[] LoadVocIDArray(XTCtransaction transaction, Collection<?> collection, DictionaryMgr dictionaryMgr) throws DocumentException {
		// One entry per step in the same order as getAxesAsBytes, so index i of both arrays
		// describes step i.
		int[] vocIDs = new int[steps.size()];

		int i=0;
		for (Step step: steps) {
			vocIDs[i++] = step.LoadVocID(transaction, collection, dictionaryMgr);
		}
		
		return vocIDs;
	}
	
	/** Returns the axes as a byte array */
	public byte[] getAxesAsBytes() {
		byte[] axesAsInts = new byte[steps.size()];

		int i=0;
		for (Step step: steps) {
			// Axes without a mapping in the Step constructor, such as DOCUMENT or FOLLOWING, give
			// 0 here unless a code was passed to the four-argument constructor.
			axesAsInts[i++] = step.getAxisInt();
		}
		
		return axesAsInts;
	}
	
	public String toString() {
		String result = "";
		for (Step step: steps)
			result += step.toString();
		return result;
	}

	public List<Step> getSteps() {
		return steps;
	}

	public void setSteps(List<Step> steps) {
		this.steps = steps;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies only the list reference, so the list is rebuilt with new Step copies
		// and changes to the clone's steps leave the original alone.
		SimplePathExpr simplePath = (SimplePathExpr)super.clone();
		simplePath.steps = new ArrayList<Step>(steps.size());
		for (Step step: steps)
			simplePath.steps.add(new Step(step));
		return simplePath;
	}

	public Step getFirstStep() {
		// Throws on an empty path, whereas getLastStep returns null in that case.
		return steps.get(0);
	}
	
	public Step getLastStep() {
		return ((steps.size() > 0) ? steps.get(steps.size() - 1) : null);
	}

	public boolean isDocumentOnly() {
		if ((steps.size() == 1) && (steps.get(0).getAxis() == SpeAxes.DOCUMENT))
			return true;
		return false;
	}
	
	public void append(SimplePathExpr expr) {
		// The same Step objects are added, not copies, so both expressions share them and setAxis
		// on one affects the other.
		for (Step s: expr.getSteps())
			steps.add(s);
	}

	public boolean equals(Object obj) {
		if (obj instanceof SimplePathExpr) {
			SimplePathExpr comp = (SimplePathExpr)obj;
			// Compares only the rendered text, so steps that differ in vocID or axisInt still
			// count as equal, and a path built from descendant-or-self equals one built from
			// descendant.
			return obj.toString().equals(this.toString()); 
		}
		return false;
	}

	/** Get the number of steps expressing an attribute. If the path ends on an attribute,
	 * this attribute is counted as well! */
	public int getAttributeStepCount() {
		// Counts attribute steps anywhere in the path, not only a trailing one.
		int count = 0;
		for (Step s: steps)
			if ((s.getAxis() == SpeAxes.ATTRIBUTE) || (s.getAxis() == SpeAxes.DESC_ATTRIBUTE))
				count++;
		return count;
	}
	
	public class Step implements Serializable {
		private static final long serialVersionUID = 1L;

		private SpeAxes axis;
		private String elementName;
		/**
		 * -1 marks an ID that has not been loaded, and also the "*" wildcard after LoadVocID.
		 */
		private int vocID = -1;//store the voc ID for the elementName attribute
		/**
		 * Numeric axis code from XTCsvrCfg; it stays 0 for axes the constructor does not map.
		 */
		private byte axisInt = 0;
		
		public Step(SpeAxes axis, String elementName) {
			this.axis = axis;
			this.elementName = elementName;
			// Only CHILD, DESCENDANT, ATTRIBUTE, DESC_ATTRIBUTE, ANCESTOR and PARENT get a numeric
			// code here.
			if (axis == SpeAxes.CHILD)
				axisInt = XTCsvrCfg.AXIS_CHILD;
			else if (axis == SpeAxes.DESCENDANT)
				axisInt = XTCsvrCfg.AXIS_DESCENDANT;
			else if (axis == SpeAxes.ATTRIBUTE)
				axisInt = XTCsvrCfg.AXIS_ATTRIBUTE;
			else if (axis == SpeAxes.DESC_ATTRIBUTE)
				axisInt = XTCsvrCfg.AXIS_DESCENDANT_ATTRIBUTE;
			else if (axis == SpeAxes.ANCESTOR)
				axisInt = XTCsvrCfg.AXIS_ANCESTOR;
			else if (axis == SpeAxes.PARENT)
				axisInt = XTCsvrCfg.AXIS_PARENT;
		}
		
		public Step(SpeAxes axis, String elementName, int vocID) {
			this(axis, elementName);
			this.vocID = vocID;
		}
		
		public Step(SpeAxes axis, String elementName, int vocID, byte axisInt) {
			this(axis, elementName, vocID);
			// Overrides the code derived from the axis, which lets the copy constructor keep the
			// source step's value as it is.
			this.axisInt = axisInt;
		}
		
		public Step(Step step) {
			// Copies axis, name, vocID and axisInt, so the copy matches the source step even when
			// its axisInt had been set explicitly.
			this (step.getAxis(), step.getElementName(), step.getVocID(), step.getAxisInt());
		}
		
		public String getElementName() {
			return elementName;
		}

		public SpeAxes getAxis() {
			return axis;
		}

		/**
		 * Only the enum axis changes; axisInt keeps the code derived at construction, so
		 * getAxesAsBytes still reports the earlier axis.
		 */
		public void setAxis(SpeAxes axis) {
			this.axis = axis;
		}

		public int getVocID() {
			return vocID;
		}
		
		public byte getAxisInt() {
			return axisInt;
		}
		
		public boolean isAttribute() {
			if ((axis == SpeAxes.ATTRIBUTE) || (axis == SpeAxes.DESC_ATTRIBUTE))
				return true;
			return false;
		}
		
		public String toString() {
			return axis2String() + elementName;
		}
		
		private int LoadVocID(XTCtransaction transaction, Collection<?> collection, DictionaryMgr dictionaryMgr) throws DocumentException {
			// A wildcard gets -1 without a dictionary lookup; any other name is looked up and the
			// result is cached in vocID.
			if (elementName.equals("*"))
				vocID = -1;
			else
				vocID = dictionaryMgr.getVocabularyID(transaction, elementName);
			
			return vocID;
		}
		
		private String axis2String() {
			// Axes without their own branch fall through to the final else, which covers
			// DESC_ATTRIBUTE and yields "//@".
			if (axis == SpeAxes.CHILD)
				return "/";
			else if (axis == SpeAxes.DESCENDANT)
				return "//";
			else if (axis == SpeAxes.ATTRIBUTE)
				return "/@";
			else if (axis == SpeAxes.ANCESTOR)
				return "/ancestor::";
			else if (axis == SpeAxes.PARENT)
				return "/parent::";
			else if (axis == SpeAxes.DOCUMENT)
				return "/document::";
			else if (axis == SpeAxes.FOLLOWING)
				return "/following::";
			else if (axis == SpeAxes.FOLLOWIMG_SIBLING)
				return "/following-sibling::";
			else if (axis == SpeAxes.PRECEDING)
				return "/preceding::";
			else if (axis == SpeAxes.PRECEDING_SIBLING)
				return "/preceding-sibling::";
			else
				return "//@";
		}
	}
}
