package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;

public class PrintObserver implements MatchableObserver {

	private boolean printDeweyId = false;
	private boolean printStaticType = false;
	private boolean printHashCode = false;
	private XTCxqueryContext context = null;
	
	/**
	 * Constructor to call not sub-class constructor,
	 * however a "très" hackish solution for static typing context information 
	 * (that will be enabled by setting printStaticType member after initialization)
	 * Change this appropriate according to your needs (e.g. by using a factory)
	 */
	public PrintObserver() {
		context = new XTCxqueryContext();
	}
	
	public void setPrintStaticType(boolean printStaticType) {
		this.printStaticType = printStaticType;
	}
	
	public void setPrintDeweyId(boolean printDeweyId) {
		this.printDeweyId = printDeweyId;
	}

	public void setPrintHashCode(boolean printHashCode) {
		this.printHashCode = printHashCode;
	}
	
	public boolean notifyNodeFound(Matchable matchableOperator, LightID deweyId) {
		try {
			// Pads the hash code on the left to 8 characters. Example: 12345 prints as "   12345".
			if(printHashCode) {
				String code = String.valueOf(matchableOperator.hashCode());
				while(code.length() < 8) {
					code = " " + code;
				}
				System.out.print("code: " + code);
			}
			// These two spaces print even without a hash code, so the depth indentation starts at
			// the same column.
			System.out.print(" ");
			System.out.print(" ");//adjustment of hashCode
			// Adds two spaces per level, so indentation shows tree depth.
			for(int i=0; i<deweyId.getLevel(); i++) {
				System.out.print(" ");
				System.out.print(" ");
			}
			System.out.print(matchableOperator.getClass().getSimpleName());
			if(printDeweyId) 
				System.out.print(" (deweyID@level: " + deweyId + "@" + deweyId.getLevel() + ")");
			if(printStaticType) 
			 	System.out.print(" type: " + ((XTCxqueryExpression) matchableOperator).getStaticType(context));
			System.out.println();
		} catch (XQueryException e) {
			e.printStackTrace();
		}
		return false;
	}
}
