package xtc.server.xmlSvc2.optimizer.plans;

import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;

// Logical plan node for a structural join between two path steps.
public class PathJoin extends AbstractPlan {

	// abstract join definition
	// a/b
	private int axis;
	private boolean returnsA; // should this join return contexts?
	private boolean returnsB; // should this join return nodes?
	private boolean rtlOrder;
	private boolean aIsOuter; // is a the outer argument?
	private boolean bIsOuter; // is b the outer argument?
	
	private double selectivity; // selectivity of the join
	
	/**
	 * Selectivity is not set by either constructor and stays 0.0 until setSelectivity is called.
	 */
	public PathJoin(int id, QgmProjectionSpecification qgmProjectionSpecification,
			int axis, boolean returnsA, boolean returnsB, boolean rtlOrder,
			boolean aIsOuter, boolean bIsOuter)
	throws PlanCreationException {
		// Delegates first so the projection is stored before the join flags are assigned.
		this(id, qgmProjectionSpecification);
		this.axis = axis;
		this.returnsA = returnsA;
		this.returnsB = returnsB;
		this.rtlOrder = rtlOrder;
		this.aIsOuter = aIsOuter;
		this.bIsOuter = bIsOuter;
	}

	/**
	 * Only the id reaches the superclass; sorting specification and predicate are not set here.
	 * The join flags keep their defaults: false, axis 0, selectivity 0.0.
	 */
	public PathJoin(int id, QgmProjectionSpecification projSpec)
	throws PlanCreationException {
		super(id);
		this.projectionSpecification = projSpec;
	}
	
	public void accept(PlanVisitor visitor) throws VisitorException {
		visitor.visit(this);
	}

	/**
	 * Returns null rather than throwing if the copy cannot be created, so callers must check.
	 */
	public Plan clone() {
		try {
			return super.clone(this);
		} catch (PlanCreationException e) {
			return null;
		}
	}

	/**
	 * @return Returns the axis.
	 */
	public int getAxis() {
		return axis;
	}

	/**
	 * @return Returns the returnsA.
	 */
	public boolean returnsA() {
		return returnsA;
	}

	/**
	 * @return Returns the returnsB.
	 */
	public boolean returnsB() {
		return returnsB;
	}
	
	/**
	 * @return Returns the rtlOrder.
	 */
	public boolean isRtlOrder() {
		return rtlOrder;
	}	
	
	/**
	 * @return Returns the aIsOuter.
	 */
	public boolean aIsOuter() {
		return aIsOuter;
	}	
	/**
	 * @return Returns the bIsOuter.
	 */
	public boolean bIsOuter() {
		return bIsOuter;
	}	
	
	/**
	 * @param axis The axis to set.
	 */
	public void setAxis(int axis) {
		this.axis = axis;
	}

	/**
	 * @param returnsA The returnsA to set.
	 */
	public void setReturnsA(boolean returnsA) {
		this.returnsA = returnsA;
	}

	/**
	 * @param returnsB The returnsB to set.
	 */
	public void setReturnsB(boolean returnsB) {
		this.returnsB = returnsB;
	}

	/**
	 * @param rtlOrder The rtlOrder to set.
	 */
	public void setRtlOrder(boolean rtlOrder) {
		this.rtlOrder = rtlOrder;
	}
	
	/**
	 * @param aIsOuter Set indicator whether a is outer argument of operator.
	 */
	public void setaIsOuter(boolean aIsOuter) {
		this.aIsOuter = aIsOuter;
	}	
	/**
	 * @param bIsOuter Set indicator whether b is outer argument of operator.
	 */
	public void setbIsOuter(boolean bIsOuter) {
		this.bIsOuter = bIsOuter;
	}

	public double getSelectivity() {
		return selectivity;
	}

	/**
	 * The value is stored as given; no range check is made here.
	 */
	public void setSelectivity(double selectivity) {
		this.selectivity = selectivity;
	}

}
