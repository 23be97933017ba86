package xtc.server.accessSvc.index;

import xtc.server.accessSvc.index.impl.IndexOperationException;
import xtc.server.accessSvc.index.impl.page.PageContext;

/**
 * Take actions when traversing an index tree or leaf page
 * 
 */
public interface IndexVisitor {
	/**
	 * called before traversal starts
	 */
	public abstract void start();

	/**
	 * to handle a found tree page
	 */
	public abstract void visitTreePage(PageContext p) throws IndexOperationException;

	/**
	 * to handle a found leaf page
	 */
	public abstract void visitLeafPage(PageContext p, boolean complete) throws IndexOperationException;

	/**
	 * called after traversal ends
	 */
	public abstract void end();

}
