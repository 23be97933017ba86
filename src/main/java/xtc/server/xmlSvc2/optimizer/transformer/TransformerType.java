package xtc.server.xmlSvc2.optimizer.transformer;

/**
 * The kinds of transformers that an optimizer configuration can name.
 */
public enum TransformerType {

	/** Builds plans bottom-up from the goal plans of the inputs */
	BOTTOM_UP,

	/** Rewrites one randomly chosen inner node of a complete plan */
	RANDOM_TOP_DOWN,

	/** Rewrites the first inner node of a complete plan that a rule applies to */
	LINEAR_TOP_DOWN;
}
