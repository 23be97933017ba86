/*
 * Base for the patterns that translate an Access plan into physical operators. It also has helpers
 * that turn an index key, or the literal of an xs: cast call, into a typed PAL value. The
 * constructor ties each subclass to Access plans through its parent pattern node, and subclasses
 * supply translate.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.access;

import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.Literal;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalBoolean;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalDouble;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalString;

/**
 * Abstract class of all pal access patterns
 * 
 */

public abstract class AbstractAccessPattern extends AbstractPattern {

	public AbstractAccessPattern() {
		// The parent node is built for the Access plan class, so the pattern is anchored on that
		// plan type.
		PatternNode node = new PatternNode(Access.class);
		super.setParentNode(node);
	}
	
	/*
	 * Infer type for index access by deducting the corresponding tree type of the index key
	 */
	protected PalItem inferType(PalItem item, SingleIdxDefinition idxDef) throws PalException {
		// The index key type alone picks the result, and the item only supplies its text. With an
		// INTEGER key, an item whose text is "42" becomes a PalInteger built from "42". Any key
		// type other than INTEGER or DOUBLE yields a PalString.
		PalItem key = null;
		if (idxDef.getKeyType() == FieldType.INTEGER)
			key = new PalInteger(item.toString());
		else if (idxDef.getKeyType() == FieldType.DOUBLE)
			key = new PalDouble(item.toString());
		else
			key = new PalString(item.toString());

		return key;
	}
	
	
	/*
	 * Infer type for access by the function passed
	 */
	protected PalItem inferDataType(XTCxqueryFunctionCall call) throws PalException {
		// The first argument is cast to Literal, so it must be one; xs:decimal maps to PalDouble
		// just like xs:double.
		String functionName = call.getFunctionName();
		if (functionName.equals("xs:integer")) 
			return new PalInteger(((Literal) call.getQgmArguments().get(0)).toString());
		if (functionName.equals("xs:double"))
			return new PalDouble(((Literal) call.getQgmArguments().get(0)).toString());
		if (functionName.equals("xs:decimal"))
			return new PalDouble(((Literal) call.getQgmArguments().get(0)).toString());
		if (functionName.equals("xs:boolean")) {
			// The literal texts "0" and "false" give false, and every other text gives true.
			String text = ((Literal) call.getQgmArguments().get(0)).toString();
			return new PalBoolean(!(text.equals("0") || text.equals("false")));
		}
		// Any other function name gives null, which callers must handle.
		return null;
	}	
}
