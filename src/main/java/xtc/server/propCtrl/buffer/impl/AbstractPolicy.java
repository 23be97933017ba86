package xtc.server.propCtrl.buffer.impl;

import org.apache.log4j.Logger;

/**
 * Abstract policy, for easy development of custom policies. Fixing and
 * unfixing are delegated to the Frame, the page event callbacks do nothing.
 */
public abstract class AbstractPolicy implements Policy {
	public AbstractPolicy() {
		// Logs the simple name of the concrete policy class whenever a policy is constructed.
		Logger.getLogger(this.getClass()).info(getClass().getSimpleName());
	}
	
	/** {@inheritDoc} */
	public void fix(Frame f) {
		// Fix counting lives in the Frame; subclasses override to track their own state.
		f.fix();
	}

	/** {@inheritDoc} */
	public void unfix(Frame f) {
		f.unfix();
	}

	/** {@inheritDoc} */
	public void pageFetched(Frame f) {
	}

	/** {@inheritDoc} */
	public void pageFlushed(Frame f) {
	}

	/** {@inheritDoc} */
	public void pageUpdated(Frame f) {
	}
}
