package xtc.driver.xquery;

/**
 * An XQuery expression bound to a connection (see {@link XQueryConnection#createExpression()}).
 */
public interface Expression {

	/**
	 * Executes the query and returns its result as a sequence of the given type.
	 */
	public Sequence executeQuery(String query, SequenceType resultType) throws XQueryException;

	/** Closes the expression; it cannot execute queries afterwards. */
	public void close() throws XQueryException;

	/** Returns the connection the expression belongs to. */
	public XQueryConnection getConnection();
}
