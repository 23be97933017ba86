/*
 * Shared base for top-down strategies that keeps the registered transformations and offers
 * subclasses two mutation steps. applyTransformation returns the first non-null rewrite.
 * changeImplementation assigns a randomly chosen alternative implementation after filtering out
 * ones that do not fit the node. expand always throws here.
 */
package xtc.server.xmlSvc2.optimizer.transformer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.implMgr.Implementation;
import xtc.server.xmlSvc2.optimizer.implMgr.ImplementationManagerFactory;
import xtc.server.xmlSvc2.optimizer.implMgr.MissingImplementationException;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.optimizer.transformer.transformations.Transformation;
import xtc.server.xmlSvc2.optimizer.translator.TranslatorHelp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;

abstract class TopDownTransformer implements Transformer {
	
	private ArrayList<Transformation> observers;
	/**
	 * Seeded from the clock, so implementation choices differ between runs.
	 */
	private Random random;
	
	TopDownTransformer() {
		observers = new ArrayList<Transformation>();
		random = new Random(System.currentTimeMillis());
	}

	public ArrayList<Plan> expand(Plan plan, XTCxqueryContext context) {
		throw new RuntimeException("Not implemented for this transformation strategy");
	}

	public void register(Transformation transformation) {
		observers.add(transformation);
	}

	public void unregister(Transformation transformation) {
		observers.remove(transformation);
	}

	/**
	 * Observers are tried in registration order and the first non-null result wins. The result is
	 * null when none applies.
	 */
	protected Plan applyTransformation(Plan currentRoot, XTCxqueryContext context) {

		Plan temp = null;

		for ( Transformation t : observers ) {
		
			// if any transformation is applicable we stop
			temp = t.apply(currentRoot, context);
			if ( temp != null)
			{			
				System.out.println("&&&&&&&&&&&&&&&&&&&&&&&& Successfully applied pattern " + t.getClass().getSimpleName());
				break;
			}			
		}
		
		return temp;

	}
	
	/**
	 * Returns true only when it has set an implementation, and the random pick may equal the
	 * current one. It returns false for Access nodes and when fewer than two alternatives remain.
	 * It also returns false when the lookup throws, because alternatives then stays null.
	 */
	protected boolean changeImplementation(Plan currentRoot, XTCxqueryContext context) {


		// leaves keep their implementation
		if (currentRoot instanceof Access)
			return false;
		
		List<Implementation> alternatives = null;
		
		try {
			alternatives = ImplementationManagerFactory.newInstance().getAlternatives(currentRoot, context);
			
			// A StackTree node must have at least two children here. When either child is a
			// content or CAS index scan, the node keeps its implementation.
			if (currentRoot.getImplementation().getOperatorType() == PhysicalOperator.StackTree) {

				List<Plan> children = currentRoot.getChildren();
				if ( isIndexAccess(children.get(0), PhysicalOperator.ContentIndexScan) ||
						TranslatorHelp.isIndexAccess(children.get(1), PhysicalOperator.ContentIndexScan ) ||
						isIndexAccess(children.get(0), PhysicalOperator.CasIndexScan ) ||
						TranslatorHelp.isIndexAccess(children.get(1), PhysicalOperator.CasIndexScan )) {
					return false;
				}
			}
		} catch (MissingImplementationException e) {
			e.printStackTrace();
		}
			
		// StackTree is no alternative for a structural join that TranslatorHelp.stackTreeRuns rejects.
		if (alternatives != null && currentRoot instanceof StructuralJoin) {
			if (!TranslatorHelp.stackTreeRuns((StructuralJoin) currentRoot)) {
				// The list is copied first, so removals touch only this local list and not the one
				// getAlternatives returned.
				alternatives = new ArrayList<Implementation>(alternatives);
				for (Iterator<Implementation> it = alternatives.iterator(); it.hasNext();) {
					if (it.next().getOperatorType() == PhysicalOperator.StackTree)
						it.remove();
				}
			}
			// The navigational join reads its inputs from its tuple variables, so it is no
			// alternative where a rewrite (join associativity) gave the join other inputs, or a
			// join input of it other columns.
			if (moved((StructuralJoin) currentRoot)) {
				alternatives = new ArrayList<Implementation>(alternatives);
				for (Iterator<Implementation> it = alternatives.iterator(); it.hasNext();) {
					if (it.next().getOperatorType() == PhysicalOperator.NavTree)
						it.remove();
				}
			}
		}

		// For example, 3 alternatives give nextInt(3), which picks index 0, 1 or 2.
		if ( alternatives != null && alternatives.size() > 1) {
			int alt = random.nextInt(alternatives.size());
			currentRoot.setImplementation(alternatives.get(alt));
			return true;
		}
		
		return false;
	}
	
	/**
	 * True for a structural join whose inputs are not those of its tuple variables, or give
	 * another number of columns.
	 */
	private boolean moved(StructuralJoin join) {
		// Only the first two children and tuple variables are compared. A child that is itself a
		// structural join must also match its input's tuple size. A failing projection lookup
		// counts as moved, so NavTree is then dropped.
		List<QgmTupleVariable> tupVars = join.getTupleVariables();
		try {
			for (int i = 0; i < 2; i++) {
				Plan child = join.getChildren().get(i);
				QgmOperator input = tupVars.get(i).getInput();
				if (child.getQgmID() != input.getId() || (child instanceof StructuralJoin
						&& child.getProjectionSpecification().getTupleSize(true) != input.getProjectionSpecification().getTupleSize(true)))
					return true;
			}
		} catch (XQueryException e) {
			return true;
		}
		return false;
	}

	/**
	 * True only for an Access plan whose implementation has the given operator type.
	 */
	private boolean isIndexAccess(Plan leftChild, PhysicalOperator operator) {
		if ( leftChild instanceof Access) {
			Access a = (Access)leftChild;
			if ( leftChild.getImplementation().getOperatorType() == operator) {
					return true;
			}
		}
		return false;
	}
}
