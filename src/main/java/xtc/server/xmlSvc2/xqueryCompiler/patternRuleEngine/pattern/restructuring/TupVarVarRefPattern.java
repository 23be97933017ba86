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
 * Pattern for the elimination of tuple variables whose input is a single reference to a
 * for-bound tuple variable, e.g. the fs:dot variable of "for fs:dot in $x return ..." that
 * normalization builds for the path $x/... .
 * 
 * <br> A for variable binds one item at a time, so ranging over it yields just that item: the
 * tuple variable is omitted and the operators correlated with it (the inputs of other tuple
 * variables, e.g. the access of the next step) are correlated with the referenced for variable
 * instead. Tuple variables that are referenced within their housing operator are kept.
 */
public class TupVarVarRefPattern extends AbstractPattern
  implements Pattern {

  @Override
  public boolean keepInMesh() {
    return false;
  }

  /**
   * Constructs and initializes the pattern graph. All details of the
   * pattern graph are set, the pattern becomes ready to run.
   */
  public TupVarVarRefPattern() {
    ProgrammedMatcher tupVarFilter = new ProgrammedMatcher() {
      public boolean match(PatternNodeHit hit) throws XQueryException {
        QgmTupleVariable tupVar = (QgmTupleVariable) hit.getHitMatchable();
        // only for and let variables, no quantifiers or order by variables
        if (!(tupVar.isFor() || tupVar.isLet()) || tupVar.isOuter())
          return false;

        // the housing operator must keep a tuple variable of its own
        if (tupVar.getHousingOperator() == null
            || tupVar.getHousingOperator().getTupleVariables().size() < 2)
          return false;

        // the input must be a plain value reference
        if (!(tupVar.getInput() instanceof QgmTupleVariableRef))
          return false;
        QgmTupleVariableRef inputRef = (QgmTupleVariableRef) tupVar.getInput();
        // Undefined references and context-mode references are rejected, because only the plain
        // value of the referenced variable can be forwarded.
        if (!inputRef.isDefined() || inputRef.getContextMode() != null)
          return false;
        // A projection, predicate or sorting on the reference would change the items. Substituting
        // the referenced variable would silently drop that change.
        if (inputRef.getProjectionSpecification() != null
            || inputRef.getPredicate() != null
            || inputRef.getSortingSpecification() != null)
          return false;

        // the referenced variable must bind single items
        QgmTupleVariable referenced = inputRef.getTupleVariable();
        // A self-reference is rejected. A let variable binds a whole sequence, so ranging over it
        // would not yield a single item.
        if (referenced == tupVar || !referenced.isFor())
          return false;

        // the referenced variable must belong to the operator right above the housing operator,
        // so that the correlation skips no operator
        QgmTupleVariable housingTupVar = tupVar.getHousingOperator().getContainingTupleVariable();
        // A housing operator without a containing tuple variable never matches.
        if (housingTupVar == null
            || housingTupVar.getHousingOperator() != referenced.getHousingOperator())
          return false;

        // only operators that are inputs of other tuple variables (e.g. the accesses of the
        // next path step) may depend on it: they read the referenced variable through their
        // correlation, while references within the housing operator read the tuples of that
        // operator and therefore need the variable
        ArrayList<QgmOperator> correlated = tupVar.getAllCorrelatedOperators();
        // At least one dependent operator is required, and no reference may exist inside the
        // housing operator.
        if (correlated.isEmpty() || !tupVar.getLocalReferences().isEmpty())
          return false;
        for (QgmOperator operator : correlated) {
          if (operator instanceof QgmTupleVariableRef)
            return false;
        }
        return true;
      }
    };

    // The pattern is a single QgmTupleVariable node, and tupVarFilter decides whether it
    // qualifies.
    patternRoot = new PatternNode("QgmTupleVariable", null, 1, 1, tupVarFilter);
    patternNodes = exposePatternNodes();
  }

  @Override
  public void transform(Match match) throws XQueryException {
    try {
      MatchNode qgmTupleVariableMatchNode = match.getMatchNode();
      QgmTupleVariable tupVar = (QgmTupleVariable) qgmTupleVariableMatchNode.getHit().getHitMatchable();
      QgmTupleVariableRef inputRef = (QgmTupleVariableRef) tupVar.getInput();
      QgmTupleVariable referenced = inputRef.getTupleVariable();
      // This is the mask under which the input reference read the referenced variable. Every moved
      // operator reads it the same way.
      int mask = inputRef.getProjectionMask();

      // the input reference is dropped together with the tuple variable
      referenced.removeCorrelatedOperator(inputRef);

      // correlate the operators that depended on the tuple variable with the referenced one
      ArrayList<QgmOperator> correlated =
        new ArrayList<QgmOperator>(tupVar.getAllCorrelatedOperators());
      // The loop walks a copy because it removes each operator from tupVar's correlations as it
      // goes.
      for (QgmOperator operator : correlated) {
        tupVar.removeCorrelatedOperator(operator);
        operator.setCorrelatedInput(referenced, mask);
      }

      QgmOperator housingOperator = tupVar.getHousingOperator();
      // The matcher guarantees that the housing operator keeps at least one other tuple variable.
      housingOperator.removeTupleVar(tupVar);

      notifyModification(qgmTupleVariableMatchNode.getHit());
      // The housing operator lost a tuple variable, so it is marked to be traversed again.
      housingOperator.setRetraverse(true);
    }
    catch(Exception ex) {
      // Every failure, runtime casts included, surfaces as an XQueryException.
      throw new XQueryException(ex);
    }
  }
}
