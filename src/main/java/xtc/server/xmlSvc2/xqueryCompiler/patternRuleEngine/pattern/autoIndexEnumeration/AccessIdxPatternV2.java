/*
 * Applies the same static and dynamic matching as AccessIdxPattern to QGM access operators, but
 * transform leaves path building to AIqgmWalkerContext. A document access becomes an addDocPath
 * call carrying the collection and the containing tuple variable's ID. Every other access with a
 * collection becomes one addAccess call carrying the context and consumer IDs, name and vocabulary
 * ID, axis, and the sequence, attribute and CAS flags.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.autoIndexEnumeration;

import xtc.server.metaData.Collection;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryAnyKindTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryTextTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.AIqgmWalkerContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

/**
 * This pattern represents the index node (e.g., Element or PROCESSING-INSTRUCTION() Index, actually with name "/") if the
 * matched pattern is an index node. It works as start of the AISet enumeration.
 * It is a pattern that works as root of the Pattern Tree
 */
public class AccessIdxPatternV2 extends AbstractPattern implements Pattern {

  private static final boolean DEBUG = false;
  /**
   * Walker context: it supplies the transaction for vocabulary lookups and receives each document
   * path and access recorded by transform.
   */
  private AIqgmWalkerContext context;

  public AccessIdxPatternV2(AIqgmWalkerContext context) {
    this.context = context;

    // Document accesses always pass, dummy accesses never, otherwise only name, any-kind or text
    // node tests.
    ProgrammedMatcher isNodeAccess=new ProgrammedMatcher() {

      @Override
      public boolean match(PatternNodeHit hit) {

        QgmAccessOp accessOp=(QgmAccessOp)hit.getHitMatchable();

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

    // Document accesses skip the vocabulary check.
    if(accessOp.isDocumentAccess())
      return true;

    XTCxqueryContext xqueryContext=context.getXqueryContext();
    Collection<?> document = accessOp.getCollection();

    // A non-document access without a collection is an error here, whereas transform just returns.
    if(document==null)
      throw new XQueryException("AccessElIdx [matchDynamically] no reference to document found");

    String name=accessOp.getNameFromNameTest();

    if(name!=null)
      try {
        // A named step passes only if its vocabulary ID is above zero; unnamed steps fall through
        // to the final true.
        if(document.getDictionary().getVocabularyID(xqueryContext.getTransaction(), name)>0)
          return true;
        else
          return false;
      } catch (DocumentException e) {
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
    Collection<?> locator = accessOp.getCollection();

    // Without a collection no access is recorded.
    if(locator == null)
      return;

    if(accessOp.isDocumentAccess()) {

      // consumer is the ID of the tuple variable containing the access, or -1 when there is none.
      int consumer = -1;
      if(accessOp.getContainingTupleVariable() != null)
        consumer = accessOp.getContainingTupleVariable().getId();

      context.addDocPath(locator, consumer);
      return;
    }

    String name=accessOp.getNameFromNameTest();

    int vocID=-1;

    // Unnamed steps keep vocID -1 and are passed on with the wildcard name "*".
    if(name!=null)
      try {
        vocID = locator.getDictionary().getVocabularyID(xqueryContext.getTransaction(), name);
      } catch (DocumentException e) {
        throw new XQueryException(e);
      }
    else
      name="*";

    boolean isAttribute = accessOp.isAttrSequence() || accessOp.getAxis() == XTCxqueryAxisStep.ATTRIBUTE_STEP;
    boolean sequence = accessOp.getAccessType() == QgmAccessOp.AccessType.SEQUENCE;

    // contextId identifies the correlated input operator; like consumer it is -1 when absent.
    int contextId = -1;

    if(accessOp.getCorrelatedInput()!=null)
      contextId = accessOp.getCorrelatedInput().getId();

    int consumer = -1;
    if(accessOp.getContainingTupleVariable() != null)
      consumer = accessOp.getContainingTupleVariable().getId();

    // The CAS flag marks an unnamed text() step; unlike AccessIdxPattern this does not require a
    // correlated input, and the flag is simply passed on.
    boolean cas = false;
    if(vocID == -1 && accessOp.getNodeTest() != null && accessOp.getNodeTest() instanceof XTCxqueryTextTest) {
      cas = true;
    }

    // Every non-document access with a collection reaches this call, including attribute and
    // unnamed steps; no candidate filtering happens in this method.
    context.addAccess(locator, contextId, consumer,
        name, vocID,
        accessOp.getAxis(), sequence,
        isAttribute, cas);
  }
}
