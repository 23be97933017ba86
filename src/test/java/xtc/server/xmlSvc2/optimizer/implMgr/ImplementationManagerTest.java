/*
 * Checks which physical implementations a factory-built manager returns for logical plan
 * operators. getAlternatives lists candidate implementations, and getImplementation returns one
 * fixed implementation or throws MissingImplementationException. For a structural join, the
 * navigation flag decides which of these outcomes occurs.
 */
package xtc.server.xmlSvc2.optimizer.implMgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Sort;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.A;

/**
 * The physical implementations that the manager offers for logical plan operators.
 */
public class ImplementationManagerTest {

	/**
	 * JUnit creates a new test object for each test, so every test starts with a fresh manager.
	 */
	private final ImplementationManager manager = ImplementationManagerFactory.newInstance();

	@Test
	public void aJoinWithoutAnAccessInputIsNotNavigated() throws Exception {
		// With null as the second argument, the manager must offer exactly one alternative: a
		// stack-tree join that carries no index definition.
		List<Implementation> alternatives = manager.getAlternatives(new StructuralJoin(1), null);
		assertEquals(1, alternatives.size());
		assertEquals(PhysicalOperator.StackTree, alternatives.get(0).getOperatorType());
		assertEquals(Implementation.Type.ST_JOIN, alternatives.get(0).getType());
		assertNull(alternatives.get(0).getIndexDefinition());
	}

	@Test
	public void fixedImplementations() throws Exception {
		Implementation sort = manager.getImplementation(new Sort(1, null));
		assertEquals(PhysicalOperator.Sort, sort.getOperatorType());
		assertEquals(Implementation.Type.SORT, sort.getType());

		StructuralJoin join = new StructuralJoin(2);
		// Reaching fail means the manager returned an implementation for the unflagged join
		// instead of throwing.
		try {
			manager.getImplementation(join);
			fail("a join not mapped to navigation has no fixed implementation");
		} catch (MissingImplementationException e) {
			// expected
		}
		// The flag is set on the same join object, so the lookup result depends on the flag's
		// state at the moment of the call.
		join.setMapToNavigation(true);
		assertEquals(PhysicalOperator.NavTree, manager.getImplementation(join).getOperatorType());
	}

	@Test
	public void unknownOperatorHasNoImplementation() throws Exception {
		Plan unknown = new A(null, "a");
		// Both lookups must throw for this plan. Returning anything, including an empty list or
		// null, reaches fail.
		try {
			manager.getAlternatives(unknown, null);
			fail();
		} catch (MissingImplementationException e) {
			// expected
		}
		try {
			manager.getImplementation(unknown);
			fail();
		} catch (MissingImplementationException e) {
			// expected
		}
	}
}
