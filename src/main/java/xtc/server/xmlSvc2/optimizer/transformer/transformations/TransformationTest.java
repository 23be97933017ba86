/*
 * Unit tests for the structural-join transformations. Before every test, setUp builds small trees
 * of joins over Access leaves and links each child and parent in both directions. Each test passes
 * one plan to JoinAssociativityBottomUp or JoinCommutativity and checks the shape of the returned
 * plan through QGM IDs and parent links. Inputs the rules can't rewrite are expected to give null.
 * The query context argument is null in every call, and tearDown clears the fixtures afterwards.
 */
package xtc.server.xmlSvc2.optimizer.transformer.transformations;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import xtc.server.xmlSvc2.optimizer.implMgr.Implementation;
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Select;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

public class TransformationTest {

    /**
     * Two-leaf fixture used by the commutativity test: join 1 over Access 0 (position 0) and
     * Access 1 (position 1).
     */
    StructuralJoin sj2Access;

    /**
     * The test for this fixture expects the associativity rule to return null for it.
     */
    StructuralJoin oneChild;

    StructuralJoin noChild;

    /**
     * Left-deep fixture: join 0 over (join 1 over Access 2, Access 3) and Access 4.
     */
    StructuralJoin leftSj;

    /**
     * Right-deep fixture: join 0 over Access 1 and (join 2 over Access 3, Access 4).
     */
    StructuralJoin rightSj;

    /**
     * p1, p2 and p3 each hold one plan of a different kind: a join with ID 100, an Access with ID
     * 101 and a Select with ID 102.
     */
    private ArrayList<Plan> p1;

    private ArrayList<Plan> p2;

    private ArrayList<Plan> p3;

    /**
     * Nested plan lists built in setUp: col1 stays empty, col2 holds two one-plan lists, col3 two
     * two-plan lists, col4 one two-plan list and col5 one one-plan list.
     */
    private ArrayList<ArrayList<Plan>> col1;

    private ArrayList<ArrayList<Plan>> col2;

    private ArrayList<ArrayList<Plan>> col3;

    private ArrayList<ArrayList<Plan>> col4;

    private ArrayList<ArrayList<Plan>> col5;

    @Before
    public void setUp() throws Exception {
        // These locals are reused for each tree, so each block overwrites them before storing its
        // root in a field.
        StructuralJoin sj = null;
        Access child = null;
        Access child2 = null;

        /*
         * Create a correct plan /+\ A A
         */
        sj = new StructuralJoin(1);
        child = new Access(0);
        child2 = new Access(1);
        // Both directions are set: addChild records the leaf under the join and setParent points
        // the leaf back. The tests later check getParent on the rewritten plans.
        sj.addChild(child);
        sj.addChild(child2);
        child.setParent(sj);
        child2.setParent(sj);
        sj2Access = sj;

        /*
         * Create a correct join
         */
        sj = new StructuralJoin(0);
        // The inner join 1 becomes the first child of join 0, which gives the left-deep shape that
        // the associativity rule rotates.
        StructuralJoin sj1 = new StructuralJoin(1);
        sj.addChild(sj1);
        sj1.setParent(sj);
        Access child1_1 = new Access(2);
        Access child1_2 = new Access(3);
        sj1.addChild(child1_1);
        sj1.addChild(child1_2);
        child1_1.setParent(sj1);
        child1_2.setParent(sj1);
        // child2 is reassigned here, so the Access 1 built for the first tree remains reachable
        // only through sj2Access.
        child2 = new Access(4);
        sj.addChild(child2);
        child2.setParent(sj);
        leftSj = sj;

        /*
         * Create a correct join
         */
        sj = new StructuralJoin(0);
        child = new Access(1);
        sj.addChild(child);
        child.setParent(sj);

        // This nested join is added as the second child of join 0, which mirrors leftSj.
        StructuralJoin sj2 = new StructuralJoin(2);
        sj.addChild(sj2);
        sj2.setParent(sj);
        child1_1 = new Access(3);
        child1_2 = new Access(4);
        sj2.addChild(child1_1);
        sj2.addChild(child1_2);
        child1_1.setParent(sj2);
        child1_2.setParent(sj2);
        rightSj = sj;

        // create empty column
        col1 = new ArrayList<ArrayList<Plan>>();
        
        col2 = new ArrayList<ArrayList<Plan>>();
        ArrayList<Plan> col2List1 = new ArrayList<Plan>();
        ArrayList<Plan> col2List2 = new ArrayList<Plan>();
        col2List1.add(new Access(0));
        col2List2.add(new Access(1));
        col2.add(col2List1);
        col2.add(col2List2);
        
        col3 = new ArrayList<ArrayList<Plan>>();
        ArrayList<Plan> col3List1 = new ArrayList<Plan>();
        ArrayList<Plan> col3List2 = new ArrayList<Plan>();
        col3List1.add(new Access(2));
        col3List1.add(new Access(3));
        col3List2.add(new Access(4));
        col3List2.add(new Access(5));
        col3.add(col3List1);
        col3.add(col3List2);
        
        p1 = new ArrayList<Plan>();
        p1.add(new StructuralJoin(100));

        p2 = new ArrayList<Plan>();
        p2.add(new Access(101));

        p3 = new ArrayList<Plan>();
        p3.add(new Select(102));
        
        col4 = new ArrayList<ArrayList<Plan>>();
        ArrayList<Plan> col4List1 = new ArrayList<Plan>();
        col4List1.add(new Access(6));
        col4List1.add(new Access(7));
        col4.add(col4List1);
        
        col5 = new ArrayList<ArrayList<Plan>>();
        ArrayList<Plan> col5List1 = new ArrayList<Plan>();
        col5List1.add(new Access(8));
        col5.add(col5List1);
    }

    @After
    public void tearDown() throws Exception {
        rightSj = null;
        leftSj = null;
        noChild = null;
        oneChild = null;
        sj2Access = null;
        col4 = null;
        col3 = null;
        col2 = null;
        col1 = null;
        p2 = null;
        p1 = null;
    }

    @Test
    public void testNullApplyAssociativityRule() {
        // A null plan must make the rule return null rather than throw.
        Plan s = new JoinAssociativityBottomUp().apply(null, null);
        assertNull(s);

    }

    @Test
    public void testNonJoinApplyAssociativityRule() {
        // A bare Plan whose getters all return null, zero or false and whose setters do nothing.
        // It is not a StructuralJoin, and the rule must decline it with null.
        Plan s = new JoinAssociativityBottomUp().apply(new Plan() {
            public boolean equals(Plan p) {
                return false;
            }

            public List<Plan> getChildren() {
                return null;
            }

            public int getId() {
                return 0;
            }

            public Implementation getImplementation() {
                return null;
            }

            public Plan getParent() {
                return null;
            }

            public boolean isGoal() {
                return false;
            }

            public void setParent(Plan parent) {
            }

            public int getQgmID() {
                return 0;
            }

            public void setImplementation(Implementation currentImplementation) {
            }

            public void addChild(Plan child) {
            }

            public Plan clone() {
                return null;
            }

            public void addChildren(List<Plan> combination) {
            }

            public QgmExpression getPredicate() {
                return null;
            }

            public QgmProjectionSpecification getProjectionSpecification() {
                return null;
            }

            public QgmSortingSpecification getSortingSpecification() {
                return null;
            }

            public boolean isTranslated() {
                return false;
            }

            public void setTranslated(boolean translated) {
            }

            public void setIsGoal(boolean goal) {
            }

            public void accept(PlanVisitor visitor) {
            }

            public String toDotString() {
                return null;
            }

            public void replaceChild(Plan formerChild, Plan newChild) {
            }

            public double getCpuCost() {
                return 0;
            }

            public double getIOCost() {
                return 0;
            }

            public void setCpuCost(double value) {
            }

            public void setIOCost(double value) {
            }

            public boolean hasNoChildren() {
                return false;
            }

            public void setHasNoChildren(boolean b) {
            }

            public long getOutputCardinality() {
                return 0;
            }

            public void setOutputCardinality(long outputCardinality) {
            }

            public void setSplitQgmID(int qgmID) {
            }

            public void setSplitRefQgmID(int qgmID) {
            }

            public int getSplitQgmID() {
                return 0;
            }

            public int getSplitRefQgmID() {
                return 0;
            }

        }, null);
        assertNull(s);
    }

    @Test
    public void testNoChildApplyAssociativityRule() {
        Plan s = new JoinAssociativityBottomUp().apply(noChild, null);
        assertNull(s);
    }

    @Test
    public void testOneChildApplyAssociativityRule() {
        Plan s = new JoinAssociativityBottomUp().apply(oneChild, null);
        assertNull(s);
    }

    @Test
    public void testApplyCommutativityRule() {
        // The rule must return a new plan with the leaves swapped: Access 0 moves from position 0
        // to 1 and Access 1 moves from 1 to 0. The comparisons below succeed only if sj2Access
        // keeps its original order.
        Plan s = new JoinCommutativity().apply(sj2Access, null);
        assertNotNull(s);
        assertTrue(s != sj2Access);
        assertTrue(sj2Access.getChildren().get(0).getQgmID() == s.getChildren()
                .get(1).getQgmID());
        assertTrue(sj2Access.getChildren().get(1).getQgmID() == s.getChildren()
                .get(0).getQgmID());
        // The swapped leaves must point back to the new join, not to sj2Access.
        assertTrue(s.getChildren().get(0).getParent() == s);
        assertTrue(s.getChildren().get(1).getParent() == s);
    }

    @Test
    public void testRightApplyAssociativityRule() {
        // Rotating join 0 over (Access 1, join 2 over (Access 3, Access 4)) must give a new
        // parentless root over (join 0 over Access 1, Access 3) and Access 4. The root's own QGM
        // ID is not checked.
        Plan s = new JoinAssociativityBottomUp().apply(rightSj, null);
        assertNotNull(s);
        assertTrue(s != rightSj);
        assertNull(s.getParent());

        assertTrue(s.getChildren().get(1).getQgmID() == 4);
        assertTrue(s.getChildren().get(1).getParent() == s);

        assertTrue(s.getChildren().get(0).getQgmID() == 0);
        assertTrue(s.getChildren().get(0).getParent() == s);

        // The cast requires the rotated left child to be a StructuralJoin; any other type fails
        // the test with ClassCastException.
        StructuralJoin left = (StructuralJoin) s.getChildren().get(0);
        assertTrue(left.getChildren().get(0).getQgmID() == 1);
        assertTrue(left.getChildren().get(0).getParent() == left);

        assertTrue(left.getChildren().get(1).getQgmID() == 3);
        assertTrue(left.getChildren().get(1).getParent() == left);
    }

    @Test
    public void testLeftApplyAssociativityRule() {
        // The mirror case: join 0 over (join 1 over Access 2, Access 3) and Access 4 must become a
        // new parentless root over Access 2 and (join 0 over Access 3, Access 4).
        Plan s = new JoinAssociativityBottomUp().apply(leftSj, null);
        assertNotNull(s);
        assertTrue(s != leftSj);
        assertNull(s.getParent());

        assertTrue(s.getChildren().get(0).getQgmID() == 2);
        assertTrue(s.getChildren().get(0).getParent() == s);

        assertTrue(s.getChildren().get(1).getQgmID() == 0);
        assertTrue(s.getChildren().get(1).getParent() == s);

        StructuralJoin right = (StructuralJoin) s.getChildren().get(1);
        assertTrue(right.getChildren().get(0).getQgmID() == 3);
        assertTrue(right.getChildren().get(0).getParent() == right);

        assertTrue(right.getChildren().get(1).getQgmID() == 4);
        assertTrue(right.getChildren().get(1).getParent() == right);
    }
}
