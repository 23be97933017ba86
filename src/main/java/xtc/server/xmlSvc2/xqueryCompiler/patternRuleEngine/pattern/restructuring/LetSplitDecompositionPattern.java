/*
 * Removes a LET split operator whose input is a document or collection access by handing each
 * tuple variable that contains the split its own clone of that access operator. The matcher checks
 * the split mode and the kind of input; transform makes the replacements and notifies the engine
 * of the change.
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
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSplitOp;

/**
 * Replaces a LET split operator over a document or collection access by
 * copies of that access operator
 */
public class LetSplitDecompositionPattern extends AbstractPattern implements
Pattern {
  public boolean keepInMesh() {
    return false;
  }

  public LetSplitDecompositionPattern(QgmTranslationContext context) {
    super(context);

    ProgrammedMatcher selectFilter = new ProgrammedMatcher() {
      public boolean match(PatternNodeHit hit) {
        QgmSplitOp splitOp = (QgmSplitOp) hit.getHitMatchable();

        if (splitOp.getSplitMode() != QgmSplitOp.SplitMode.LET) 
          return false;

        // Only the first tuple variable's input is examined, and transform reads the same one.
        QgmOperator splitInput = splitOp.getTupleVariables().get(0).getInput();
        if (!(splitInput instanceof QgmAccessOp))
          return false;
        
        QgmAccessOp accessOp = (QgmAccessOp) splitInput;
        if (!(accessOp.isDocumentAccess() || accessOp.isCollectionAccess())) {
          return false;
        }

        return true;
      }
    };

    patternRoot = new PatternNode("QgmSplitOp", null, 1, 1, selectFilter);
    patternNodes = exposePatternNodes();
  }

  public void transform(Match match) throws XQueryException {
    // get the split operator
    MatchNode qgmSelectOpMatchNode = match.getMatchNode();
    QgmSplitOp splitOp = (QgmSplitOp) qgmSelectOpMatchNode.getHit()
        .getHitMatchable();

    QgmTupleVariable splitOpTupVar = splitOp.getTupleVariables().get(0);
    QgmAccessOp accessOp = (QgmAccessOp) splitOpTupVar.getInput();
    
    
    // A clone made with a fresh CloningContext goes into each containing tuple variable, so no two
    // of them share one access operator after the rewrite.
    ArrayList<QgmTupleVariable> containingTupVars = splitOp.getContainingTupleVariables();
    for(QgmTupleVariable tupVar : containingTupVars) {
      tupVar.replaceChild(splitOp, 
          (QgmAccessOp) accessOp.clone(new CloningContext(), true));
    }
    notifyModification(qgmSelectOpMatchNode.getHit());
  }
}
