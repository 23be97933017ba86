/*
 * Builds the translator that turns an optimized plan into a PAL operator tree. It creates one
 * TranslationWalker, registers a fixed list of translation patterns on it, and wraps the walker in
 * a TranslatorImpl. During a walk, every registered pattern is told about every plan node,
 * children before parents, and the patterns hand finished operators upward through the stack in
 * the shared TranslationContext. The order of the register calls is the order in which the
 * patterns are notified for each node.
 */
package xtc.server.xmlSvc2.optimizer.translator;

import xtc.server.xmlSvc2.optimizer.translator.pattern.access.AttributeSequenceAccessPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.access.DocCollAccessPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.access.DocumentRootAccessPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.access.IndexAccessToCasIndexScanPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.access.IndexAccessToPathIndexScanPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.access.NodeAccessDocScanPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.access.NodeAccessEidxScanPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.access.SequenceAccessCasIndexScanPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.access.SequenceAccessContentIdxScanPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.access.SequenceAccessDocScanPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.access.SequenceAccessEidxScanPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.access.SequenceAccessPathIndexScanPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.binary.NavTreePattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.binary.StackTreePattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.binary.ValueHashJoinPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.binary.ValueMergeJoinPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.n_ary.DependentSelectPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.n_ary.FusedTwigToTwigOptimalPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.n_ary.MergePattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.n_ary.SetPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.n_ary.SimpleTwigToTwigOptimalPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.unary.DistinctDocOrderPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.unary.GroupByPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.unary.ProjectPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.unary.ReferencePattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.unary.SelectPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.unary.SortPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.unary.SplitPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.unary.SplitRefPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.unary.UnnestPattern;

/**
 * Has only the static factory method and no state, so each translator it returns is independent of
 * the others.
 */
public class TranslatorFactory {

  /**
   * Creates a translator to translate an optimized qep into a pal-based tree.
   * The used walker passes a stack of current operators to the registered
   * patterns to pass the resulting operators bottom-up the tree.
   * 
   * @return a translator with all translation patterns registered
   */
  public static Translator getTranslator() {
    // A fresh walker starts with an empty observer list and level zero. Translators from separate
    // calls therefore never share pattern instances or walker state.
    TranslationWalker walker = new TranslationWalker();

    // Access patterns come first. For each node, notifyNode calls the observers in list order, so
    // these patterns run before the join and unary patterns registered below.
    walker.register(new DocumentRootAccessPattern());
    walker.register(new DocCollAccessPattern());
    walker.register(new NodeAccessDocScanPattern());
    walker.register(new NodeAccessEidxScanPattern());

    // Sequence and index access patterns. Each new pattern must be added to this list, because the
    // walker notifies only registered observers.
    walker.register(new AttributeSequenceAccessPattern());
    walker.register(new SequenceAccessDocScanPattern());
    walker.register(new SequenceAccessEidxScanPattern());
    walker.register(new SequenceAccessPathIndexScanPattern());
    walker.register(new SequenceAccessContentIdxScanPattern());
    walker.register(new SequenceAccessCasIndexScanPattern());
    walker.register(new IndexAccessToPathIndexScanPattern());
    walker.register(new IndexAccessToCasIndexScanPattern());

    // Binary join and twig patterns. Their operators are built when the walker reaches an inner
    // node, after all children have been walked and notified.
    walker.register(new StackTreePattern());
    walker.register(new NavTreePattern());
    walker.register(new ValueHashJoinPattern());
    walker.register(new ValueMergeJoinPattern());
    walker.register(new FusedTwigToTwigOptimalPattern());
    walker.register(new SimpleTwigToTwigOptimalPattern());

    // Unary and n-ary patterns. This group includes the split and split-reference patterns that go
    // with the split subtree injection the walker runs after the traversal.
    walker.register(new UnnestPattern());
    walker.register(new GroupByPattern());
    walker.register(new SplitPattern());
    walker.register(new SplitRefPattern());
    walker.register(new SelectPattern());
    walker.register(new SortPattern());
    walker.register(new ProjectPattern());
    walker.register(new DistinctDocOrderPattern());
    walker.register(new DependentSelectPattern());
    walker.register(new ReferencePattern());
    walker.register(new MergePattern());
    walker.register(new SetPattern());

    // The walker is handed over with all its patterns in place. Registering or unregistering
    // patterns after this point changes the behaviour of the returned translator.
    return new TranslatorImpl(walker);
  }
}
