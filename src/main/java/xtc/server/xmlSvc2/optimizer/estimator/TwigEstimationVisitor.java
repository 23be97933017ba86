package xtc.server.xmlSvc2.optimizer.estimator;

import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.AbstractTwigOptNode;

/**
 * Visits the nodes of a twig join and estimates the costs of the join.
 */
interface TwigEstimationVisitor {

    /**
     * Visits the given twig node and its subtree.
     */
    void visit(AbstractTwigOptNode node);

    /**
     * @return the costs computed for the visited twig
     */
    CostVector getCostVector();
}
