package xtc.server.xmlSvc2.xqueryCompiler.types;

/**
 * Interface for all types of the xquery-compiler type system: item types, sequence types and
 * choice types.
 * 
 *
 */
public interface XTCxqueryType {

    /**
     * String representation of an xquery-compiler type.
     */
    public String toString ();

    /**
     * Unlike the overload below, this takes no base type to check against.
     */
    public boolean isItemType ();

    /**
     * Checks if this type is an item type (or contains only item types) with the base type
     * <code>baseType</code>.
     */
    public boolean isItemType (final int baseType);

    public boolean isSequenceType ();

    public boolean isChoiceType ();

    public boolean isEmptySequenceType ();

    public boolean isNoneChoiceType ();

    public boolean isNumericType ();

    public boolean isAnyAtomic ();

    public boolean isAnyKind ();

    public boolean isNodeSequence ();

    public boolean isAtomicSequence ();

    /**
     * Takes a base type like isItemType(int).
     */
    public boolean isPlainSequence (final int baseType);

    /**
     * Returns information about the occurence indicator.
     */
    public int getQuantifier ();

    /**
     * Returns an equivalent choice type.
     */
    public XTCxqueryChoiceType prime ();

    /**
     * Checks if this type matches <code>t2</code>.
     */
    public boolean matches (final XTCxqueryType t2);

    /**
     * Checks if this type has a subtype <code>t2</code>.
     */
    public boolean hasSubtype (final XTCxqueryType t2);
}
