/*
 * Exercises a BottomUpTransformer built over an empty plan stack, through getSuccessors with null
 * arguments and through createGoal, which places child-plan combinations under candidate parent
 * plans. createGoal returns null when either of its first two arguments is null. When the
 * combination collection is empty, it returns just the parent candidate. For a structural join
 * parent, each inner list acts as one combination that supplies both children, giving one plan per
 * list. For a Select parent, each element of an inner list yields its own plan with that single
 * child. The third argument is null in every call.
 */
package xtc.server.xmlSvc2.optimizer.transformer;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Select;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;

public class TransformerTest {

    BottomUpTransformer transformer;

    StructuralJoin sj2Access;

    StructuralJoin oneChild;

    StructuralJoin noChild;

    StructuralJoin leftSj;

    StructuralJoin rightSj;

    private ArrayList<Plan> p1;

    private ArrayList<Plan> p2;

    private ArrayList<Plan> p3;

    private ArrayList<ArrayList<Plan>> col1;

    private ArrayList<ArrayList<Plan>> col2;

    private ArrayList<ArrayList<Plan>> col3;

    private ArrayList<ArrayList<Plan>> col4;

    private ArrayList<ArrayList<Plan>> col5;

    /**
     * Rebuilds all fixtures before each test. col1 is empty, col2 holds two one-plan lists, col3
     * holds two two-plan lists, col4 holds one list of accesses 6 and 7, and col5 holds one list
     * with access 8. p1, p2 and p3 each hold a single parent candidate: join 100, access 101 and
     * select 102.
     */
    @Before
    public void setUp() throws Exception {

        // The stack starts empty; the tests below call getSuccessors and createGoal directly on
        // the transformer.
        transformer = new BottomUpTransformer(new Stack<ArrayList<Plan>>());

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

        col1 = new ArrayList<ArrayList<Plan>>();

        col2 = new ArrayList<ArrayList<Plan>>();
        ArrayList<Plan> list1 = new ArrayList<Plan>();
        ArrayList<Plan> list2 = new ArrayList<Plan>();
        list1.add(new Access(0));
        list2.add(new Access(1));
        col2.add(list1);
        col2.add(list2);

        col3 = new ArrayList<ArrayList<Plan>>();
        ArrayList<Plan> list3 = new ArrayList<Plan>();
        ArrayList<Plan> list4 = new ArrayList<Plan>();
        list3.add(new Access(2));
        list3.add(new Access(3));
        list4.add(new Access(4));
        list4.add(new Access(5));
        col3.add(list3);
        col3.add(list4);

        p1 = new ArrayList<Plan>();
        p1.add(new StructuralJoin(100));

        p2 = new ArrayList<Plan>();
        p2.add(new Access(101));

        p3 = new ArrayList<Plan>();
        p3.add(new Select(102));

        col4 = new ArrayList<ArrayList<Plan>>();
        ArrayList<Plan> list5 = new ArrayList<Plan>();
        list5.add(new Access(6));
        list5.add(new Access(7));
        col4.add(list5);

        col5 = new ArrayList<ArrayList<Plan>>();
        ArrayList<Plan> list6 = new ArrayList<Plan>();
        list6.add(new Access(8));
        col5.add(list6);

    }

    @After
    public void tearDown() throws Exception {
        // Drops the references after each test; setUp assigns the fixtures again before the next
        // one.
        transformer = null;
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
    public void testNullGetSuccessors() {
        // Null arguments produce an empty list, not null, so a caller can iterate over the result
        // without a null check.
        List<Plan> succs = transformer.getSuccessors(null, null);

        Assert.assertNotNull(succs);
        Assert.assertTrue(succs.size() == 0);
    }

    @Test
    public final void testNullNullCombinations() {
        // With both the parent list and the combinations null, createGoal returns null.
        Assert.assertNull(transformer.createGoal(null, null, null));
    }

    @Test
    public final void testLeftNullCombinations() {
        Assert.assertNull(transformer.createGoal(p1, null, null));
    }

    @Test
    public final void testRightNullCombinations() {
        // Combinations without a parent list also give null.
        Assert.assertNull(transformer.createGoal(null, col2, null));
    }

    @Test
    public final void testEmpyCombinations() {
        // An empty combination collection leaves the single parent candidate as the only result,
        // with id 100.
        ArrayList<Plan> list = transformer.createGoal(p1, col1, null);
        Assert.assertNotNull(list);
        Assert.assertTrue(list.size() == 1);
        Assert.assertTrue(list.get(0).getQgmID() == 100);
    }

    @Test
    public final void testSingleCombinations() {
        // Two one-element combinations under one join parent give two plans; their children are
        // not checked here.
        ArrayList<Plan> list = transformer.createGoal(p1, col2, null);
        Assert.assertNotNull(list);
        Assert.assertTrue(list.size() == 2);
    }

    @Test
    public final void testMultiBinaryCombinations() {
        // The single combination [6, 7] fills both join inputs in order, so one plan results, with
        // children 6 then 7.
        ArrayList<Plan> plan = transformer.createGoal(p1, col4, null);

        Assert.assertNotNull(plan);
        Assert.assertTrue(plan.size() == 1);
        Assert.assertTrue(plan.get(0).getChildren().size() == 2);
        Assert.assertTrue(plan.get(0).getChildren().get(0).getQgmID() == 6);
        Assert.assertTrue(plan.get(0).getChildren().get(1).getQgmID() == 7);
    }

    @Test
    public final void testMultiUnaryCombinations() {
        // A Select takes one input, so the same combination [6, 7] splits into two plans, one over
        // access 6 and one over access 7, in list order.
        ArrayList<Plan> plan = transformer.createGoal(p3, col4, null);

        Assert.assertNotNull(plan);
        Assert.assertTrue(plan.size() == 2);
        Assert.assertTrue(plan.get(0).getChildren().size() == 1);
        Assert.assertTrue(plan.get(1).getChildren().size() == 1);

        Assert.assertTrue(plan.get(0).getChildren().get(0).getQgmID() == 6);
        Assert.assertTrue(plan.get(1).getChildren().get(0).getQgmID() == 7);
    }

    @Test
    public final void testSingleUnaryBinaryCombinations() {
        // One combination holding one access gives one Select over access 8.
        ArrayList<Plan> plan = transformer.createGoal(p3, col5, null);

        Assert.assertNotNull(plan);
        Assert.assertTrue(plan.size() == 1);
        Assert.assertTrue(plan.get(0).getChildren().size() == 1);
        Assert.assertTrue(plan.get(0).getChildren().get(0).getQgmID() == 8);
    }

}
