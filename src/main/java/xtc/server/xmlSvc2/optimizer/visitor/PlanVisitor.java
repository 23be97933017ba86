/*
 * Declares a visitor over optimizer plan trees, with one visit overload for each plan node type
 * plus a catch-all visit(Plan), and every method may throw VisitorException. The argument's static
 * type decides at compile time which overload a call reaches.
 */
package xtc.server.xmlSvc2.optimizer.visitor;

import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.DistinctDocOrder;
import xtc.server.xmlSvc2.optimizer.plans.GroupBy;
import xtc.server.xmlSvc2.optimizer.plans.IndexAccess;
import xtc.server.xmlSvc2.optimizer.plans.Merge;
import xtc.server.xmlSvc2.optimizer.plans.PathJoin;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Project;
import xtc.server.xmlSvc2.optimizer.plans.Quantified;
import xtc.server.xmlSvc2.optimizer.plans.Reference;
import xtc.server.xmlSvc2.optimizer.plans.Select;
import xtc.server.xmlSvc2.optimizer.plans.Set;
import xtc.server.xmlSvc2.optimizer.plans.Sort;
import xtc.server.xmlSvc2.optimizer.plans.Split;
import xtc.server.xmlSvc2.optimizer.plans.SplitRef;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.optimizer.plans.TwigJoin;
import xtc.server.xmlSvc2.optimizer.plans.Unnest;

public interface PlanVisitor{
	public void visit(Access a) throws VisitorException;
	public void visit(IndexAccess a) throws VisitorException; 
	public void visit(PathJoin pj) throws VisitorException;
	public void visit(StructuralJoin sj) throws VisitorException; 
	public void visit(GroupBy gb) throws VisitorException;
	public void visit(Merge m) throws VisitorException; 
	public void visit(Quantified q) throws VisitorException;
	public void visit(Reference r) throws VisitorException;
	public void visit(Select s) throws VisitorException;
	public void visit(Set s) throws VisitorException; 
	public void visit(Sort s) throws VisitorException;
	public void visit(Project p) throws VisitorException;
	public void visit(DistinctDocOrder ddo) throws VisitorException;
	public void visit(Split s) throws VisitorException;
	public void visit(SplitRef sr) throws VisitorException;
	public void visit(TwigJoin tj) throws VisitorException;
	public void visit(Unnest u) throws VisitorException; 
	/**
	 * This overload is chosen whenever the argument is statically typed Plan, such as a loop
	 * variable declared Plan over getChildren(). An implementation can therefore use it to drive a
	 * whole-tree walk, as SplitInjectionVisitor does.
	 */
	public void visit(Plan p) throws VisitorException;
}
