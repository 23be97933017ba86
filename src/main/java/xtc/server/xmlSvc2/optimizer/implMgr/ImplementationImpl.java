/*
 * Immutable value pairing a physical operator with its algorithm kind and, optionally, an index
 * definition. The two-argument constructor delegates with a null index definition, so
 * getIndexDefinition returns null unless the three-argument constructor supplied one.
 */
package xtc.server.xmlSvc2.optimizer.implMgr;

import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;

/**
 * An implementation as handed out by the {@link ImplementationManager}.
 */
class ImplementationImpl implements Implementation {

	private final PhysicalOperator operatorType;

	private final Type type;

	private final SingleIdxDefinition indexDefinition;

	ImplementationImpl(PhysicalOperator operatorType, Type type) {
		this(operatorType, type, null);
	}

	ImplementationImpl(PhysicalOperator operatorType, Type type, SingleIdxDefinition indexDefinition) {
		this.operatorType = operatorType;
		this.type = type;
		this.indexDefinition = indexDefinition;
	}

	@Override
	public PhysicalOperator getOperatorType() {
		return operatorType;
	}

	@Override
	public Type getType() {
		return type;
	}

	@Override
	public SingleIdxDefinition getIndexDefinition() {
		return indexDefinition;
	}
}
