package xtc.driver;

import java.io.Serializable;
import java.text.ParseException;

/**
 * Identifier used in XTC.
 */
public final class XTCdeweyID implements Serializable {
	/**
	 * Changing this value makes IDs serialized with the old value unreadable.
	 */
	private static final long serialVersionUID = 23L;

	/** The Constant documentSeparator. */
	public static final String documentSeparator = ":";

	/** The Constant divisionSeparator. */
	public static final String divisionSeparator = ".";

	/** The root node division value. */
	public static final int rootNodeDivisionValue = 1;
	/** The root node division value in string representation. */
	public static final String rootNodeDivisionValueStr = Integer.toString(rootNodeDivisionValue);

	/** The attribute root division value. */
	public static final int attributeRootDivisionValue = 1;

	/** The string node division value. */
	public static final int stringNodeDivisionValue = 1;

	/** The virtual name node division value. */
	public static final int virtualNameNodeDivisionValue = 0;

	/** The document ID. */
	private final DocID docID;

	/** The division values */
	private final int[] divisionValues;

	/** The level. */
	private final int level;

	/**
	 * Constructs a local RootID
	 * 
	 * @param docID The local document identifier. Must not be <code>null</code>.
	 */
	public XTCdeweyID(final DocID docID) {
		// A root ID has no division values and level 0.
		this.docID = docID;
		this.divisionValues = new int[0];
		this.level = 0;
	}

	/**
	 * Constructs an XTCdeweyID using a document identifier and the division value
	 * part...
	 * 
	 * @param docID          The local document identifier. Must not be
	 *                       <code>null</code>.
	 * @param divisionValues The division value string with '.' as divider.
	 * @throws ParseException If division value conversion fails.
	 */
	public XTCdeweyID(final DocID docID, final String divisionValues) throws ParseException {
		this.docID = docID;
		this.divisionValues = parseDivisionValues(divisionValues);
		// The level is derived from the odd division values; see calcLevel.
		this.level = calcLevel(this.divisionValues);
	}

	/**
	 * Constructs an XTCdeweyID using a string representation of the XTCdeweyID.
	 * 
	 * @param deweyID The XTCdewey ID as string begining with an arbitrary document
	 *                identifier, followed by ':' and a division value string with
	 *                '.' as divider.
	 * @throws ParseException If division value conversion fails.
	 */
	public XTCdeweyID(final String deweyID) throws ParseException {
		final int docSepPosition = deweyID.indexOf(documentSeparator);
		if (docSepPosition == -1)
			throw new ParseException("No document separator found.", 0);

		this.docID = DocID.parse(deweyID.substring(0, docSepPosition));
		final String divisionValues = deweyID.substring(docSepPosition + 1);
		this.divisionValues = parseDivisionValues(divisionValues);
		this.level = calcLevel(this.divisionValues);
	}

	/**
	 * Converts the given string to an array of integers storing the division values
	 * of a Dewey ID.
	 * 
	 * @param divisionPart The division value string with '.' as divider.
	 * @return The converted division values.
	 */
	private final int[] parseDivisionValues(String divisionPart) throws ParseException {
		if (divisionPart.isEmpty())
			return new int[0];
		/* add division separator if needed to get better parsing result */
		if (divisionPart.charAt(divisionPart.length() - 1) != '.')
			divisionPart += '.';

		// split drops trailing empty strings, so "1.3." and "1.3" both yield [1,3]. An empty
		// division inside, as in "1..3", raises ParseException.
		final String[] divisions = divisionPart.split("\\" + divisionSeparator);
		final int[] divisionValues = new int[divisions.length];

		int i = 0;
		for (final String division : divisions)
			try {
				divisionValues[i++] = Integer.parseInt(division);
			} catch (final NumberFormatException e) {
				throw new ParseException(String.format("Invalid division value '%s'.", division), 0);
			}

		return divisionValues;
	}

	/**
	 * Calculates the level of an element node in its document tree
	 * 
	 * @param divisionValues The divison values used for Dewey ID representation.
	 * @return The level in document tree.
	 */
	private static final int calcLevel(final int[] divisionValues) {
		int i, level = (divisionValues.length == 0) ? 0 : -1;
		for (i = 0; i < divisionValues.length; ++i) {
			// The first division counts as level 0. Later odd values add one level, except the
			// value 1, which adds none after position 0. For example, [1,3,4,5] gives level 2.
			if ((divisionValues[i] % 2) == 1 && (divisionValues[i] != 1 || i == 0))
				level++;
		}
		return level;
	}

	/**
	 * Constructs an XTCdeweyID using a document identifier and division values array (all division values)
	 * 
	 * @param docID          The local document identifier. Must not be
	 *                       <code>null</code>.
	 * @param divisionValues The division values array.
	 */
	public XTCdeweyID(final DocID docID, final int divisionValues[], final int length) {
		this(docID, divisionValues, length, false);
	}

	/*
	 * Copies the first length division values; the elementless flag is not used.
	 */
	@Deprecated
	public XTCdeweyID(final DocID docID, final int divisionValues[], final int length, final boolean elementless) {
		this.docID = docID;

		// Only the first length values are copied, so the new ID never shares the caller's array.
		this.divisionValues = new int[length];

		// The first division counts as level 0. Later odd values add one level, except the value
		// 1, which adds none after position 0. For example, [1,3,4,5] gives level 2.
		int i, level = -1;
		for (i = 0; i < length; ++i) {
			this.divisionValues[i] = divisionValues[i];
			if (divisionValues[i] % 2 == 1) {
				if (divisionValues[i] != 1 || i == 0) {
					++level;
				}
			}
		}
		this.level = level;
	}

	/**
	 * Constructs an XTCdeweyID using a document identifier and division values array (all division values).
	 *
	 * @param docID          The local document identifier. Must not be
	 *                       <code>null</code>.
	 * @param divisionValues The division values array.
	 */
	public XTCdeweyID(final DocID docID, final int divisionValues[]) {
		this(docID, divisionValues, divisionValues.length);
	}

	@Deprecated
	public XTCdeweyID(final DocID docID, final int divisionValues[], final boolean elementless) {
		this(docID, divisionValues, divisionValues.length, elementless);
	}

	/**
	 * Returns the document identifier.
	 * 
	 * @return The document identifier.
	 */
	public DocID getDocID() {
		return this.docID;
	}

	/**
	 * Returns the depth of the Dewey ID in the document tree.
	 * 
	 * @return The depth.
	 */
	public int getLevel() {
		return this.level;
	}

	/**
	 * Returns the number of division values.
	 * 
	 * @return The number of division values.
	 */
	public int getNumberOfDivisions() {
		return this.divisionValues.length;
	}

	/**
	 * Returns the division values array.
	 * 
	 * @return The division values array.
	 */
	public int[] getDivisionValues() {
		return this.divisionValues;
	}

	/**
	 * Returns the division value at the given index.
	 * 
	 * @param division The index.
	 * @return The division value at the given index.
	 * @throws XTCexception If the division value array has not enough elements.
	 */
	public int getDivisionValue(final int division) throws XTCexception {
		if (division >= this.divisionValues.length)
			throw new XTCexception(String.format("Invalid division number '%s'.", division));
		return this.divisionValues[division];
	}

	/**
	 * Returns the Dewey ID representation as string.
	 * 
	 * @return The Dewey ID representation as string.
	 */
	@Override
	public String toString() {
		final StringBuilder deweyID = new StringBuilder();
		deweyID.append(this.docID);
		deweyID.append(documentSeparator);
		for (int i = 0; i < divisionValues.length; ++i) {
			if (i != 0)
				deweyID.append(divisionSeparator);
			deweyID.append(this.divisionValues[i]);
		}
		return deweyID.toString();
	}

	/**
	 * Compares this XTcDeweyID with the given XTcDeweyID.
	 * 
	 * @param deweyID The XTcDeweyID to compare with.
	 * @return The number 0 if the given XTcDeweyID is equal to this XTCdeweyID;
	 *         -1 if the given XTcDeweyID is a sibling of this XTcDeweyID left from
	 *         this one; 1 if the given XTcDeweyID is a sibling of this XTcDeweyID
	 *         right from this one.
	 **/
	public int compareTo(final XTCdeweyID deweyID) {
		if (!docID.equals(deweyID.docID))
			return -1;

		int[] thisValues = this.divisionValues;
		int[] otherValues = deweyID.divisionValues;

		// Divisions are compared up to the shorter length. When one ID is a prefix of the other,
		// the shorter one sorts first. For example, [1,3] against [1,3,5] gives -1, and [1,5]
		// against [1,3,5] gives 1.
		if (thisValues.length <= otherValues.length) {
			for (int i = 0; i < thisValues.length; i++) {
				int divValue = thisValues[i];
				int otherValue = otherValues[i];
				if (divValue < otherValue)
					return -1;
				else if (divValue > otherValue)
					return 1;
			}

			return (this.divisionValues.length == deweyID.divisionValues.length) ? 0 : -1;

		} else {
			for (int i = 0; i < otherValues.length; i++) {
				int divValue = thisValues[i];
				int otherValue = otherValues[i];
				if (divValue < otherValue)
					return -1;
				else if (divValue > otherValue)
					return 1;
			}
			return 1;
		}
	}

	/**
	 * Checks whether this XTCDeweyID is equal to the given XTCdeweyID.
	 * 
	 * @param deweyID The XTCdeweyID to compare with.
	 * @return Boolean value: equal or not.
	 */
	public boolean isSelfOf(final XTCdeweyID deweyID) {
		if (this.compareTo(deweyID) == 0)
			return true;
		else
			return false;
	}

	/**
	 * Checks whether this XTcDeweyID represents an attribute child of the given
	 * XTcDeweyID,
	 * 
	 * @param deweyID The XTcDeweyID to compare with.
	 * @return True if the XTcDeweyID represents an attribute child of the given
	 *         XTcDeweyID; false otherwise.
	 **/
	public boolean isAttributeOf(final XTCdeweyID deweyID) {
		// The parent must be an attribute root or string node (last division 1), and that node's
		// parent must be the given ID. For example, [1,3,1,3] is an attribute of [1,3].
		XTCdeweyID parentDeweyID = this.getParentDeweyID();
		if (parentDeweyID == null)
			return false;
		if (!parentDeweyID.isAttributeRootOrString())
			return false;

		XTCdeweyID elementDeweyID = parentDeweyID.getParentDeweyID();
		if (elementDeweyID == null)
			return false;
		if (!elementDeweyID.isSelfOf(deweyID))
			return false;

		return true;
	}

	/**
	 * Checks whether this XTcDeweyID is an ancestor of the given XTcDeweyID.
	 * 
	 * @param deweyID The XTCdeweyID to compare with.
	 * @return True if this XTcDeweyID is an ancestor of the given XTCdeweyID; false
	 *         otherwise.
	 **/
	public boolean isAncestorOf(final XTCdeweyID deweyID) {
		// An ancestor needs strictly fewer divisions and a matching prefix, so an ID is never its
		// own ancestor.
		if (this.divisionValues.length >= deweyID.divisionValues.length)
			return false;

		// check document identifier
		if (!this.docID.equals(deweyID.docID))
			return false;

		// check the other division values
		int[] thisValues = this.divisionValues;
		int[] otherValues = deweyID.divisionValues;

		for (int i = 0; i < thisValues.length; i++) {
			if (thisValues[i] != otherValues[i])
				return false;
		}

		return true;
	}

	/**
	 * Checks whether this XTcDeweyID is equal to or an ancestor of the given
	 * XTcDeweyID.
	 * 
	 * @param deweyID The XTCdeweyID to compare with.
	 * @return True if this XTcDeweyID is equal to or an ancestor of the given
	 *         XTCdeweyID; false otherwise.
	 **/
	public boolean isAncestorOrSelfOf(final XTCdeweyID deweyID) {
		if (this.isSelfOf(deweyID))
			return true;

		if (this.divisionValues.length >= deweyID.divisionValues.length)
			return false;

		// check document identifier
		if (!this.docID.equals(deweyID.docID))
			return false;

		// check the other division values
		for (int i = 0; i < divisionValues.length; i++) {
			if (this.divisionValues[i] != deweyID.divisionValues[i])
				return false;
		}

		return true;
	}

	/**
	 * Checks whether this XTcDeweyID represents a parent of the given XTcDeweyID.
	 * 
	 * @param deweyID The XTCdeweyID to compare with.
	 * @return True if this XTcDeweyID represents a parent of the given XTcDeweyID;
	 *         false otherwise.
	 **/
	public boolean isParentOf(final XTCdeweyID deweyID) {
		// && binds tighter than ||, so this is either (one level up and an ancestor) or (the given
		// ID is an attribute owned by this one).
		if ((this.level == (deweyID.level - 1)) && isAncestorOf(deweyID) || deweyID.isAttribute()
				&& deweyID.isAttributeOf(this))
			return true;
		else
			return false;
	}

	/**
	 * Checks whether this XTcDeweyID represents a preceding sibling of the given
	 * XTcDeweyID.
	 * 
	 * @param deweyID The XTCdeweyID to compare with.
	 * @return True if this XTcDeweyID represents a preceding sibling of the given
	 *         XTcDeweyID; false otherwise.
	 **/
	public boolean isPrecedingSiblingOf(final XTCdeweyID deweyID) {
		// Root IDs have no parent and so no siblings.
		if ((getParentDeweyID() == null) || (deweyID.getParentDeweyID() == null))
			return false;

		if (this.compareTo(deweyID) < 0 && this.getParentDeweyID().isSelfOf(deweyID.getParentDeweyID()))
			return true;
		else
			return false;
	}

	/**
	 * Checks whether this XTcDeweyID represents a preceding node of the given
	 * XTcDeweyID.
	 * 
	 * @param deweyID The XTCdeweyID to compare with.
	 * @return True if this XTcDeweyID represents a preceding node of the given
	 *         XTcDeweyID; false otherwise.
	 **/
	public boolean isPrecedingOf(final XTCdeweyID deweyID) {
		if (!docID.equals(deweyID.docID))
			return false;

		// Ancestors also sort before this ID in compareTo, so they are excluded explicitly.
		if (this.compareTo(deweyID) < 0 && !isAncestorOf(deweyID))
			return true;
		else
			return false;
	}

	/**
	 * Checks whether this XTcDeweyID represents a following sibling of the given
	 * XTcDeweyID.
	 * 
	 * @param deweyID The XTCdeweyID to compare with.
	 * @return True if this XTcDeweyID represents a following sibling of the given
	 *         XTcDeweyID; false otherwise.
	 **/
	public boolean isFollowingSiblingOf(final XTCdeweyID deweyID) {
		if ((getParentDeweyID() == null) || (deweyID.getParentDeweyID() == null))
			return false;

		if (this.compareTo(deweyID) > 0 && this.getParentDeweyID().isSelfOf(deweyID.getParentDeweyID()))
			return true;
		else
			return false;
	}

	/**
	 * Checks whether this XTcDeweyID represents a following node of the given
	 * XTcDeweyID.
	 * 
	 * @param deweyID The XTCdeweyID to compare with.
	 * @return True if this XTcDeweyID represents a following node of the given
	 *         XTcDeweyID; false otherwise.
	 **/
	public boolean isFollowingOf(final XTCdeweyID deweyID) {
		if (!this.docID.equals(deweyID.docID))
			return false;

		// Descendants sort after their ancestors, so ancestry in both directions is excluded.
		if (this.compareTo(deweyID) > 0 && !isAncestorOf(deweyID) && !deweyID.isAncestorOf(this))
			return true;
		else
			return false;
	}

	/**
	 * Checks whether this XTcDeweyID represents a child of the given XTcDeweyID.
	 * 
	 * @param deweyID The XTCdeweyID to compare with.
	 * @return True if this XTcDeweyID represents a child of the given XTcDeweyID;
	 *         false otherwise.
	 **/
	public boolean isChildOf(final XTCdeweyID deweyID) {
		return deweyID.isParentOf(this);
	}

	/**
	 * Checks whether this XTcDeweyID represents a descendant of the given
	 * XTcDeweyID.
	 * 
	 * @param deweyID The XTCdeweyID to compare with.
	 * @return True if this XTcDeweyID represents a descendant of the given
	 *         XTcDeweyID; false otherwise.
	 **/
	public boolean isDescendantOf(final XTCdeweyID deweyID) {
		return deweyID.isAncestorOf(this);
	}

	/**
	 * Checks whether this XTcDeweyID represents a descendant or self of the given
	 * XTCdeweyID.
	 * 
	 * @param deweyID The XTCdeweyID to compare with.
	 * @return True if this XTcDeweyID represents a descendant of the given
	 *         XTcDeweyID; false otherwise.
	 **/
	public boolean isDescendantOrSelfOf(final XTCdeweyID deweyID) {
		if (deweyID.isAncestorOf(this) || deweyID.isSelfOf(this))
			return true;
		else
			return false;
	}

	/**
	 * Checks whether this XTcDeweyID represents an attribute.
	 * 
	 * @return True if this XTcDeweyID represents an attribute; false otherwise.
	 **/
	public boolean isAttribute() {
		// The second-to-last division must be 1 and there must be at least three divisions. For
		// example, [1,3,1,3] qualifies.
		if (level > 0 && divisionValues.length > 2 && divisionValues[divisionValues.length - 2] == 1)
			return true;
		else
			return false;
	}

	/**
	 * Checks whether this XTCdewey represents an attribute root.
	 * 
	 * @return True if this XTCdeweyID represents an attribute root; false otherwise.
	 **/
	public boolean isAttributeRoot() {
		// The last division must be 1. For example, [1,3,1] qualifies.
		if (level > 0 && divisionValues.length > 1 && divisionValues[divisionValues.length - 1] == 1)
			return true;
		else
			return false;
	}

	/**
	 * Checks whether this XTCdeweyID represents a string container
	 * 
	 * @return True if this XTCdeweyID represents a string container; false
	 *         otherwise.
	 **/
	public boolean isString() {
		// Same last-division test as isAttributeRoot but requiring at least three divisions, so
		// [1,3,1] satisfies both.
		if (level > 0 && divisionValues.length > 2 && divisionValues[divisionValues.length - 1] == 1)
			return true;
		else
			return false;
	}

	/**
	 * Checks whether this XTCdeweyID represents an attribute root or a string
	 * container
	 * 
	 * @return True if this XTCdeweyID represents an attribute root or a string
	 *         container; false otherwise.
	 **/
	public boolean isAttributeRootOrString() {
		// level > 0 is tested first, which keeps an ID with no divisions from indexing position
		// -1.
		if (level > 0 && ((divisionValues[divisionValues.length - 1] == 1)
				|| divisionValues[divisionValues.length - 1] == 1))
			return true;
		else
			return false;
	}

	/**
	 * Returns the XTCdeweyID of a particular ancestor specified by the argument.
	 * 
	 * @param level The level of the ancestor.
	 * @return The XTCdeweyID of the ancestor; null if there is no ancestor at a
	 *         particular level.
	 **/
	public XTCdeweyID getAncestorDeweyID(final int level) {
		// The same level returns a copy. A root ID, or a request deeper than this ID, returns
		// null.
		if (this.level == level)
			return new XTCdeweyID(docID, divisionValues, divisionValues.length);
		else if (this.level == 0 || this.level < level)
			return null;

		int currDivision = 0;
		// Steps past level+1 odd divisions, skipping even ones in between. For [1,3,4,5], level 1
		// gives [1,3] and level 0 gives [1].
		for (int i = 0; i <= level; i++) {
			while (divisionValues[currDivision] % 2 == 0) {
				currDivision++;
			}
			currDivision++;
		}

		return new XTCdeweyID(docID, divisionValues, currDivision);
	}

	/**
	 * Returns the XTCdeweyIDs of all ancestors of this.
	 * 
	 * @return The XTCdeweyIDs of the ancestors; an empty array, if there are no
	 *         ancestors; null if the XTCdeweyID is a root ID.
	 **/
	public XTCdeweyID[] getAncestors() {
		// A root ID returns null rather than an empty array.
		if (this.level == 0)
			return null;

		XTCdeweyID id = this;
		XTCdeweyID ancestors[] = new XTCdeweyID[level];

		// Filled backward, so the last index holds the parent and index 0 the most distant
		// ancestor.
		for (int i = this.level; i > 0; i--) {
			ancestors[i - 1] = id.getParentDeweyID();
			id = id.getParentDeweyID();
		}

		return ancestors;
	}

	/**
	 * Returns the XTCdeweyIDs of all ancestors which are located between an
	 * ancestor specified by the given XTCdeweyID and this.
	 * 
	 * @param lca The XTCdeweyID specifying an ancestor.
	 * @return The XTCdeweyIDs of the ancestors; an empty array, if there are no
	 *         ancestors; null if the given XTCdeweyID specifies no ancestor.
	 **/
	public XTCdeweyID[] getAncestors(final XTCdeweyID lca) {

		if (!lca.isAncestorOf(this))
			return null;

		XTCdeweyID id = this;

		// Only the ancestors strictly between lca and this ID are returned. For example, level 4
		// under an lca at level 1 gives 2 entries.
		XTCdeweyID ancestors[] = new XTCdeweyID[level - lca.getLevel() - 1];
		for (int i = ancestors.length; i > 0; i--) {
			ancestors[i - 1] = id.getParentDeweyID();
			id = id.getParentDeweyID();
		}

		return ancestors;
	}

	/**
	 * Checks whether this XTCdeweyID is equal to the Lowest Common Ancestor of the
	 * given XTCdeweyID.
	 * 
	 * @param id The XTCdeweyID to compare with.
	 * @return True if this XTCdeweyID is the LCA of this and of the given XTCdewID;
	 *         false otherwise.
	 **/
	public boolean isLCA(final XTCdeweyID id) {
		XTCdeweyID lca = getLCA(id);

		// Compares by string form, so the document ID and every division must match. The test is
		// on this ID, which must equal the computed common prefix.
		if (lca.toString().equals(this.toString()))
			return true;
		else
			return false;
	}

	/**
	 * Returns the Lowest Common Ancestor of this and of the given XTCdeweyID.
	 * 
	 * @param id The XTCdeweyID to compare with.
	 * @return The LCA of this and of the given XTCdewID.
	 **/
	public XTCdeweyID getLCA(final XTCdeweyID id) {
		int common_length = 0;
		int search_area = getNumberOfDivisions();

		if (id.divisionValues.length < search_area)
			search_area = id.divisionValues.length;

		for (int i = 0; i < search_area; i++) {
			if (id.divisionValues[i] != divisionValues[i])
				break;
			common_length++;
		}

		// The shared prefix is trimmed back until it ends on an odd division. For [1,3,4,5] and
		// [1,3,4,7], the prefix [1,3,4] becomes [1,3].
		while (divisionValues[common_length - 1] % 2 == 0) {
			common_length--;
		}

		return new XTCdeweyID(docID, divisionValues, common_length);
	}

	/**
	 * Returns the parent XTCdeweyID of this XTCdeweyID
	 * 
	 * @return The parent XTCdeweyID of; null if this XTCdeweyID has no parent
	 *         XTCdeweyID.
	 **/
	public XTCdeweyID getParentDeweyID() {
		if (this.level == 0)
			return null;

		int i;
		// Scans back from the second-to-last division past even values; the parent ends at the
		// first odd value found. For example, [1,3,4,5] and [1,3,5] both give [1,3].
		for (i = divisionValues.length - 2; i >= 0 && divisionValues[i] % 2 == 0; i--) {
		}

		return new XTCdeweyID(docID, divisionValues, i + 1);
	}

	/**
	 * Calculates and returns the hash code for a particular modulo value.
	 * 
	 * @param max The modulo value.
	 * @return The hash code.
	 **/
	public int hashCode(final int max) {
		int hashCode;

		// Each step is reduced modulo max. Division index 0 is left out of both loops.
		hashCode = this.docID.hashCode() % max;

		for (int i = 1; i < this.divisionValues.length; i++) {
			hashCode *= this.divisionValues[i] * this.divisionValues[i] * this.level;
			hashCode %= max;
		}

		for (int i = 1; i < this.divisionValues.length; i++) {
			hashCode += this.divisionValues[i] * (i);
		}

		hashCode = hashCode % max;

		// A negative document hash or int overflow can leave a negative remainder; flipping the
		// sign puts the result in 0..max-1.
		if (hashCode < 0) {
			hashCode *= -1;
		}

		return hashCode;
	}

	/**
	 * Calculates and returns the hash code value for this object.
	 * 
	 * @return the hash code.
	 **/
	@Override
	public int hashCode() {
		// The modulus 5000000 keeps hash codes in 0..4999999.
		return this.hashCode(5000000);
	}

	/**
	 * Checks whether the given object is an XTCdeweyID with the same document
	 * identifier and division values.
	 * 
	 * @param obj The object to compare with.
	 * @return True if equal; false otherwise.
	 **/
	@Override
	public boolean equals(final Object obj) {
		return (obj instanceof XTCdeweyID) && this.compareTo((XTCdeweyID) obj) == 0;
	}

}
