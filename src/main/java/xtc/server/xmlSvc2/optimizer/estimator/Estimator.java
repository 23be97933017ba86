package xtc.server.xmlSvc2.optimizer.estimator;

import xtc.server.metaData.Collection;
import xtc.server.metaData.statistics.StatisticsManager;
import xtc.server.metaData.statistics.StatisticsManagerFactory;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryBetweenExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

/**
 * This class is responsible to estimate the size of a relation and the costs
 * for a plan.
 */
public class Estimator {
    /**
     * The XTCxqueryContext is used as helper class.
     */
    private XTCxqueryContext context;
    /**
     * The StatisticsManager provides the statistics.
     */
    private StatisticsManager statisticsManager;

    /**
     * The different predicates that needs to be distinguish to calculate the
     * selectivity.
     */
    public enum PredicateType {
        CONST_EQ_VALUE, VALUE_EQ_VALUE, VALUE_GL_CONST, RANGE, FULL,
    }

    /**
     * Creates a new Estimator.
     * @param context the XTCxqueryContext to use.
     * @param collection the collection to use.
     */
    Estimator(XTCxqueryContext context, Collection<?> collection) {
        this.context = context;
        // If the statistics manager cannot be created, the error is only printed and
        // statisticsManager stays null.
        try {
            statisticsManager = new StatisticsManagerFactory().newInstance(this.context, collection);
        } catch (DocumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the total card(inality) for an element with the given name.
     * @param name the name of the element.
     * @return the total cardinality of an element.
     */
    public double getTotalCard(String name) {
        return statisticsManager.getElementCardinality(name);
    }

    /**
     * Returns the total element count.
     * @return Returns the total element count.
     */
    public double getTotalElementCount() {
        return statisticsManager.getTotalElementCount();
    }

    /**
     * Returns the estimated output cardinality for two elements for the given axis.
     * Both arguments should specify the output cardinality of the element.
     * @param elementA the first element.
     * @param elementB the second element.
     * @param aOutputCard the output cardinality of the first element.
     * @param bOutputCard the output cardinality of the second element.
     * @param axis the axis.
     * @param isLocationStep if this is a location step (not a predicate step).
     * @return the output cardinality.
     */
    public double getOutputCard(String elementA, String elementB, double aOutputCard, double bOutputCard, int axis,
            boolean isLocationStep) throws EstimationException {
        if (isLocationStep) {
            return getLocationStepOutputCard(elementA, elementB, aOutputCard, bOutputCard, axis);
        } else {
            return getPredicateStepOutputCard(elementA, elementB, aOutputCard, bOutputCard, axis);
        }
    }

    /**
     * Calculates the output cardinality for predicate steps.
     * @param elementA the first element.
     * @param elementB the second element.
     * @param outputCard the output cardinality of the first element
     * @param outputCard2 the output cardinality of the second element
     * @param axis the axis
     * @return the output cardinality.
     */
    private double getPredicateStepOutputCard(String elementA, String elementB, double outputCard, double outputCard2,
            int axis) {
        // The given output cardinalities are not used. The result comes from statistics alone,
        // with the location-step flag set to false.
        return statisticsManager.getOutputCardinality(elementA, elementB, false, axis);
    }

    /**
     * Calculates the output cardinality for location steps.
     * @param elementA the first element.
     * @param elementB the second element.
     * @param aOutputCard the output cardinality of the first element.
     * @param bOutputCard the output cardinality of the second element.
     * @param axis the axis.
     * @return the output cardinality.
     */
    private double getLocationStepOutputCard(String elementA, String elementB, double aOutputCard, double bOutputCard,
            int axis) throws EstimationException {
        // A negative output cardinality means the value is unknown. When both are unknown, the
        // statistics value is used unchanged.
        if (aOutputCard < 0 && bOutputCard < 0) {
            return statisticsManager.getOutputCardinality(elementA, elementB, true, axis);
        } else if (aOutputCard >= 0 && bOutputCard < 0) {
            // Only A is known, so the statistics result is scaled by the share of A's elements
            // that are output. For example, 50 of 200 elements gives 0.25, and 0.25 * 120 gives
            // 30. Math.rint rounds halves to even.
            double cardA = statisticsManager.getElementCardinality(elementA);
            double ratio = aOutputCard / cardA;
            return Math.rint(ratio * statisticsManager.getOutputCardinality(elementA, elementB, true, axis));
        } else {
            // Reached when B is known. If A is unknown, its negative value means B is returned.
            return Math.max(aOutputCard, bOutputCard);
        }
    }

    /**
     * Returns the default selectivity for an expression.
     * @param expr the expression to return the selectivity for.
     * @return the selectivity.
     */
    public double getDefaultSelectivity(QgmExpression expr) {
        // A missing expression filters nothing.
        if (expr == null) {
            return 1.0;
        }

        QgmOperator e = expr.getExpression();
        if (e instanceof XTCxqueryComparisonExpr) {
            // Each known comparison code has a fixed selectivity. Codes not listed here fall
            // through to the 0.333 below.
            switch (((XTCxqueryComparisonExpr) e).getComparisonMethod()) {
            case XTCxqueryComparisonExpr.GT_VALUE_COMPARISON:
                return 0.667;
            case XTCxqueryComparisonExpr.GE_VALUE_COMPARISON:
                return 0.667;
            case XTCxqueryComparisonExpr.LT_VALUE_COMPARISON:
                return 0.333;
            case XTCxqueryComparisonExpr.LE_VALUE_COMPARISON:
                return 0.333;
            case XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON:
                return 0.100;
            case XTCxqueryComparisonExpr.NE_VALUE_COMPARISON:
                return 0.900;
            }
        } else if (e instanceof XTCxqueryBetweenExpr) {
            // A between expression is given a fixed selectivity of a quarter.
            return 0.250;
        }

        // Shared default for unknown comparison codes and all other expression kinds.
        return 0.333;
    }
}
