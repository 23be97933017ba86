package xtc.driver.xquery;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.w3c.dom.Node;

/**
 * An item represents the basic object of the data model.
 * 
 */
final class ItemImpl implements Item {

  /** Item name, used for attribute items and DOM nodes */
  private String name = null;

  /** The items value */
  private String value = null;

  /** Indicating if the item is closed or not */
  private boolean closed = false;

  /** The type of the item */
  private ItemType itemType = null;

  /** A DOM node representation */
  private Node node = null;

  /** Private, default ctor */
  private ItemImpl() {
    super();
  }

  /**
   * Create a new item with a value representation
   * 
   * @param value
   *        the item value
   * @throws XQueryException
   *         if the item could not be created
   */
  ItemImpl(final String value) throws XQueryException {
    super();
    // A value-carrying item must have a non-empty value. Both typed constructors inherit this
    // check because they chain through here.
    if ((value == null) || value.equals("")) {
      throw new XQueryException("Cannot create item for "
          + "null or empty value");
    }
    this.value = value;
  }

  /**
   * Create a typed item. The value type is given as string
   * 
   * @param value
   *        the value of the item
   * @param type
   *        the string representation of the type. See @link {@link ItemType} to
   *        get all types
   * @throws XQueryException
   *         if the item could not be created
   */
  ItemImpl(final String value, final ItemType type) throws XQueryException {
    // The value is validated before the type, so a null value is reported even when the type is
    // also null.
    this(value);
    if (type == null) {
      throw new XQueryException("Cannot create item for null type");
    }
    this.itemType = type;

  }

  ItemImpl(final String name, final String value, final ItemType type)
      throws XQueryException {
    this(value, type);

    // The name is checked last. A null value or type fails earlier with its own message.
    if (name == null) {
      throw new XQueryException("Cannot create item for null name");
    }
    this.name = name;
  }

  /**
   * Create a new item with a given node
   * 
   * @param node
   *        the node
   * @throws XQueryException
   *         if the item could not be created
   */
  ItemImpl(final Node node) throws XQueryException {
    // Node items carry no string value. The scalar getters therefore fail in checkValue, and
    // getAsString refuses them.
    if (node == null) {
      throw new XQueryException("Cannot create item for null node");
    }
    this.node = node;
    this.itemType = ItemType.OTHER_NODETYPE_DOM;
    // The node name is stored, but getName still throws for DOM items because it only answers for
    // attributes.
    this.name = node.getNodeName();

  }

  /**
   * @see xtc.driver.xquery.Item#close()
   */
  public void close() throws XQueryException {
    if (this.closed) {
      throw new XQueryException("Cannot close closed Item object");
    }
    closed = true;

  }

  /**
   * @see xtc.driver.xquery.Item#getString()
   */
  public String getString() throws XQueryException {
    checkClosed();
    checkValue("string");

    return value;
  }

  /**
   * @see xtc.driver.xquery.Item#getBoolean()
   */
  public Boolean getBoolean() throws XQueryException {
    checkClosed();
    checkValue("boolean");

    // This never throws. Only "true", in any case, gives true, and any other text such as "1"
    // gives false.
    return Boolean.valueOf(value);
  }

  /**
   * @see xtc.driver.xquery.Item#getByte()
   */
  public Byte getByte() throws XQueryException {
    checkClosed();
    checkValue("byte");

    try {
      // Only -128 to 127 is accepted. For example "200" or "1.0" throws.
      return Byte.parseByte(value);
    } catch (final NumberFormatException e) {
      throw new XQueryException("Cannot cast item value to Byte", e);
    }
  }

  /**
   * @see xtc.driver.xquery.Item#getDouble()
   */
  public Double getDouble() throws XQueryException {
    checkClosed();
    checkValue("double");

    try {
      // Java syntax is expected. "NaN" and "Infinity" parse, but the XQuery spelling "INF" throws.
      return Double.parseDouble(value);
    } catch (final NumberFormatException e) {
      throw new XQueryException("Cannot cast item value to Double", e);
    }
  }

  /**
   * @see xtc.driver.xquery.Item#getFloat()
   */
  public Float getFloat() throws XQueryException {
    checkClosed();
    checkValue("float");

    try {
      return Float.parseFloat(value);
    } catch (final NumberFormatException e) {
      throw new XQueryException("Cannot cast item value to Float", e);
    }
  }

  /**
   * @see xtc.driver.xquery.Item#getInt()
   */
  public Integer getInt() throws XQueryException {
    checkClosed();
    checkValue("integer");

    try {
      // Decimal forms such as "3.0" are rejected, as are values beyond the int range.
      return Integer.parseInt(value);
    } catch (final NumberFormatException e) {
      throw new XQueryException("Cannot cast item value to Integer", e);
    }
  }

  /**
   * @see xtc.driver.xquery.Item#getLong()
   */
  public Long getLong() throws XQueryException {
    checkClosed();
    checkValue("long");

    try {
      return Long.parseLong(value);
    } catch (final NumberFormatException e) {
      throw new XQueryException("Cannot cast item value to Long", e);
    }
  }

  /**
   * @see xtc.driver.xquery.Item#getNode()
   */
  public Node getNode() throws XQueryException {
    if (node != null) {
      return node;
    } else {
      throw new XQueryException("Cannot get DOM node for ItemType " + itemType);
    }
  }

  /**
   * @see xtc.driver.xquery.Item#getShort()
   */
  public Short getShort() throws XQueryException {
    checkClosed();
    checkValue("short");

    try {
      return Short.parseShort(value);
    } catch (final NumberFormatException e) {
      throw new XQueryException("Cannot cast item value to Short", e);
    }
  }

  /**
   * @see xtc.driver.xquery.Item#getAsBigDecimal()
   */
  public BigDecimal getAsBigDecimal() throws XQueryException {
    checkClosed();
    checkValue("Big Decimal");

    try {
      // Exponent forms such as "1E3" are accepted here and give 1000.
      return new BigDecimal(value);
    } catch (final NumberFormatException e) {
      throw new XQueryException("Cannot cast item value to BigDecimal", e);
    }
  }

  /**
   * @see xtc.driver.xquery.Item#getAsBigInteger()
   */
  public BigInteger getAsBigInteger() throws XQueryException {
    checkClosed();
    checkValue("Big Integer");

    try {
      return new BigInteger(value);
    } catch (final NumberFormatException e) {
      throw new XQueryException("Cannot cast item value to BigDecimal", e);
    }
  }

  /**
   * @see xtc.driver.xquery.Item#getType()
   */
  public ItemType getType() throws XQueryException {
    checkClosed();

    return itemType;
  }

  /**
   * @see xtc.driver.xquery.Item#getName()
   */
  public String getName() throws XQueryException {
    // Only attribute items answer. Every other type throws, even when a name is stored.
    checkClosed();

    // Check for an item of a attribute
    if ((itemType == ItemType.NODETYPE_ATTRIBUTE) && (name != null)) {
      return name;
    } else {
      // Throw an exception
      throw new XQueryException("Cannot get attribute name for ItemType "
          + itemType);
    }
  }

  /**
   * @see xtc.driver.xquery.Item#getAsString()
   */
  public String getAsString() throws XQueryException {
    checkClosed();

    // The item type must be set. An item made by the value-only constructor has none, and
    // switching on a null enum throws NullPointerException.
    switch (itemType) {
    case OTHER_NODETYPE_DOM:
      // node not supported yet
      throw new XQueryException("Cannot get DOM node as String");
    case NODETYPE_ATTRIBUTE:
      // For example, name "id" and value "7" give id="7".
      return name + "=\"" + value + "\"";
    case NODETYPE_ELEMENT:
      // build the node string

      return "<" + value + "/>";

    case ANY_ATOMIC_TYPE_STRING:
      // just use the value String
      return value.toString();
    default:
      // default behaviour, use the string
      return value.toString();
    }
  }

  /**
   * @see xtc.driver.xquery.Item#instanceOf(ItemType)
   */
  public boolean instanceOf(final ItemType type) throws XQueryException {
    if (closed) {
      throw new XQueryException("Cannot compare type on closed item");
    }
    if (itemType == null) {
      throw new XQueryException("Cannot compare type on untyped item");
    }

    // Enum constants are singletons, so an identity comparison matches equal types.
    if (itemType == type) {
      return true;
    }
    return false;
  }

  /**
   * Helper method to check if the item is open
   * 
   * @throws XQueryException
   *         if the item is already closed.
   */
  private void checkClosed() throws XQueryException {
    if (closed) {
      throw new XQueryException("Cannot get value from closed item");
    }
  }

  /**
   * Helper method to check if the internal value is null.
   * 
   * @param msgFragment
   *        a string to embedd in the exception
   * @throws XQueryException
   *         if the internal value is null.
   */
  private void checkValue(final String msgFragment) throws XQueryException {
    // Only null is rejected here. The constructors already refuse empty values, so null means a
    // node item.
    if (value == null) {
      throw new XQueryException("Cannot get as " + msgFragment
          + " for ItemType " + itemType);
    }
  }
}
