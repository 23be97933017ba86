/*
 * Enumerates candidate automatic indexes from QGM access operators while the pattern rule engine
 * walks a query graph. The constructor builds a one-node pattern whose matcher accepts document
 * accesses and accesses with a name, any-kind or text node test. matchDynamically then drops named
 * accesses whose name has no positive vocabulary ID in the collection. transform writes into the
 * shared AutoIndexQGMEnumerationContext: it adds element and content candidates directly, appends
 * path or CAS entries to the running path under the hit's Dewey ID, and for unnamed text() steps
 * retypes the input's running path to CAS. Consumer patterns such as GroupByIdxPattern later look
 * these running paths up by ID, so they only see entries added before them.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.autoIndexEnumeration;

import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.autoIndex.AIStats;
import xtc.server.autoIndex.ai2.qgmTraversal.AutoIndexPath;
import xtc.server.autoIndex.ai2.qgmTraversal.AutoIndexRunningPath;
import xtc.server.metaData.Collection;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.translator.IndexMatchingUtil;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryAnyKindTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryTextTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.AutoIndexQGMEnumerationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmAxisPredicate;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

/**
 * This pattern represents the index node (e.g., Element or PROCESSING-INSTRUCTION() Index, actually with name "/") if the
 * matched pattern is an index node. It works as start of the AISet enumeration.
 * It is a pattern that works as root of the Pattern Tree
 */
public class AccessIdxPattern extends AbstractPattern implements Pattern {

  /**
   * Shared enumeration state: it supplies the XQuery context (and so the transaction for
   * vocabulary lookups), the running path manager and the candidate index set that transform adds
   * to.
   */
  private AutoIndexQGMEnumerationContext context;

  public AccessIdxPattern(AutoIndexQGMEnumerationContext context) {
    this.context = context;

    // Static filter: document accesses always pass, dummy accesses never pass, and otherwise only
    // name, any-kind or text node tests pass; any other node test is rejected.
    ProgrammedMatcher isNodeAccess=new ProgrammedMatcher() {

      @Override
      public boolean match(PatternNodeHit hit) {

        QgmAccessOp accessOp=(QgmAccessOp)hit.getHitMatchable();

        // The document check runs before the dummy check, so a document access passes even if it
        // is also flagged as dummy.
        if(accessOp.isDocumentAccess())
          return true;

        if(accessOp.isDummyAccessOp())
          return false;

        NodeTest nodeTest=accessOp.getNodeTest();

        if(nodeTest instanceof XTCxqueryNameTest  ||
           nodeTest instanceof XTCxqueryAnyKindTest  ||
           nodeTest instanceof XTCxqueryTextTest)
          return true;
        else
          return false;
      }
    };

    // The pattern is a single root node labelled with the operator type and filtered by
    // isNodeAccess.
    patternRoot=new PatternNode("QgmAccessOp",
                                null,
                                1,
                                1,
                                isNodeAccess);

    patternNodes=this.exposePatternNodes();
  }

  /* (non-Javadoc)
   * @see xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern#matchDynamically(xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match)
   */
  @Override
  public boolean matchDynamically(Match match) throws XQueryException {

    // Access Element Index dynamic checks if index can be built
    MatchNode qgmAccessMatchNode=match.getMatchNode();
    QgmAccessOp accessOp=(QgmAccessOp)qgmAccessMatchNode.getHit().getHitMatchable();

    // Document accesses need no vocabulary check and always pass.
    if(accessOp.isDocumentAccess())
      return true;

    XTCxqueryContext xqueryContext=context.getXqueryContext();
    Collection<?> collection = accessOp.getCollection();

    // A non-document access without a collection is an error here, while transform silently skips
    // the same case.
    if(collection==null)
      throw new XQueryException("AccessElIdx [matchDynamically] no reference to document found");

    // Steps without a name test, such as node() or text(), get null here and pass at the final
    // return.
    String name=accessOp.getNameFromNameTest();

    if(name!=null)
      try {
        // Only names whose vocabulary ID is above zero pass; a name with no such ID cannot back an
        // index, so the match is rejected.
        if(collection.getDictionary().getVocabularyID(xqueryContext.getTransaction(), name)>0)
          return true;
        else
          return false;
      } catch (DocumentException e) {
        // The dictionary's DocumentException is wrapped so callers only deal with XQueryException.
        throw new XQueryException(e);
      }

    return true;
  }

  /**
   * An AISet.add(AccessElIx(doc, name))
   * @throws XQueryException
   */
  @Override
  public void transform(Match match) throws XQueryException {

    // Build Index Path if needed
    MatchNode qgmAccessMatchNode=match.getMatchNode();
    QgmAccessOp accessOp=(QgmAccessOp)qgmAccessMatchNode.getHit().getHitMatchable();
    XTCxqueryContext xqueryContext=context.getXqueryContext();
    Collection<?> collection = accessOp.getCollection();

    // Without a collection nothing is recorded for this access.
    if(collection==null)
      return;

    // This is the element or CP/PI/attribute whatever index
    LightID deweyID = match.getMatchNode().getHit().getHitDeweyId();

    // A document access becomes an element-type running path with axis -1, empty name, vocabulary
    // ID -1 and no context or consumer ID (both -1).
    if(accessOp.isDocumentAccess()) {
      context.getRunningPath().add(deweyID, -1, -1,
          new AutoIndexPath(IndexBuilder.TYPE.ELEMENT, collection, -1, "", -1));

      return;
    }

    // For unnamed steps vocID stays -1 and the name becomes the wildcard "*"; every later branch
    // that records a path checks vocID != -1.
    String name=accessOp.getNameFromNameTest();

    int vocID=-1;

    if(name!=null)
      try {
        vocID=collection.getDictionary().getVocabularyID(xqueryContext.getTransaction(), name);
      } catch (DocumentException e) {
        throw new XQueryException(e);
      }
    else
      name="*";

    // Default running-path type; a non-axis predicate below changes it to CAS.
    IndexBuilder.TYPE pathIndexType=IndexBuilder.TYPE.PATH;
    // Attribute steps are recognised either by the attribute-sequence flag or by the attribute
    // axis; they get no element candidate below.
    boolean isAttribute = accessOp.isAttrSequence() || accessOp.getAxis() == XTCxqueryAxisStep.ATTRIBUTE_STEP;
    // The sequence flag is copied into the AIStats of every path this method creates.
    boolean sequence = accessOp.getAccessType() == QgmAccessOp.AccessType.SEQUENCE;

    if(accessOp.hasPredicate()) {

      QgmOperator predicate=accessOp.getPredicate().getExpression();

      // A structural (axis) predicate keeps the plain path type.
      if(predicate instanceof QgmAxisPredicate) {
        pathIndexType = IndexBuilder.TYPE.PATH;

      } else { // Some kind of arithmetic pred

          // A point or range comparison also yields a content-index candidate for this step;
          // whether or not it does, the running path type becomes CAS.
          if(IndexMatchingUtil.checkPointOrRangePredicate(predicate)) {
            pathIndexType = IndexBuilder.TYPE.CONTENT;

            AutoIndexPath autoPath = new AutoIndexPath(pathIndexType, collection, accessOp.getAxis(), name, vocID);
            autoPath.setPathStat(new AIStats(1, sequence));
            context.addCandidateIndex(autoPath);
          }
          pathIndexType = IndexBuilder.TYPE.CAS;
      }
    }

    // Add an element index
    if(!isAttribute && vocID != -1) {
      // Element candidate only for non-attribute steps with a resolved name: a step on book with
      // vocID 7 adds ELEMENT(book, 7), while @id or an unnamed text() step adds none.
      AutoIndexPath autoElementPath = new AutoIndexPath(IndexBuilder.TYPE.ELEMENT, collection, accessOp.getAxis(), name, vocID);
      autoElementPath.setPathStat(new AIStats(1, sequence));
      context.addCandidateIndex(autoElementPath);
    }

    // Add path index to the running path
    if(pathIndexType != IndexBuilder.TYPE.CONTENT && vocID != -1) {
      AutoIndexPath autoPath = new AutoIndexPath(pathIndexType, collection, accessOp.getAxis(), name, vocID);
      autoPath.setPathStat(new AIStats(1, sequence));

      // contextId is the ID of the correlated input operator, or -1 when the access is
      // uncorrelated.
      int contextId = -1;

      if(accessOp.getCorrelatedInput() != null)
        contextId = accessOp.getCorrelatedInput().getId();

      // Stored under the hit's Dewey ID; consumer patterns later retrieve it by consumer ID.
      context.getRunningPath().add(deweyID, contextId, -1, autoPath);
    }

    // An unnamed text() step under a correlated input records no path of its own (vocID is -1);
    // instead the input's running path is retyped.
    if(vocID == -1 && accessOp.getNodeTest() != null && accessOp.getNodeTest() instanceof XTCxqueryTextTest
        && accessOp.getCorrelatedInput() != null) {
      // Turn the running path of the consumer from a path index into a CAS index

      int consumerID = accessOp.getCorrelatedInput().getId();
      AutoIndexRunningPath rPath = context.getRunningPath().getByConsumerID(consumerID);

      // Fallback to the ID one lower when nothing is stored under the exact ID, e.g. consumer 5
      // missing means 4 is tried; IDs of 0 or below get no fallback.
      if(rPath == null && consumerID > 0)
        rPath = context.getRunningPath().getByConsumerID(--consumerID);

      // Only PATH entries are converted; element or CAS running paths keep their type.
      if(rPath != null && rPath.getPath().getType() == IndexBuilder.TYPE.PATH)
        rPath.getPath().setType(IndexBuilder.TYPE.CAS);
    }

  }
}
