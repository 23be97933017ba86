package xtc.server.xmlSvc2.optimizer.transformer;

import java.util.ArrayList;
import java.util.Stack;

import xtc.server.xmlSvc2.optimizer.configuration.OptimizerConfig;
import xtc.server.xmlSvc2.optimizer.configuration.RewriteRuleConfig;
import xtc.server.xmlSvc2.optimizer.configuration.UnsupportedTransformationTypeException;
import xtc.server.xmlSvc2.optimizer.configuration.UnsupportedTransformerTypeException;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.transformer.transformations.IndexRangeScan;
import xtc.server.xmlSvc2.optimizer.transformer.transformations.JoinAssociativityBottomUp;
import xtc.server.xmlSvc2.optimizer.transformer.transformations.JoinAssociativityTopDown;
import xtc.server.xmlSvc2.optimizer.transformer.transformations.JoinCascadeToIndexAccess;
import xtc.server.xmlSvc2.optimizer.transformer.transformations.JoinCommutativity;
import xtc.server.xmlSvc2.optimizer.transformer.transformations.JoinFusion;
import xtc.server.xmlSvc2.optimizer.transformer.transformations.RedundantOpOverIndexAccessRemovalPattern;
import xtc.server.xmlSvc2.optimizer.transformer.transformations.SimpleSelectCommutativityBottomUp;
import xtc.server.xmlSvc2.optimizer.transformer.transformations.TransformationType;
import xtc.server.xmlSvc2.optimizer.transformer.transformations.ValueBasedJoinCommutativityBottomUp;

/**
 * This is a factory to create a transformer.
 */
public final class TransformerFactory {

    /**
     * creates a transformer.
     *
     * @param config the optimizer configuration to be used for this transformer
     *
     * @param stack the plan stack handed to a bottom up transformer
     *
     * @return the created transformer, or null if the transformer type is not supported.
     */
    public static Transformer newInstance(final OptimizerConfig config,
            final Stack<ArrayList<Plan>> stack) {

        // Without a configuration no transformer type is named.
        if (config == null) {
            return null;
        }

        // This is read before the type is checked. If the rule list is null, the registration loop
        // throws NullPointerException for every supported type.
        ArrayList<RewriteRuleConfig> ruleConfig = config.getRewriteRules();

        TransformerType type = null;
        try {
            // An unsupported type is only printed. type stays null, no branch below matches, and
            // null is returned.
            type = config.getTransformerType();
        } catch (UnsupportedTransformerTypeException e) {
            e.printStackTrace();
        }

        Transformer transformer = null;

        if (type == TransformerType.BOTTOM_UP) {
            // Only the bottom-up transformer receives the plan stack; the top-down transformers
            // get none.
            transformer = new BottomUpTransformer(stack);
            TransformerFactory.registerTransformations(ruleConfig, transformer,
                    true);
            return transformer;
        } else if (type == TransformerType.RANDOM_TOP_DOWN) {
            transformer = new RandomTopDownTransformer();
            TransformerFactory
                    .registerTransformations(ruleConfig, transformer, false);
        } else if (type == TransformerType.LINEAR_TOP_DOWN) {
            transformer = new LinearTopDownTransformer();
            TransformerFactory
            .registerTransformations(ruleConfig, transformer, false);
        }
        return transformer;

    }

    /**
     * helper function to register transformation objects which are specified in
     * a query optimizer configuration to a transformer
     *
     * @param ruleConfig the rewrite rules of the query optimizer configuration
     *
     * @param transformer a transformer
     *
     * @param bottomUp a boolean flag to indicate whether transformations to be
     *            bottom up or not
     */
    private static void registerTransformations(
            final ArrayList<RewriteRuleConfig> ruleConfig,
            final Transformer transformer, final boolean bottomUp) {

        // Each rule config creates fresh transformation objects. A type listed twice, or both
        // SJOIN_COMMUTATIVITY and SJOIN_CASCADE_TO_INDEX_ACCESS, calls register for the index
        // access transformations more than once.
        for (RewriteRuleConfig rrc : ruleConfig) {
            // The try covers one rule at a time. A rule whose type is unsupported is printed and
            // skipped, and the remaining rules still register.
            try {
                switch (rrc.getType()) {
                case SJOIN_ASSOCIATIVITY:
                    // bottomUp only chooses between the two associativity variants. Every other
                    // case registers the same classes for all transformer types.
                    if (bottomUp) {
                        transformer.register(new JoinAssociativityBottomUp());
                    } else {
                        transformer.register(new JoinAssociativityTopDown());
                    }
                    break;
                case SJOIN_COMMUTATIVITY:
                    transformer.register(new JoinCommutativity());
                    // falls through: commutativity also registers the index access transformations
                case SJOIN_CASCADE_TO_INDEX_ACCESS:
                    transformer.register(new JoinCascadeToIndexAccess());
                    transformer
                    .register(new RedundantOpOverIndexAccessRemovalPattern());
                    transformer.register(new IndexRangeScan());
                    break;
                // The bottom-up classes are registered here even when the flag is false.
                case VJOIN_COMMUNITATIVITY:
                    transformer
                    .register(new SimpleSelectCommutativityBottomUp());
                    transformer
                    .register(new ValueBasedJoinCommutativityBottomUp());
                    break;
                case SJOIN_FUSION:
                    transformer.register(new JoinFusion());
                    break;
                // Types without a case register nothing.
                default:
                    break;
                }

            } catch (UnsupportedTransformationTypeException e) {
                e.printStackTrace();
            }
        }
    }

}
