/*
 * Turns off the distinct-document-order flag on the projection of the operator that feeds an
 * exists-bound tuple variable. The constructor builds a one-node template whose programmed matcher
 * accepts a tuple variable only if it is exists-bound and its input's projection has that flag
 * set. transform then reads the same tuple variable from the match and clears the flag.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;

public class DDoRemovalPattern extends AbstractPattern implements Pattern {
	
	public boolean keepInMesh() {
		return false;
	}
	
	public DDoRemovalPattern() {
		// create the template
		// specify the matching constraints
		ProgrammedMatcher tupVarFilter = new ProgrammedMatcher() {
			public boolean match(PatternNodeHit hit) throws XQueryException
			{
				QgmTupleVariable tupVar =
					(QgmTupleVariable) hit.getHitMatchable();
				
				if(!tupVar.isExists())
					return false;
				
				QgmProjectionSpecification projSpec =
					tupVar.getInput().getProjectionSpecification();
				
				// A missing projection specification counts as no match, so a hit that passed this
				// filter gives transform a non-null projection.
				if(projSpec != null && projSpec.getDistinctDocOrder())
					return true;
				
				return false;
			}
		};
		
		patternRoot = new PatternNode(
				"QgmTupleVariable",
				null,
				1,
				1,
				tupVarFilter);
		patternNodes = exposePatternNodes();
	}
	
	public void transform(Match match) throws XQueryException {
		try {
			MatchNode qgmTupleVariableMatchNode =
				match.getMatchNode();
			QgmTupleVariable tupVar =
				(QgmTupleVariable)
				qgmTupleVariableMatchNode.getHit().getHitMatchable();
			QgmProjectionSpecification projSpec =
				tupVar.getInput().getProjectionSpecification();
			projSpec.setDistinctDocOrder(false);
		} catch (Exception ex) {
			throw new XQueryException(ex);
		}
	}
}
