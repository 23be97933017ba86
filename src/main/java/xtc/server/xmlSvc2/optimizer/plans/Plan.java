/*
 * Contract for logical plan nodes, which form a tree through parent and child links and carry an
 * implementation, cost and cardinality estimates, translation and goal flags, and split ids;
 * visitors walk them through accept.
 */
package xtc.server.xmlSvc2.optimizer.plans;

import java.util.List;

import xtc.server.xmlSvc2.optimizer.implMgr.Implementation;
import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

// The interface of all logical plan nodes.
public interface Plan {
	
	// Parent and child manipulation.
	Plan getParent();
	void setParent(Plan plan);
	void addChild(Plan plan);
	void replaceChild(Plan oldPlan, Plan newPlan);
	List<Plan> getChildren();
	/**
	 * Overloads rather than overrides Object.equals, so hash-based collections and calls with an
	 * Object argument will not use it.
	 */
	boolean equals(Plan plan);
	/**
	 * Implementations may return null; Merge does so when copying fails.
	 */
	Plan clone();
	int getId();
	boolean isGoal();
	Implementation getImplementation();
	void setImplementation(Implementation impl);
	int getQgmID();
	
	void addChildren(List<Plan> children);
	QgmProjectionSpecification getProjectionSpecification();
	QgmSortingSpecification getSortingSpecification();
	QgmExpression getPredicate();
	boolean isTranslated();
	void setTranslated(boolean isTranslated);
	String toDotString();
	void setIsGoal(boolean isGoal);
	void accept(PlanVisitor v) throws VisitorException;
	/**
	 * I/O and CPU costs are set and read separately.
	 */
	void setIOCost(double costs);
	void setCpuCost(double costs);
	double getCpuCost();
	double getIOCost();
	boolean hasNoChildren();
	void setHasNoChildren(boolean val);
	void setOutputCardinality(long outputCardinality);
	long getOutputCardinality();
	void setSplitRefQgmID(int id);
	void setSplitQgmID(int id);
	int getSplitRefQgmID();
	int getSplitQgmID();
}
