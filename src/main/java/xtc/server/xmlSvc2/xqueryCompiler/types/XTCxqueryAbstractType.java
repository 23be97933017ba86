package xtc.server.xmlSvc2.xqueryCompiler.types;

/**
 * Abstract class for al xquery-compiler type system types.
 * 
 *
 */
public abstract class XTCxqueryAbstractType implements XTCxqueryType {

    /**
     * String representation of an xquery-compiler type.
     */
    abstract public String toString ();
    
    /**
     * Every predicate here defaults to false. Subclasses override only the ones that apply to
     * them; a choice type overrides each one by asking all of its members.
     */
    public boolean isItemType () {
        return false;
    }
    
    public boolean isItemType (final int baseType) {
      return false;
    }
    
    public boolean isSequenceType () {
        return false;
    }
    
    public boolean isChoiceType () {
        return false;
    }
    
    public boolean isEmptySequenceType () {
        return false;
    }
    
    public boolean isNoneChoiceType () {
        return false;
    }
    
    public boolean isNumericType () {
        return false;
    }
    
    public boolean isAnyAtomic () {
        return false;
    }
    
    public boolean isAnyKind () {
        return false;
    }
    
    public boolean isNodeSequence () {
        return false;
    }
    
    public boolean isAtomicSequence () {
        return false;
    }
    
    public boolean isPlainSequence(final int baseType) {
        return false;
    }
    
    /**
     * Returns information about the occurence indicator.
     */
    public int getQuantifier () {
        // A type with no occurrence information of its own reports the widest quantifier, zero or
        // many.
        return XTCxquerySequenceType.ZERO_OR_MANY_OCC;
    }
    
    /**
     * Returns an equivalent choice type.
     * @return choice type
     */
    abstract public XTCxqueryChoiceType prime ();
    
    /**
     * Checks if this type matches <code>t2</code>.
     * @param t2
     *      the type to check
     * @return
     *      true if this matches t2
     */
    public boolean matches (final XTCxqueryType t2) {
        // By default nothing matches, not even the same object, unless a subclass overrides this.
        return false;
    }
    
    /**
     * Checks if this type has a subtype <code>t2</code>.
     * @param t2
     *      the type to check
     * @return
     *      true if this has the subtype
     */
    public boolean hasSubtype (final XTCxqueryType t2) {
        // we say correct too much
        return true;
    }
    
}
