/*
 * Rewrites a select operator that has no correlated input, predicate or sorting and binds two or
 * more tuple variables, all of them let. Its first tuple variable is moved under a new LET split
 * operator, and that one split operator replaces every correlated reference to the variable. The
 * matcher checks these conditions; transform builds the split, relinks the references, notifies
 * the engine and marks the select for retraversal. A split built here over a document or
 * collection access fits the match rule of LetSplitDecompositionPattern.
 */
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
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSplitOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * Replaces the correlated references to the let-bound input of a
 * QgmSelectOp by a LET split operator
 */
public class LetSplitPattern extends AbstractPattern implements Pattern {
  public boolean keepInMesh() {
    return false;
  }

  public LetSplitPattern(QgmTranslationContext context) {
    super(context);

    ProgrammedMatcher selectFilter = new ProgrammedMatcher() {
      public boolean match(PatternNodeHit hit) {
        QgmSelectOp selectOp = (QgmSelectOp) hit.getHitMatchable();

        if (selectOp.hasCorrelatedInput()) 
            return false;
        
        if(selectOp.getNoOfTupleVariables() < 2) 
          return false;
        
        if(selectOp.hasPredicate())
          return false;
        
        if(selectOp.hasSortingSpecification())
          return false;
        
        ArrayList<QgmTupleVariable> tupVars = selectOp.getTupleVariables();
        for(QgmTupleVariable tupVar : tupVars) {
          if(!tupVar.isLet()) 
            return false;
        }

        // get correlated operators
        try {
          // Only the first tuple variable's correlated operators count: there must be at least
          // one, each a reference or a select operator, and a lookup failure counts as no match
          // instead of propagating.
          ArrayList<QgmOperator> ops = selectOp.getTupleVariables().get(0).getCorrelatedOperators();
          if(ops == null || ops.size() == 0)
            return false;
          for(QgmOperator op: ops) 
            if(!(op instanceof QgmTupleVariableRef || op instanceof QgmSelectOp))
              	return false;
        } 
        catch (XQueryException e) {
          return false;
        }
        return true;
      }
    };
  
    patternRoot = new PatternNode("QgmSelectOp", null, 1, 1, selectFilter);
    patternNodes = exposePatternNodes();
  }

  public void transform(Match match) throws XQueryException {
    // get the select operator
    MatchNode qgmSelectOpMatchNode = match.getMatchNode();
    QgmSelectOp selectOp = (QgmSelectOp) qgmSelectOpMatchNode.getHit()
        .getHitMatchable();

    QgmTupleVariable inputTupVar = selectOp.getTupleVariables().get(0);
    
    ArrayList<QgmTupleVariableRef> correlatedRefs = new ArrayList<QgmTupleVariableRef>();
    
    // Correlated select operators are left out; the cast holds because the matcher admitted only
    // references and selects.
    for(QgmOperator op : inputTupVar.getCorrelatedOperators()) {
      if (!(op instanceof QgmSelectOp))
        correlatedRefs.add((QgmTupleVariableRef) op);
    }
            
    // create let split operator
    QgmSplitOp letSplitOp = new QgmSplitOp(translationContext, QgmSplitOp.SplitMode.LET);
    inputTupVar.detach();
    letSplitOp.addTupleVar(inputTupVar);

    for (QgmTupleVariableRef ref : correlatedRefs) {
      QgmTupleVariable tupVar = ref.getContainingTupleVariable();

      // The same split instance goes into every containing tuple variable, and each one is
      // recorded on the split.
      tupVar.replaceChild(ref, letSplitOp);
      letSplitOp.setContainingTupleVariable(tupVar);
    }
    notifyModification(qgmSelectOpMatchNode.getHit());
    selectOp.setRetraverse(true);
  }
}
