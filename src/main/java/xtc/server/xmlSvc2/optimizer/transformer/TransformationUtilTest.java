/*
 * Checks TransformationUtil.combine, which takes a stack of candidate plan lists and returns an
 * ArrayList of plan combinations, or null. The tests expect null for a null stack, for an empty
 * stack, or whenever any list on the stack is empty. Otherwise they expect one combination for
 * each way of picking one plan from each list, so a list of two plans and a list of one give two
 * combinations. Within each combination the plan from the list pushed last comes first. Every call
 * passes 0 as the second argument.
 */
package xtc.server.xmlSvc2.optimizer.transformer;

import java.util.ArrayList;
import java.util.Stack;

import junit.framework.JUnit4TestAdapter;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.PlanCreationException;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;

public class TransformationUtilTest {
    /**
     * Fixture tree: a structural join with QGM id 1 over the accesses 0 and 1.
     */
    StructuralJoin sj2Access;

    StructuralJoin oneChild;

    StructuralJoin noChild;

    StructuralJoin leftSj;

    StructuralJoin rightSj;

    /**
     * Rebuilds every fixture tree before each test. Each edge is linked from both ends, with
     * addChild on the parent and setParent on the child, so parent and child refer to each other.
     */
    @Before
    public void setUp() throws Exception {
        // set the id of the first structural join to 1,
        // it has two children of type Access
        sj2Access = new StructuralJoin(1);

        Access child1 = new Access(0);
        Access child2 = new Access(1);
        sj2Access.addChild(child1);
        sj2Access.addChild(child2);
        child1.setParent(sj2Access);
        child2.setParent(sj2Access);

        // set the id to 0.
        // its left child is the structural join with id 1 over two accesses
        leftSj = new StructuralJoin(0);
        // The inner join 1 is added first, so it becomes the first child of leftSj. Its accesses 2
        // and 3 sit one level down, and access 4 is the second child.
        StructuralJoin left = new StructuralJoin(1);
        leftSj.addChild(left);
        left.setParent(leftSj);

        Access child3 = new Access(2);
        Access child4 = new Access(3);
        left.addChild(child3);
        left.addChild(child4);
        child3.setParent(left);
        child4.setParent(left);

        Access child5 = new Access(4);
        leftSj.addChild(child5);
        child5.setParent(leftSj);

        // set the id to 0.
        // its right child is the structural join with id 2 over two accesses
        rightSj = new StructuralJoin(0);
        // Here the order is reversed: access 1 is added first and join 2 second, which makes the
        // nested join the right child.
        Access child6 = new Access(1);
        rightSj.addChild(child6);
        child6.setParent(rightSj);

        StructuralJoin right = new StructuralJoin(2);
        rightSj.addChild(right);
        right.setParent(rightSj);

        Access child7 = new Access(3);
        Access child8 = new Access(4);
        right.addChild(child7);
        right.addChild(child8);
        child7.setParent(right);
        child8.setParent(right);

    }

    @After
    public void tearDown() throws Exception {
        // Only sj2Access is cleared; setUp replaces the other trees before the next test runs.
        sj2Access = null;
    }

    @Test
    public void testNullOrEmptyStackCombine() {
        // Both a null stack and an empty stack give null rather than an empty list.
        Assert.assertNull(TransformationUtil.combine(null, 0));
        Assert.assertNull(TransformationUtil.combine(new Stack<ArrayList<Plan>>(), 0));
    }

    @Test
    public void testSingleEmptyArrayListCombine() {
        Stack<ArrayList<Plan>> stack = new Stack<ArrayList<Plan>>();
        stack.add(new ArrayList<Plan>());

        // A single empty list is enough to yield null.
        Assert.assertNull(TransformationUtil.combine(stack, 0));
    }

    @Test
    public void testEmptyArrayListCombine() {
        Stack<ArrayList<Plan>> stack = new Stack<ArrayList<Plan>>();
        stack.add(new ArrayList<Plan>());
        stack.add(new ArrayList<Plan>());

        ArrayList<ArrayList<Plan>> result = TransformationUtil.combine(stack, 0);

        Assert.assertNull(result);
    }

    @Test
    public void testSingleElementArrayListCombine() throws PlanCreationException {
        Stack<ArrayList<Plan>> stack = new Stack<ArrayList<Plan>>();
        ArrayList<Plan> list = new ArrayList<Plan>();
        list.add(new Access(0));
        stack.add(list);
        // The empty list pushed last leaves no plan to pair with access 0, so no combination
        // exists and null comes back.
        stack.add(new ArrayList<Plan>());

        ArrayList<ArrayList<Plan>> result = TransformationUtil.combine(stack, 0);

        Assert.assertNull(result);
    }

    @Test
    public void testOnePerListCombine() throws PlanCreationException {
        Stack<ArrayList<Plan>> stack = new Stack<ArrayList<Plan>>();
        ArrayList<Plan> list1 = new ArrayList<Plan>();
        list1.add(new Access(0));
        ArrayList<Plan> list2 = new ArrayList<Plan>();
        list2.add(new Access(1));
        stack.add(list1);
        stack.add(list2);

        // 1 x 1 choices give a single combination. list2 was pushed last, so its plan leads and
        // the ids read 1 then 0.
        ArrayList<ArrayList<Plan>> result = TransformationUtil.combine(stack, 0);

        Assert.assertNotNull(result);
        Assert.assertTrue(result.size() == 1);
        Assert.assertTrue(result.get(0).get(0).getQgmID() == 1);
        Assert.assertTrue(result.get(0).get(1).getQgmID() == 0);
    }

    @Test
    public void testTwoFirstPerListCombine() throws PlanCreationException {
        Stack<ArrayList<Plan>> stack = new Stack<ArrayList<Plan>>();
        ArrayList<Plan> list1 = new ArrayList<Plan>();
        list1.add(new Access(0));
        list1.add(new Access(1));
        ArrayList<Plan> list2 = new ArrayList<Plan>();
        list2.add(new Access(2));
        stack.add(list1);
        stack.add(list2);

        // 2 x 1 gives 2 combinations. Access 2 from the top list leads both, paired first with 0
        // and then with 1, following list1's order.
        ArrayList<ArrayList<Plan>> result = TransformationUtil.combine(stack, 0);

        Assert.assertNotNull(result);
        Assert.assertTrue(result.size() == 2);
        Assert.assertTrue(result.get(0).get(0).getQgmID() == 2);
        Assert.assertTrue(result.get(0).get(1).getQgmID() == 0);
        Assert.assertTrue(result.get(1).get(0).getQgmID() == 2);
        Assert.assertTrue(result.get(1).get(1).getQgmID() == 1);
    }

    @Test
    public void testTwoSecondPerListCombine() throws PlanCreationException {
        Stack<ArrayList<Plan>> stack = new Stack<ArrayList<Plan>>();
        ArrayList<Plan> list1 = new ArrayList<Plan>();
        list1.add(new Access(0));
        ArrayList<Plan> list2 = new ArrayList<Plan>();
        list2.add(new Access(1));
        list2.add(new Access(2));
        stack.add(list1);
        stack.add(list2);

        // 1 x 2 gives 2 combinations: access 1 and then access 2 from the top list, each followed
        // by access 0.
        ArrayList<ArrayList<Plan>> result = TransformationUtil.combine(stack, 0);

        Assert.assertNotNull(result);
        Assert.assertTrue(result.size() == 2);
        Assert.assertTrue(result.get(0).get(0).getQgmID() == 1);
        Assert.assertTrue(result.get(0).get(1).getQgmID() == 0);
        Assert.assertTrue(result.get(1).get(0).getQgmID() == 2);
        Assert.assertTrue(result.get(1).get(1).getQgmID() == 0);
    }

    @Test
    public void testTwoSecondPerListOneEmptyCombine() throws PlanCreationException {
        Stack<ArrayList<Plan>> stack = new Stack<ArrayList<Plan>>();
        ArrayList<Plan> list1 = new ArrayList<Plan>();
        list1.add(new Access(0));
        ArrayList<Plan> list2 = new ArrayList<Plan>();
        list2.add(new Access(1));
        list2.add(new Access(2));

        stack.add(list1);
        stack.add(list2);
        // The empty list on top makes the count zero, even though the two lists below would give
        // two combinations on their own.
        stack.add(new ArrayList<Plan>());

        ArrayList<ArrayList<Plan>> result = TransformationUtil.combine(stack, 0);

        Assert.assertNull(result);
    }

    public static junit.framework.Test suite() {
        // Wraps the JUnit 4 class so that runners built for JUnit 3 suites can execute it.
        return new JUnit4TestAdapter(TransformationUtilTest.class);
    }

}
