/*
 * Rewrites an intersection of two CAS index scans on the same path into one index access, when
 * each scan filters by a single ordering comparison against a literal. apply works on clones and
 * checks the plan's shape step by step, returning null as soon as a check fails. convertToPalItem
 * turns the two literals into atomic values, which are then compared. Two bounds on the same side
 * keep only the tighter scan, while a lower and an upper bound become a between-range on the left
 * scan with its predicate removed.
 */
package xtc.server.xmlSvc2.optimizer.transformer.transformations;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.IndexAccess;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Set;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryBetweenExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.BooleanLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.DecimalLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.DoubleLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.IntegerLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.Literal;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalBoolean;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalDecimal;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalDouble;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalString;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSetOp;

/**
 * This class implements the transformation rule which converts an
 * intersection of two index scans on the same path into an IndexScan(Range).
 */

public class IndexRangeScan implements Transformation {

    /**
     * This method implements the transformation.
     *
     * @param plan           A plan to transform.
     * @param context        The query context.
     * @return               The transformed plan or null.
     */
    @Override
    public Plan apply(Plan plan, XTCxqueryContext context) {
        // Any PalException raised inside this block is caught at the end and turns into null, so
        // the rule then does not apply.
        try {
            if (!(plan instanceof Set)) {
                return null;
            }
            // The set is cloned so that the incoming plan is never modified; where the rule does
            // not apply, null is returned.
            Set set = (Set)plan.clone();

            // Only children 0 and 1 are read, so the set must have at least two; any further
            // children are not looked at.
            ArrayList<Plan> children = set.getChildren();
            Plan leftChild = children.get(0);
            Plan rightChild = children.get(1);

            // Both inputs must be IndexAccess plans implemented as CasIndexScan; if either check
            // fails, null is returned before the children are cloned.
            if (!(leftChild instanceof IndexAccess)
                || leftChild.getImplementation().getOperatorType()
                != PhysicalOperator.CasIndexScan) {
                return null;
            }

            if (!(rightChild instanceof IndexAccess)
                || rightChild.getImplementation().getOperatorType()
                != PhysicalOperator.CasIndexScan) {
                return null;
            }

            QgmSetOp.SetMode mode = set.getSetMode();

            // The children are cloned too, because the result is one of these copies with its
            // range or predicate changed, while the original children keep their own.
            IndexAccess leftIndex =
                (IndexAccess)leftChild.clone();
            IndexAccess rightIndex =
                (IndexAccess)rightChild.clone();

            // not the same path expressions
            if (!leftIndex.getPathExpr().equals(rightIndex.getPathExpr())) {
                // This check runs before the set mode is looked at, so it applies to every set
                // mode.
                return null;
            }

            // Only intersections are rewritten: a union of x >= 3 and x < 7 also holds values
            // outside the range 3 to 7.
            if (mode != QgmSetOp.SetMode.INTERSECTION) {
                return null;
            }

            // The rest of the rule needs each scan to filter by one comparison expression, taken
            // from its predicate.
            QgmOperator leftExpr = leftIndex.getPredicate().getExpression();
            QgmOperator rightExpr = rightIndex.getPredicate().getExpression();

            if (!(leftExpr instanceof XTCxqueryComparisonExpr)
                || !(rightExpr instanceof XTCxqueryComparisonExpr)) {
                return null;
            }

            XTCxqueryComparisonExpr ex1 =
                (XTCxqueryComparisonExpr)leftExpr;
            XTCxqueryComparisonExpr ex2 =
                (XTCxqueryComparisonExpr)rightExpr;

            // not the right comparison method
            if (!checkComparisonMethod(ex1) || !checkComparisonMethod(ex2)) {
                return null;
            }

            // The outer branches below pick on cmp1 and the inner ones on cmp2.
            int cmp1 = ex1.getComparisonMethod();
            int cmp2 = ex2.getComparisonMethod();

            //Get Literal Operators and convert to the item-type for the comparison.
            Literal l1 = (Literal)ex1.getQgmOperands().get(1);
            // Both comparisons must hold their literal as operand 1; a non-Literal there raises
            // ClassCastException, which the PalException handler does not catch.
            Literal l2 = (Literal)ex2.getQgmOperands().get(1);

            // The converted values are ordered with lt and gt; when neither holds, the code treats
            // them as equal.
            PalAtomic p1 = convertToPalItem(l1);
            PalAtomic p2 = convertToPalItem(l2);

            /*
             * nested checks to decide which index must be used or whether
             * both comparisons form a range
             */
            if (cmp1 == XTCxqueryComparisonExpr.GE_GENERAL_COMPARISON
                || cmp1 == XTCxqueryComparisonExpr.GE_VALUE_COMPARISON) {
                // Two lower bounds, where the larger one wins: for x >= 3 and x >= 5, p1 < p2
                // returns the right scan. Equal bounds return the left scan, since both then match
                // the same values.
                if (cmp2 == XTCxqueryComparisonExpr.GE_GENERAL_COMPARISON
                    || cmp2 == XTCxqueryComparisonExpr.GE_VALUE_COMPARISON) {
                    if (p1.lt(p2)) {
                        return rightIndex;
                    }
                    if (p1.gt(p2)) {
                        return leftIndex;
                    }
                    return leftIndex;
                }
                // For x >= 5 and x > 5 the strict right scan is kept, because x > 5 already
                // implies x >= 5.
                if (cmp2 == XTCxqueryComparisonExpr.GT_GENERAL_COMPARISON
                    || cmp2 == XTCxqueryComparisonExpr.GT_VALUE_COMPARISON) {
                    if (p1.lt(p2)) {
                        return rightIndex;
                    }
                    if (p1.gt(p2)) {
                        return leftIndex;
                    }
                    return rightIndex;
                }
                // A lower and an upper bound: for x >= 3 and x < 7 the left scan gets the range 3
                // to 7 with flags true, false. These flags match the inclusive lower comparison
                // and the exclusive upper one.
                if (cmp2 == XTCxqueryComparisonExpr.LT_GENERAL_COMPARISON
                    || cmp2 == XTCxqueryComparisonExpr.LT_VALUE_COMPARISON) {
                    //(Expression l AND Expression r)
                    XTCxqueryBetweenExpr bExpr = null;
                    // A range is built only when the left literal is strictly smaller; it becomes
                    // the first bound.
                    if (p1.lt(p2)) {
                        bExpr = new XTCxqueryBetweenExpr(p1, p2, true, false);
                    } else {
                        if (p1.gt(p2)) {
                            return null;
                        } else {
                            // Equal literals build no range, and the rule does not apply.
                            return null;
                        }
                    }
                    // The range replaces the comparison, so the predicate is cleared; the left
                    // copy is returned whichever side held the upper bound.
                    leftIndex.setBetweenExpr(bExpr);
                    leftIndex.setPredicate(null);
                    return leftIndex;
                }
                // Equal literals still form a range here: x >= 4 and x <= 4 gives the range 4 to 4
                // with both flags true, matching only 4. With p1 > p2, such as x >= 9 and x <= 2,
                // null is returned.
                if (cmp2 == XTCxqueryComparisonExpr.LE_GENERAL_COMPARISON
                    || cmp2 == XTCxqueryComparisonExpr.LE_VALUE_COMPARISON) {
                    //(Expression l AND Expression r)
                    XTCxqueryBetweenExpr bExpr = null;
                    if (p1.lt(p2)) {
                        bExpr = new XTCxqueryBetweenExpr(p1, p2, true, true);
                    } else {
                        if (p1.gt(p2)) {
                            return null;
                        } else {
                            bExpr = new XTCxqueryBetweenExpr(p1, p2, true, true);
                        }
                    }
                    leftIndex.setBetweenExpr(bExpr);
                    leftIndex.setPredicate(null);
                    return leftIndex;
                }
                return null;
            }
            else if (cmp1 == XTCxqueryComparisonExpr.GT_GENERAL_COMPARISON
                     || cmp1 == XTCxqueryComparisonExpr.GT_VALUE_COMPARISON) {
                // For x > 5 and x >= 5 the left strict scan is kept, as any p1 not smaller than p2
                // returns the left scan.
                if (cmp2 == XTCxqueryComparisonExpr.GE_GENERAL_COMPARISON
                    || cmp2 == XTCxqueryComparisonExpr.GE_VALUE_COMPARISON) {
                    if (p1.lt(p2)) {
                        return rightIndex;
                    }
                    return leftIndex;
                }
                // The larger exclusive lower bound wins; equal bounds keep the left scan.
                if (cmp2 == XTCxqueryComparisonExpr.GT_GENERAL_COMPARISON
                    || cmp2 == XTCxqueryComparisonExpr.GT_VALUE_COMPARISON) {
                    if (p1.lt(p2)) {
                        return rightIndex;
                    }
                    return leftIndex;
                }
                // Both bounds are exclusive, so the range gets flags false, false; for x > 2 and x
                // < 2 the literals are not strictly ordered and null is returned.
                if (cmp2 == XTCxqueryComparisonExpr.LT_GENERAL_COMPARISON
                    || cmp2 == XTCxqueryComparisonExpr.LT_VALUE_COMPARISON) {
                    if (!p1.lt(p2)) {
                        return null;
                    }
                    //(Expression l AND Expression r)
                    XTCxqueryBetweenExpr bExpr = null;
                    bExpr = new XTCxqueryBetweenExpr(p1, p2, false, false);
                    leftIndex.setBetweenExpr(bExpr);
                    leftIndex.setPredicate(null);
                    return leftIndex;
                }
                // x > 1 and x <= 6 gives the range 1 to 6 with flags false, true; equal or
                // reversed literals give null.
                if (cmp2 == XTCxqueryComparisonExpr.LE_GENERAL_COMPARISON
                    || cmp2 == XTCxqueryComparisonExpr.LE_VALUE_COMPARISON) {
                    //(Expression l AND Expression r)
                    XTCxqueryBetweenExpr bExpr = null;
                    if (p1.lt(p2)) {
                        bExpr = new XTCxqueryBetweenExpr(p1, p2, false, true);
                    } else {
                        return null;
                    }
                    leftIndex.setBetweenExpr(bExpr);
                    leftIndex.setPredicate(null);
                    return leftIndex;
                }
            }
            else if (cmp1 == XTCxqueryComparisonExpr.LE_GENERAL_COMPARISON
                     || cmp1 == XTCxqueryComparisonExpr.LE_VALUE_COMPARISON) {
                // Here the upper bound is on the left, so p2 becomes the first range value: x <= 8
                // and x >= 3 gives the range 3 to 8 with both flags true. Equal literals give null
                // in this pairing.
                if (cmp2 == XTCxqueryComparisonExpr.GE_GENERAL_COMPARISON
                    || cmp2 == XTCxqueryComparisonExpr.GE_VALUE_COMPARISON) {
                    //(Expression l AND Expression r)
                    XTCxqueryBetweenExpr bExpr = null;
                    if (p2.lt(p1)) {
                        bExpr = new XTCxqueryBetweenExpr(p2, p1, true, true);
                    } else {
                        return null;
                    }
                    leftIndex.setBetweenExpr(bExpr);
                    leftIndex.setPredicate(null);
                    return leftIndex;
                }
                // x <= 8 and x > 3 gives the range 3 to 8, exclusive at the lower end and
                // inclusive at the upper end.
                if (cmp2 == XTCxqueryComparisonExpr.GT_GENERAL_COMPARISON
                    || cmp2 == XTCxqueryComparisonExpr.GT_VALUE_COMPARISON) {
                    //(Expression l AND Expression r)
                    XTCxqueryBetweenExpr bExpr = null;
                    if (p2.lt(p1)) {
                        bExpr = new XTCxqueryBetweenExpr(p2, p1, false, true);
                    } else {
                        return null;
                    }
                    leftIndex.setBetweenExpr(bExpr);
                    leftIndex.setPredicate(null);
                    return leftIndex;
                }
                // Two upper bounds, where the smaller one wins: x <= 4 and x <= 9 keeps the left
                // scan. Equal bounds keep the right scan.
                if (cmp2 == XTCxqueryComparisonExpr.LE_GENERAL_COMPARISON
                    || cmp2 == XTCxqueryComparisonExpr.LE_VALUE_COMPARISON) {
                    if (p1.lt(p2)) {
                        return leftIndex;
                    }
                    return rightIndex;
                }
                // For x <= 5 and x < 5 the strict right scan is returned, since p1 is not less
                // than p2.
                if (cmp2 == XTCxqueryComparisonExpr.LT_GENERAL_COMPARISON
                    || cmp2 == XTCxqueryComparisonExpr.LT_VALUE_COMPARISON) {
                    if (p1.lt(p2)) {
                        return leftIndex;
                    }
                    return rightIndex;
                }
            }
            else if (cmp1 == XTCxqueryComparisonExpr.LT_GENERAL_COMPARISON
                     || cmp1 == XTCxqueryComparisonExpr.LT_VALUE_COMPARISON) {
                // x < 9 and x >= 2 gives the range 2 to 9 with flags true, false, taking the lower
                // bound from the right literal.
                if (cmp2 == XTCxqueryComparisonExpr.GE_GENERAL_COMPARISON
                    || cmp2 == XTCxqueryComparisonExpr.GE_VALUE_COMPARISON) {
                    //(Expression l AND Expression r)
                    XTCxqueryBetweenExpr bExpr = null;
                    if (p1.lt(p2)) {
                        return null;
                    } else {
                        if (p1.gt(p2)) {
                            bExpr = new XTCxqueryBetweenExpr(p2, p1, true, false);
                        } else {
                            return null;
                        }
                    }
                    leftIndex.setBetweenExpr(bExpr);
                    leftIndex.setPredicate(null);
                    return leftIndex;
                }
                // x < 9 and x > 2 gives the range 2 to 9, exclusive at both ends.
                if (cmp2 == XTCxqueryComparisonExpr.GT_GENERAL_COMPARISON
                    || cmp2 == XTCxqueryComparisonExpr.GT_VALUE_COMPARISON) {
                    //(Expression l AND Expression r)
                    XTCxqueryBetweenExpr bExpr = null;
                    if (p1.lt(p2)) {
                        return null;
                    } else {
                        if (p1.gt(p2)) {
                            bExpr = new XTCxqueryBetweenExpr(p2, p1, false, false);
                        } else {
                            // Equal literals in this pairing give null.
                            return null;
                        }
                    }
                    leftIndex.setBetweenExpr(bExpr);
                    leftIndex.setPredicate(null);
                    return leftIndex;
                }
                // The smaller upper bound wins; on a tie x < 5 is stricter than x <= 5, so the
                // left scan is kept.
                if (cmp2 == XTCxqueryComparisonExpr.LE_GENERAL_COMPARISON
                    || cmp2 == XTCxqueryComparisonExpr.LE_VALUE_COMPARISON) {
                    if (p1.lt(p2)) {
                        return leftIndex;
                    }
                    if (p1.gt(p2)) {
                        return rightIndex;
                    }
                    return leftIndex;
                }
                // Both bounds are exclusive; the smaller one wins, and a tie keeps the left scan.
                if (cmp2 == XTCxqueryComparisonExpr.LT_GENERAL_COMPARISON
                    || cmp2 == XTCxqueryComparisonExpr.LT_VALUE_COMPARISON) {
                    if (p1.lt(p2)) {
                        return leftIndex;
                    }
                    if (p1.gt(p2)) {
                        return rightIndex;
                    }
                    return leftIndex;
                }
            }
            return null;
        } catch(PalException e) {
            return null;
        }
    }

    /**
     * This method converts a Literal operator into the corresponding PalItem.
     */
    private PalAtomic convertToPalItem(Literal lit) {
        // The literal's toString text is parsed by the literal's class: an IntegerLiteral "42"
        // gives PalInteger 42, and a DecimalLiteral is read as a double. Integer.parseInt throws
        // NumberFormatException for text outside the int range, and apply does not catch it.
        PalAtomic item;
        String val = lit.toString();
        //find out the type
        if (lit instanceof IntegerLiteral) {
            item = new PalInteger(Integer.parseInt(val));
        } else if (lit instanceof DoubleLiteral) {
            item = new PalDouble(Double.parseDouble(val));
        } else if (lit instanceof BooleanLiteral) {
            // Boolean.parseBoolean yields true only for "true", ignoring case; any other text
            // becomes false.
            item = new PalBoolean(Boolean.parseBoolean(val));
        } else if (lit instanceof DecimalLiteral) {
            item = new PalDecimal(Double.parseDouble(val));
        } else {//default is a String
            // Any other literal kind is compared as the string of its text.
            item = new PalString(val);
        }
        return item;
    }

    /**
     * This method checks whether the right comparison method is used.
     */
    private boolean checkComparisonMethod(XTCxqueryComparisonExpr expr) {
        // Only the eight ordering codes pass, so equality, inequality and every other comparison
        // make apply return null.
        int cmpMethod = expr.getComparisonMethod();
        if (cmpMethod == XTCxqueryComparisonExpr.GE_GENERAL_COMPARISON
            || cmpMethod == XTCxqueryComparisonExpr.GE_VALUE_COMPARISON
            || cmpMethod == XTCxqueryComparisonExpr.GT_GENERAL_COMPARISON
            || cmpMethod == XTCxqueryComparisonExpr.GT_VALUE_COMPARISON
            || cmpMethod == XTCxqueryComparisonExpr.LE_GENERAL_COMPARISON
            || cmpMethod == XTCxqueryComparisonExpr.LE_VALUE_COMPARISON
            || cmpMethod == XTCxqueryComparisonExpr.LT_GENERAL_COMPARISON
            || cmpMethod == XTCxqueryComparisonExpr.LT_VALUE_COMPARISON) {
            return true;
        }
        return false;
    }
}
