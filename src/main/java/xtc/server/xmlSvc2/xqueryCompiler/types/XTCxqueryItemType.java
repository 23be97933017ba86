/*
 * Models a single type code from AtomicTypeFactory and answers type questions about it. The
 * classification methods use switches to group codes into numeric, atomic and node kinds. matches
 * compares codes directly, or asks a choice type whether it contains this one. hasSubtype treats
 * ANY_ATOMIC, NODE and ITEM as wildcards over those kinds, while other codes need an exact match.
 */
package xtc.server.xmlSvc2.xqueryCompiler.types;

/**
 * This class represents an item type of the internal type system of 
 * xquery-compiler . E.g. <code>element</code> or <code>node</code>.
 * 
 *
 */

public class XTCxqueryItemType extends XTCxqueryAbstractType 
  implements XTCxqueryType {
    
    /**
     * Holds any int, with no check that it is a declared code; ITEM, NODE and EMPTY print as an
     * empty string because getBaseTypeName has no case for them.
     */
    int baseType;

    public XTCxqueryItemType (final int baseType) {
        this.baseType = baseType;
    }

    public String toString () {
        return AtomicTypeFactory.getBaseTypeName(baseType);
    }
    
    public boolean isItemType () {
        return true;
    }
    
    /**
     * Checks if this type is an itemType and if the base type matches <code>baseType</code>.
     * @param baseType
     *      type to check
     * @return
     *      true if this is a itemType and type matches <code>baseType</code>.
     */
    public boolean isItemType (final int baseType) {
      if (this.baseType == baseType) {
        return true;
      } else {
        return false;
      }
    }

    public int getBaseType () {
        return baseType;
    }
    
    public boolean isNumericType () {
        switch (baseType) {
            case AtomicTypeFactory.INTEGER:
            case AtomicTypeFactory.DOUBLE:
            case AtomicTypeFactory.DECIMAL:
                return true;
            default:
                return false;
        }
    }
    
    public boolean isAnyAtomic () {
        switch (baseType) {
            case AtomicTypeFactory.STRING:
            case AtomicTypeFactory.INTEGER:
            case AtomicTypeFactory.BOOLEAN:
            case AtomicTypeFactory.DOUBLE:
            case AtomicTypeFactory.DECIMAL:
            case AtomicTypeFactory.UNTYPED_ATOMIC:
            case AtomicTypeFactory.ANY_ATOMIC:
                return true;
            default:
                return false;
        }
    }
    
    public boolean isAnyKind () {
        switch (baseType) {
            case AtomicTypeFactory.DOCUMENT_NODE:
            case AtomicTypeFactory.ATTRIBUTE_NODE:
            case AtomicTypeFactory.ELEMENT_NODE:
            case AtomicTypeFactory.TEXT_NODE:
            case AtomicTypeFactory.NODE:
            case AtomicTypeFactory.UNTYPED_ANY:
                return true;
            default:
                return false;  
        }
    }
    
    public XTCxqueryChoiceType prime () {
        XTCxqueryType[] typeArray = {this};
        return new XTCxqueryChoiceType(typeArray);
    }
    
    public boolean matches(final XTCxqueryType t2) {
        if (t2 == null) {
            return false;
        } else if (t2.isChoiceType()) {
            return ((XTCxqueryChoiceType)t2).contains(this);
        } else if (t2.isItemType()) {
            if (baseType == ((XTCxqueryItemType)t2).getBaseType()) {
                return true;
            }
        }
        
        return false;
    }
    
    public boolean hasSubtype(final XTCxqueryType t2) {
        if (t2.isChoiceType()) {
            // A choice counts as a subtype only if each of its alternatives is a subtype of this
            // item type.
            return ((XTCxqueryChoiceType)t2).hasSupertype(this);
        } else if (!(t2.isItemType())) {
            return false;
        } else {
          // Wildcard codes: ANY_ATOMIC accepts any atomic code, NODE any node kind and ITEM every
          // item type, so ANY_ATOMIC over INTEGER gives true and NODE over STRING gives false;
          // other codes need an exact match.
          if (baseType == AtomicTypeFactory.ANY_ATOMIC) {
              return t2.isAnyAtomic();
          } else if (baseType == AtomicTypeFactory.NODE) {
              return t2.isAnyKind();
          } else if (baseType == AtomicTypeFactory.ITEM) {
              return true;
          } else {
              return matches(t2);
          }
        }
    }
}
