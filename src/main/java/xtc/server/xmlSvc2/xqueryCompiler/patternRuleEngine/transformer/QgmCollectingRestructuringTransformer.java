/*
 * Applies one dynamically confirmed match per dispatch and keeps, after each application, the
 * whole plan rendered as dot text in memory rather than in files. Pattern names are always
 * collected, since the constructor fixes collectMatchedPatterns to true. getDotPlans returns the
 * renderings in application order, one per applied match. Deferred mode transforms and logs
 * without rendering.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.PrintInitializerObserver;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.TreeWalker;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;

public class QgmCollectingRestructuringTransformer extends AbstractTransformer
implements Transformer {

  private ArrayList<String> dotPlans = new ArrayList<String>();

  public QgmCollectingRestructuringTransformer(boolean printImmediately) throws XQueryException {

    super(true, printImmediately);
  }

  @Override
  protected void transformImmediately() throws XQueryException {

    boolean matchApplied = false;
    ArrayList<String> patterns = new ArrayList<String>();
    for (Match match : matches) {
      // Fails on the first match after an applied one, whether or not that later match would pass
      // its check.
      if (matchApplied)
        throw new XQueryException("PrintTransformer [transformImmediately] too many matches found");
      // refine dynamically
      if (match.getPattern().matchDynamically(match)) {

        matchApplied = true;

        // find the root of the plan
        Matchable matchable = match.getMatchNode().getHit().getHitMatchable();
        // Climbs to the top so the rendering covers the whole plan.
        while (matchable.getParent() != null) {
          matchable = matchable.getParent();
        }
        QgmOperator root = (QgmOperator) matchable;

        // walk up to the enclosing tuple variable
        Pattern pattern = match.getPattern();
        Matchable currentSubtreeRoot = match.getMatchNode().getHit().getHitMatchable();
        LightID currentID = match.getMatchNode().getHit().getHitDeweyId();
        // Moves node and Dewey id up in step until a QgmTupleVariable, or until the node becomes
        // null above the root.
        while (currentSubtreeRoot != null && !(currentSubtreeRoot instanceof QgmTupleVariable)) {
          currentSubtreeRoot = currentSubtreeRoot.getParent();
          currentID = currentID.getParent();
        }

        AbstractTransformer.SubtreeRoot subtreeRoot = new SubtreeRoot((QgmTupleVariable) currentSubtreeRoot, currentID);
        
        // apply the pattern
        pattern.transform(match);

        this.matchedPatternsAsStrings.add(match.getPattern().getClass().getSimpleName());
        patterns.add(match.getPattern().getClass().getSimpleName());
        // initialize the plan for printing
        TreeWalker initWalker = new TreeWalker();
        PrintInitializerObserver initObserver = new PrintInitializerObserver();
        initWalker.register(initObserver);
        initWalker.traverseTopDown(root);
        // Rendered after the transformation, so each entry shows the plan as that rewrite left it.
        this.dotPlans.add(root.toDotString("", new DotTranslationContext()));
      }
    }
  }

  public void transformDeferred() throws XQueryException {

    for (Match match : matches) {
      System.out.println("PrintTransformer [transformDeferred] "
          + match.toString());
      if (match.getPattern().matchDynamically(match)) {
        match.getPattern().transform(match);
      }
    }
  }

  /**
   * Returns the field itself, so later renderings appear in a list already handed out.
   */
  public ArrayList<String> getDotPlans() {
    return this.dotPlans;
  }

  public boolean requiresRetraversal() {
    return true;
  }
}
