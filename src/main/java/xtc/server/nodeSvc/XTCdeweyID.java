package xtc.server.nodeSvc;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Arrays;

import xtc.driver.DocID;
import xtc.server.util.XTCcalc;

/**
 * Server side identifier of a node (DeweyID / SPLID). The tree relations are those of the
 * client side {@link xtc.driver.XTCdeweyID}, to which they are handed on; this class adds the
 * byte encoding used as key in the document indexes and the creation of new IDs for inserted
 * nodes.
 * <p>
 * Levels: the document node has no divisions (level -1), the root element is <code>1</code>
 * (level 0). Division 1 after the first position is the attribute root of an element, even
 * divisions leave the level unchanged (they make room for inserts between siblings).
 * <p>
 * Byte format: every division is written in a prefix-free code whose unsigned byte order is the
 * order of the division values, so comparing two encoded IDs byte by byte gives document order
 * and an ancestor's bytes are a prefix of its descendants' bytes.
 */
public class XTCdeweyID implements Comparable<XTCdeweyID>, Serializable {

	private static final long serialVersionUID = 23L;

	/** The division value of the root element and of the attribute root. */
	public static final int rootNodeDivisionValue = xtc.driver.XTCdeweyID.rootNodeDivisionValue;

	/** The first division value given to a child (1 is kept for the attribute root). */
	public static final int firstChildDivisionValue = 3;

	/** Distance between two neighbouring siblings. */
	public static final int divisionDistance = 2;

	/** The document ID; null for IDs decoded without a document. */
	public final DocID docID;

	/** The division values. */
	public final int[] divisionValues;

	/** The level; see the class comment. */
	public final int level;

	/** The client side ID that the tree relations are handed on to. */
	private transient xtc.driver.XTCdeweyID delegate;

	private XTCdeweyID(final xtc.driver.XTCdeweyID delegate) {
		this.delegate = delegate;
		this.docID = delegate.getDocID();
		this.divisionValues = delegate.getDivisionValues();
		this.level = delegate.getLevel();
	}

	/**
	 * Copies the first length division values.
	 */
	public XTCdeweyID(final DocID docID, final int[] divisionValues, final int length) {
		this(new xtc.driver.XTCdeweyID(docID, divisionValues, length));
	}

	public XTCdeweyID(final DocID docID, final int[] divisionValues) {
		this(docID, divisionValues, divisionValues.length);
	}

	/**
	 * The ID of the given one with one more division at its end.
	 */
	public XTCdeweyID(final XTCdeweyID deweyID, final int division) {
		this(deweyID.docID, append(deweyID.divisionValues, division));
	}

	/**
	 * Decodes an ID from its byte form (see {@link #toBytes()}).
	 */
	public XTCdeweyID(final DocID docID, final byte[] bytes) {
		this(docID, decode(bytes));
	}

	/**
	 * Parses the divisions, e.g. "1.3.5".
	 */
	public XTCdeweyID(final DocID docID, final String divisionValues) throws DocumentException {
		this(parse(docID, divisionValues));
	}

	/**
	 * Parses a whole ID, e.g. "4711:1.3.5".
	 */
	public XTCdeweyID(final String deweyID) throws DocumentException {
		this(parse(deweyID));
	}

	private static xtc.driver.XTCdeweyID parse(final DocID docID, final String divisionValues)
			throws DocumentException {
		try {
			final xtc.driver.XTCdeweyID parsed = new xtc.driver.XTCdeweyID(docID, divisionValues);
			// rebuilt from the array so that the level is counted as everywhere else
			return new xtc.driver.XTCdeweyID(docID, parsed.getDivisionValues());
		} catch (final ParseException e) {
			throw new DocumentException(e, "Invalid DeweyID %s.", divisionValues);
		}
	}

	private static xtc.driver.XTCdeweyID parse(final String deweyID) throws DocumentException {
		try {
			final xtc.driver.XTCdeweyID parsed = new xtc.driver.XTCdeweyID(deweyID);
			return new xtc.driver.XTCdeweyID(parsed.getDocID(), parsed.getDivisionValues());
		} catch (final ParseException e) {
			throw new DocumentException(e, "Invalid DeweyID %s.", deweyID);
		}
	}

	private static int[] append(final int[] divisionValues, final int division) {
		final int[] values = Arrays.copyOf(divisionValues, divisionValues.length + 1);
		values[divisionValues.length] = division;
		return values;
	}

	private xtc.driver.XTCdeweyID delegate() {
		if (delegate == null) {
			delegate = new xtc.driver.XTCdeweyID(docID, divisionValues);
		}
		return delegate;
	}

	private static XTCdeweyID wrap(final xtc.driver.XTCdeweyID deweyID) {
		return (deweyID != null) ? new XTCdeweyID(deweyID) : null;
	}

	// ------------------------------------------------------------------
	// new IDs
	// ------------------------------------------------------------------

	/**
	 * The ID of the root element of a document.
	 */
	public static XTCdeweyID newRootID(final DocID docID) {
		return new XTCdeweyID(docID, new int[] { rootNodeDivisionValue });
	}

	/**
	 * The ID of the first child of this node; for the document node this is the root element.
	 */
	public XTCdeweyID getNewChildID() {
		if (divisionValues.length == 0) {
			return newRootID(docID);
		}
		return new XTCdeweyID(this, firstChildDivisionValue);
	}

	/**
	 * The ID of a child after the given child of this node (first child if null).
	 */
	public XTCdeweyID getNewChildID(final XTCdeweyID lastChild) {
		return (lastChild == null) ? getNewChildID() : newBetween(lastChild, null);
	}

	/**
	 * The ID of the attribute root of this element.
	 */
	public XTCdeweyID getAttributeRootID() {
		return new XTCdeweyID(this, rootNodeDivisionValue);
	}

	/**
	 * The ID of the first attribute of this element.
	 */
	public XTCdeweyID getNewAttributeID() {
		return new XTCdeweyID(getAttributeRootID(), firstChildDivisionValue);
	}

	/**
	 * Returns an ID that lies between two siblings. If left is null, the ID lies before right (but
	 * after the attributes of the parent), if right is null, it lies after left.
	 */
	public static XTCdeweyID newBetween(final XTCdeweyID left, final XTCdeweyID right) {
		if (left == null && right == null) {
			throw new IllegalArgumentException("At least one sibling must be given.");
		}
		final XTCdeweyID sibling = (left != null) ? left : right;
		final XTCdeweyID parent = sibling.getParentDeweyID();
		// attributes are numbered below the attribute root of their element
		final int offset = sibling.isAttribute() ? sibling.divisionValues.length - 1
				: (parent != null) ? parent.divisionValues.length : 0;
		final int[] low = (left != null) ? Arrays.copyOfRange(left.divisionValues, offset,
				left.divisionValues.length) : null;
		final int[] high = (right != null) ? Arrays.copyOfRange(right.divisionValues, offset,
				right.divisionValues.length) : null;
		final int[] between;
		if (high == null) {
			between = after(low, 0);
		} else if (low == null) {
			between = before(high, 0);
		} else {
			between = between(low, high);
		}
		final int[] prefix = Arrays.copyOf(sibling.divisionValues, offset);
		final int[] values = Arrays.copyOf(prefix, prefix.length + between.length);
		System.arraycopy(between, 0, values, prefix.length, between.length);
		return new XTCdeweyID(sibling.docID, values);
	}

	/** The smallest odd division after low[from] (low[from..] is not used further). */
	private static int[] after(final int[] low, final int from) {
		final int value = low[from];
		return new int[] { value + ((value % 2 == 1) ? divisionDistance : 1) };
	}

	/**
	 * A sequence ending with an odd division above 1 (1 is the attribute root) before
	 * high[from..].
	 */
	private static int[] before(final int[] high, final int from) {
		final int value = high[from];
		if (value > firstChildDivisionValue) {
			// largest odd value below
			return new int[] { (value % 2 == 1) ? value - divisionDistance : value - 1 };
		}
		if (value % 2 == 1) {
			// the even value below, continued
			return new int[] { value - 1, firstChildDivisionValue };
		}
		// value is even and small: continue below the next division
		return prepend(value, before(high, from + 1));
	}

	private static int[] between(final int[] low, final int[] high) {
		int i = 0;
		while (i < low.length && i < high.length && low[i] == high[i]) {
			i++;
		}
		final int[] prefix = Arrays.copyOf(low, i);
		final int lo = low[i];
		final int hi = high[i];
		int[] tail;
		if (hi - lo > 2 || (hi - lo == 2 && lo % 2 == 0)) {
			// an odd value lies in between
			tail = new int[] { (lo % 2 == 1) ? lo + divisionDistance : lo + 1 };
		} else if (hi - lo == 2) {
			// only an even value lies in between
			tail = new int[] { lo + 1, firstChildDivisionValue };
		} else if (lo % 2 == 0) {
			// low continues after the even division
			tail = prepend(lo, after(low, i + 1));
		} else {
			// high continues after the even division
			tail = prepend(hi, before(high, i + 1));
		}
		final int[] values = Arrays.copyOf(prefix, prefix.length + tail.length);
		System.arraycopy(tail, 0, values, prefix.length, tail.length);
		return values;
	}

	private static int[] prepend(final int value, final int[] rest) {
		final int[] values = new int[rest.length + 1];
		values[0] = value;
		System.arraycopy(rest, 0, values, 1, rest.length);
		return values;
	}

	// ------------------------------------------------------------------
	// byte encoding
	// ------------------------------------------------------------------

	/**
	 * Returns the byte form of the divisions (the document ID is not part of it).
	 */
	public byte[] toBytes() {
		int length = 0;
		for (final int value : divisionValues) {
			length += encodedLength(value);
		}
		final byte[] bytes = new byte[length];
		int offset = 0;
		for (final int value : divisionValues) {
			offset = encode(value, bytes, offset);
		}
		return bytes;
	}

	/**
	 * 0xxxxxxx: 0..127; 10xxxxxx +1 byte: ..16511; 110xxxxx +2 bytes: ..2113663; 1110xxxx +3
	 * bytes: ..270549119; 11110000 +4 bytes: the rest.
	 */
	private static final int LIMIT1 = 1 << 7;
	private static final int LIMIT2 = LIMIT1 + (1 << 14);
	private static final int LIMIT3 = LIMIT2 + (1 << 21);
	private static final int LIMIT4 = LIMIT3 + (1 << 28);

	private static int encodedLength(final int value) {
		if (value < 0) {
			throw new IllegalArgumentException(String.format("Negative division value %s.", value));
		}
		if (value < LIMIT1)
			return 1;
		if (value < LIMIT2)
			return 2;
		if (value < LIMIT3)
			return 3;
		if (value < LIMIT4)
			return 4;
		return 5;
	}

	private static int encode(final int value, final byte[] bytes, int offset) {
		final int length = encodedLength(value);
		int rest;
		switch (length) {
		case 1:
			bytes[offset++] = (byte) value;
			return offset;
		case 2:
			rest = value - LIMIT1;
			bytes[offset++] = (byte) (0x80 | (rest >>> 8));
			break;
		case 3:
			rest = value - LIMIT2;
			bytes[offset++] = (byte) (0xC0 | (rest >>> 16));
			bytes[offset++] = (byte) (rest >>> 8);
			break;
		case 4:
			rest = value - LIMIT3;
			bytes[offset++] = (byte) (0xE0 | (rest >>> 24));
			bytes[offset++] = (byte) (rest >>> 16);
			bytes[offset++] = (byte) (rest >>> 8);
			break;
		default:
			rest = value;
			bytes[offset++] = (byte) 0xF0;
			bytes[offset++] = (byte) (rest >>> 24);
			bytes[offset++] = (byte) (rest >>> 16);
			bytes[offset++] = (byte) (rest >>> 8);
		}
		bytes[offset++] = (byte) rest;
		return offset;
	}

	private static int[] decode(final byte[] bytes) {
		if (bytes == null) {
			return new int[0];
		}
		int count = 0;
		for (int offset = 0; offset < bytes.length; count++) {
			offset += lengthOf(bytes[offset]);
		}
		final int[] values = new int[count];
		int offset = 0;
		for (int i = 0; i < count; i++) {
			final int first = bytes[offset] & 0xFF;
			final int length = lengthOf(bytes[offset]);
			int value;
			switch (length) {
			case 1:
				value = first;
				break;
			case 2:
				value = LIMIT1 + (((first & 0x3F) << 8) | (bytes[offset + 1] & 0xFF));
				break;
			case 3:
				value = LIMIT2 + (((first & 0x1F) << 16) | ((bytes[offset + 1] & 0xFF) << 8)
						| (bytes[offset + 2] & 0xFF));
				break;
			case 4:
				value = LIMIT3 + (((first & 0x0F) << 24) | ((bytes[offset + 1] & 0xFF) << 16)
						| ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF));
				break;
			default:
				value = ((bytes[offset + 1] & 0xFF) << 24) | ((bytes[offset + 2] & 0xFF) << 16)
						| ((bytes[offset + 3] & 0xFF) << 8) | (bytes[offset + 4] & 0xFF);
			}
			values[i] = value;
			offset += length;
		}
		return values;
	}

	private static int lengthOf(final byte first) {
		final int b = first & 0xFF;
		if (b < 0x80)
			return 1;
		if (b < 0xC0)
			return 2;
		if (b < 0xE0)
			return 3;
		if (b < 0xF0)
			return 4;
		return 5;
	}

	/**
	 * Compares two encoded IDs in document order: unsigned bytes, an ancestor before its
	 * descendants.
	 */
	public static int compare(final byte[] value1, final byte[] value2) {
		final int c = XTCcalc.compareAsPrefix(value1, value2);
		return (c != 0) ? c : value1.length - value2.length;
	}

	/**
	 * Compares the encoded ID value2 with the prefix value1: 0 if value1 is a prefix of value2
	 * (i.e., value2 is value1 or lies in its subtree), otherwise the order of value1 to the
	 * first bytes of value2.
	 */
	public static int compareAsPrefix(final byte[] value1, final byte[] value2) {
		final int c = XTCcalc.compareAsPrefix(value1, value2);
		return (c != 0) ? c : (value1.length <= value2.length) ? 0 : 1;
	}

	// ------------------------------------------------------------------
	// access
	// ------------------------------------------------------------------

	public DocID getDocID() {
		return docID;
	}

	public int getLevel() {
		return level;
	}

	public int getNumberOfDivisions() {
		return divisionValues.length;
	}

	public int[] getDivisionValues() {
		return divisionValues;
	}

	public int getDivisionValue(final int division) throws DocumentException {
		if (division < 0 || division >= divisionValues.length)
			throw new DocumentException("Invalid division number '%s'.", division);
		return divisionValues[division];
	}

	/**
	 * Whether this is the ID of a document node (no divisions).
	 */
	public boolean isDocument() {
		return divisionValues.length == 0;
	}

	// ------------------------------------------------------------------
	// relations (handed on to the client side ID)
	// ------------------------------------------------------------------

	public boolean isSelfOf(final XTCdeweyID deweyID) {
		return equals(deweyID);
	}

	/**
	 * Whether this is an attribute of the given element (its ID with the attribute root and one
	 * more division).
	 */
	public boolean isAttributeOf(final XTCdeweyID deweyID) {
		final int length = deweyID.divisionValues.length;
		if (!isAttribute() || divisionValues.length != length + 2 || !sameDocument(deweyID))
			return false;
		for (int i = 0; i < length; i++) {
			if (divisionValues[i] != deweyID.divisionValues[i])
				return false;
		}
		return true;
	}

	public boolean isAncestorOf(final XTCdeweyID deweyID) {
		return sameDocument(deweyID) && delegate().isAncestorOf(deweyID.delegate());
	}

	public boolean isAncestorOrSelfOf(final XTCdeweyID deweyID) {
		return equals(deweyID) || isAncestorOf(deweyID);
	}

	public boolean isParentOf(final XTCdeweyID deweyID) {
		return sameDocument(deweyID) && delegate().isParentOf(deweyID.delegate());
	}

	public boolean isChildOf(final XTCdeweyID deweyID) {
		return deweyID.isParentOf(this);
	}

	public boolean isDescendantOf(final XTCdeweyID deweyID) {
		return deweyID.isAncestorOf(this);
	}

	public boolean isDescendantOrSelfOf(final XTCdeweyID deweyID) {
		return deweyID.isAncestorOrSelfOf(this);
	}

	/**
	 * Whether both IDs have the same parent and are not the same (attributes are siblings of
	 * attributes only).
	 */
	public boolean isSiblingOf(final XTCdeweyID deweyID) {
		if (isAttribute() != deweyID.isAttribute() || isAttributeRoot() || deweyID.isAttributeRoot())
			return false;
		final XTCdeweyID parent = getParentDeweyID();
		final XTCdeweyID otherParent = deweyID.getParentDeweyID();
		return parent != null && parent.equals(otherParent) && !equals(deweyID);
	}

	public boolean isPrecedingSiblingOf(final XTCdeweyID deweyID) {
		return isSiblingOf(deweyID) && compareTo(deweyID) < 0;
	}

	public boolean isFollowingSiblingOf(final XTCdeweyID deweyID) {
		return isSiblingOf(deweyID) && compareTo(deweyID) > 0;
	}

	public boolean isPrecedingOf(final XTCdeweyID deweyID) {
		return sameDocument(deweyID) && delegate().isPrecedingOf(deweyID.delegate());
	}

	public boolean isFollowingOf(final XTCdeweyID deweyID) {
		return sameDocument(deweyID) && delegate().isFollowingOf(deweyID.delegate());
	}

	/**
	 * Whether this is an attribute (below the attribute root, division 1, of an element).
	 */
	public boolean isAttribute() {
		return divisionValues.length > 2 && divisionValues[divisionValues.length - 2] == rootNodeDivisionValue;
	}

	/**
	 * Whether this is the attribute root of an element (its last division is 1).
	 */
	public boolean isAttributeRoot() {
		return divisionValues.length > 1 && divisionValues[divisionValues.length - 1] == rootNodeDivisionValue;
	}

	public boolean isString() {
		return delegate().isString();
	}

	public boolean isAttributeRootOrString() {
		return isAttributeRoot();
	}

	/**
	 * Returns the ancestor (or self) at the given level, null if there is none.
	 */
	public XTCdeweyID getAncestorDeweyID(final int level) {
		if (level < 0 || level > this.level) {
			return null;
		}
		return wrap(delegate().getAncestorDeweyID(level));
	}

	/**
	 * Returns the ancestors from the root down to the parent; null for the root.
	 */
	public XTCdeweyID[] getAncestors() {
		if (level <= 0) {
			return null;
		}
		final xtc.driver.XTCdeweyID[] ancestors = delegate().getAncestors();
		final XTCdeweyID[] result = new XTCdeweyID[ancestors.length];
		for (int i = 0; i < ancestors.length; i++) {
			result[i] = wrap(ancestors[i]);
		}
		return result;
	}

	public XTCdeweyID getLCA(final XTCdeweyID deweyID) {
		return wrap(delegate().getLCA(deweyID.delegate()));
	}

	public boolean isLCA(final XTCdeweyID deweyID) {
		return delegate().isLCA(deweyID.delegate());
	}

	/**
	 * Returns the ID of the parent, null for the root element and the document node. The parent
	 * of an attribute (and of the attribute root) is its element.
	 */
	public XTCdeweyID getParentDeweyID() {
		if (level <= 0) {
			return null;
		}
		if (isAttribute())
			return new XTCdeweyID(docID, divisionValues, divisionValues.length - 2);
		return wrap(delegate().getParentDeweyID());
	}

	private boolean sameDocument(final XTCdeweyID deweyID) {
		return (docID == null) ? deweyID.docID == null : docID.equals(deweyID.docID);
	}

	// ------------------------------------------------------------------
	// object methods
	// ------------------------------------------------------------------

	/**
	 * Document order: first by document, then by divisions.
	 */
	@Override
	public int compareTo(final XTCdeweyID deweyID) {
		if (!sameDocument(deweyID)) {
			if (docID == null)
				return -1;
			if (deweyID.docID == null)
				return 1;
			return docID.compareTo(deweyID.docID);
		}
		final int length = Math.min(divisionValues.length, deweyID.divisionValues.length);
		for (int i = 0; i < length; i++) {
			if (divisionValues[i] != deweyID.divisionValues[i]) {
				return (divisionValues[i] < deweyID.divisionValues[i]) ? -1 : 1;
			}
		}
		return divisionValues.length - deweyID.divisionValues.length;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof XTCdeweyID))
			return false;
		final XTCdeweyID other = (XTCdeweyID) obj;
		return sameDocument(other) && Arrays.equals(divisionValues, other.divisionValues);
	}

	@Override
	public int hashCode() {
		return (docID != null) ? delegate().hashCode() : Arrays.hashCode(divisionValues);
	}

	/**
	 * "docID:1.3.5"; without a document ID only the divisions.
	 */
	@Override
	public String toString() {
		final String id = delegate().toString();
		return (docID != null) ? id : id.substring(id.indexOf(xtc.driver.XTCdeweyID.documentSeparator) + 1);
	}
}
