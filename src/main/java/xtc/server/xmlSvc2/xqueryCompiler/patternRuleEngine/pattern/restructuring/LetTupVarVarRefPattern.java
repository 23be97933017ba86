package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * Pattern for the elimination of let variables without local references
 * whose only correlation is a single tuple variable reference.
 * 
 * <br> The let variable is omitted and its single correlated reference
 * is replaced with the let variable's input.
 */
public class LetTupVarVarRefPattern extends AbstractPattern
  implements Pattern {
  
  @Override
  public boolean keepInMesh() {
    return false;
  }

  /**
   * Constructs and initializes the pattern graph. All details of the
   * pattern graph are set, the pattern becomes ready to run.
   */
  public LetTupVarVarRefPattern() {
    ProgrammedMatcher tupVarFilter = new ProgrammedMatcher() {
      public boolean match(PatternNodeHit hit) throws XQueryException {
        QgmTupleVariable tupVar = (QgmTupleVariable) hit.getHitMatchable();
        //Is this a let variable ?
        if(tupVar.isLet() == false)
          return false;

        //does this let have local references ?
        if (tupVar.getLocalReferences().size() > 0)
          return false;
        
        //does this let have exactly one correlation
        ArrayList<QgmOperator> correlatedOperators = tupVar.getCorrelatedOperators();
        if (correlatedOperators.size() != 1)
          return false;

        // The cast in transform relies on this check, since it takes the single correlated
        // operator as a QgmTupleVariableRef.
        if ((correlatedOperators.get(0) instanceof QgmTupleVariableRef) == false)
          return false;
        
        return true;
      }
    };
    
    // The pattern is a single QgmTupleVariable node, and tupVarFilter decides whether it
    // qualifies.
    patternRoot = new PatternNode("QgmTupleVariable",null,1,1,tupVarFilter);
    patternNodes = exposePatternNodes();
  }
  
  @Override
  public void transform(Match match) throws XQueryException {
    try {      
      // get the matched let tuple variable
      MatchNode qgmTupleVariableMatchNode = match.getMatchNode();
      QgmTupleVariable tupVar = (QgmTupleVariable) qgmTupleVariableMatchNode.getHit().getHitMatchable();
      QgmOperator tupVarInput = tupVar.getInput();
      // The input is detached first so it can be hung under the reference's parent in place of
      // that reference.
      tupVarInput.detachFrom(tupVar,true);
      // The filter guarantees exactly one correlated operator, and that it is a
      // QgmTupleVariableRef.
      QgmTupleVariableRef corrTupVarRef = (QgmTupleVariableRef)tupVar.getCorrelatedOperators().get(0);
      corrTupVarRef.getParent().replaceChild(corrTupVarRef,tupVarInput);
      
      // The let is removed only after its input has been re-parented, so that input stays in the
      // graph.
      QgmOperator housingOperator = tupVar.getHousingOperator();
      housingOperator.removeTupleVar(tupVar);

      notifyModification(qgmTupleVariableMatchNode.getHit());
      // The housing operator lost a tuple variable, so it is marked to be traversed again.
      housingOperator.setRetraverse(true);
    }
    catch(Exception ex) {
      // Any failure, including a failed cast, is rethrown as an XQueryException.
      throw new XQueryException(ex);
    }
  }
}
