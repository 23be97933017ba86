package xtc.driver.xquery;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.w3c.dom.Node;

/**
 * An item of a query result: an atomic value, an attribute (name and value), an element or a DOM
 * node.
 */
public interface Item {

	public void close() throws XQueryException;

	/**
	 * Each getter from getString to getAsBigInteger returns the item's value converted to the
	 * named Java type, or throws XQueryException.
	 */
	public String getString() throws XQueryException;

	public Boolean getBoolean() throws XQueryException;

	public Byte getByte() throws XQueryException;

	public Double getDouble() throws XQueryException;

	public Float getFloat() throws XQueryException;

	public Integer getInt() throws XQueryException;

	public Long getLong() throws XQueryException;

	public Short getShort() throws XQueryException;

	public Node getNode() throws XQueryException;

	public BigDecimal getAsBigDecimal() throws XQueryException;

	public BigInteger getAsBigInteger() throws XQueryException;

	public ItemType getType() throws XQueryException;

	/** Returns the name of an attribute item. */
	public String getName() throws XQueryException;

	/** Returns the item as string (name="value" for attributes). */
	public String getAsString() throws XQueryException;

	/**
	 * Tests the item's own type for equality with the given one.
	 */
	public boolean instanceOf(ItemType type) throws XQueryException;
}
