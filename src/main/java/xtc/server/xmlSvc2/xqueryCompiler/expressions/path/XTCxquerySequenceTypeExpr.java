/*
 * Collects the parts of a sequence type through the init methods and setOccurrenceIndicator. More
 * than one part may be set, and getDefinedType resolves them in a fixed order of precedence: empty
 * test, item test, atomic type name, kind test. If none is set it throws. getStaticType ignores
 * these fields and returns a cached constant item type. toString prints the same precedence, with
 * the occurrence suffix.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.path;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryKindTest;
import xtc.server.xmlSvc2.xqueryCompiler.types.AtomicTypeFactory;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * This expression represents a sequence type which is used in cast, instance of
 * or function declaration statements.
 * 
 */
public class XTCxquerySequenceTypeExpr extends XTCxqueryAbstractExpression
		implements XTCxqueryExpression {

	/**
	 * Holds one of the constants below. getDefinedType applies it only to atomic types; item and
	 * kind tests ignore it.
	 */
	private int occIndicator;

	private boolean isEmptyTest;

	private boolean isItemTest;

	private String atomicType;

	private XTCxqueryKindTest kindTest;

	public static final int UNDEFINED_OCC = -1;

	public static final int ZERO_OR_MORE_OCC = 1;

	public static final int ONE_OR_MORE_OCC = 2;

	public static final int ZERO_OR_ONE_OCC = 3;

	{
		this.occIndicator = UNDEFINED_OCC;
		this.isEmptyTest = false;
		this.isItemTest = false;
		this.atomicType = null;
		this.kindTest = null;
	}

	public XTCxquerySequenceTypeExpr() {
	}

	public void initEmptyTest() {
		this.isEmptyTest = true;
	}

	public void initItemTest() {
		this.isItemTest = true;
	}

	/**
	 * The name is resolved through AtomicTypeFactory only when getDefinedType runs, not here.
	 */
	public void initAtomicType(String atomicType) {
		this.atomicType = atomicType;
	}

	public void initKindTest(XTCxqueryKindTest kindTest) {
		if (kindTest != null) {
			kindTest.setParent(this);
		}
		this.kindTest = kindTest;
	}

	public void setOccurrenceIndicator(int occurrenceIndicator) {
		this.occIndicator = occurrenceIndicator;
	}

	public XTCxqueryExpression normalize(XTCxqueryContext context)
			throws XQueryException {
		if (this.kindTest != null) {
			this.kindTest = (XTCxqueryKindTest) this.kindTest.normalize(context);
			this.kindTest.setParent(this);
		}
		return this;
	}

	public XTCxqueryType getDefinedType() throws XQueryException {
		if (this.isEmptyTest) {
			// An empty test wins over every other field and ignores the occurrence indicator.
			return new XTCxquerySequenceType();
		} else if (this.isItemTest) {
			return new XTCxqueryItemType(0);
		} else if (this.atomicType != null) {
			// For example, an atomic name with ONE_OR_MORE_OCC gives a sequence type built with
			// code 2, and the same name with no indicator gives the bare atomic type.
			if (this.occIndicator != UNDEFINED_OCC) {
				return new XTCxquerySequenceType(AtomicTypeFactory
						.getAtomicTypeForName(this.atomicType),
						this.occIndicator);
			} else {
				return AtomicTypeFactory.getAtomicTypeForName(this.atomicType);
			}
		} else if (this.kindTest != null) {
			// Returns the kind test's own defined type, without the occurrence indicator.
			return this.kindTest.getDefinedType();
		} else {
			throw new XQueryException("Could not derive the defined type "
					+ "for a type constructor.");
		}
	}

	public XTCxqueryType getStaticType(XTCxqueryContext context)
			throws XQueryException {

		if (this.staticType != null) {
			return this.staticType;
		}
		// A constant item type that does not depend on the fields; it is created once and reused.
		this.staticType = new XTCxqueryItemType(12);
		return this.staticType;
	}

	public String toString() {
		String out = "";
		if (this.isEmptyTest) {
			out += " empty()";
		} else {
			// Every non-empty form starts with a space, so item() ends up with two leading spaces.
			out += " ";
			if (this.isItemTest) {
				out += " item()";
			} else if (this.atomicType != null) {
				out += this.atomicType;
			} else if (this.kindTest != null) {
				out += this.kindTest.toString();
			}
			// UNDEFINED_OCC matches no case, so no suffix is added. empty() never gets a suffix,
			// because it skips this switch.
			switch (this.occIndicator) {
			case ZERO_OR_MORE_OCC:
				out += "*";
				break;
			case ONE_OR_MORE_OCC:
				out += "+";
				break;
			case ZERO_OR_ONE_OCC:
				out += "?";
				break;
			}
		}
		return out;
	}
}
