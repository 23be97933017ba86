package xtc.server.xmlSvc2.xqueryCompiler.types;

import xtc.server.xmlSvc2.XQueryException;

/**
 * Factory class for all atomic types of the xquery type system.
 * 
 *
 */

public class AtomicTypeFactory {

    /**
     * Constant for NO TYPE.
     */
    public static final int NOT_A_TYPE = -1;
    
    /**
     * Constant for ITEM.
     */
    public static final int ITEM = 0;
    /** 
     * Constant for DOCUMENT-NODE 
     */
    public static final int DOCUMENT_NODE = 1;
    /** 
     * Constant for ATTRIBUTE_NODE
     */
    public static final int ATTRIBUTE_NODE = 2;
    /** 
     * Constant for ELEMENT_NODE 
     */
    public static final int ELEMENT_NODE = 3;
    /**
     * Constant for TEXT_NODE 
     */
    public static final int TEXT_NODE = 6;
    /** 
     * Constant for NODE 
     */
    public static final int NODE = 7;
    /** 
     * Constant for DOCUMENT_NODES - Node wrapping a sequence
     */
    public static final int DOCUMENT_NODES = 8;
    
    /** 
     * Constant for STRING 
     */
    public static final int STRING = 10;
    /** 
     * Constant for INTEGER 
     */
    public static final int INTEGER = 11;
    /** 
     * Constant for BOOLEAN 
     */
    public static final int BOOLEAN = 12;
    /** 
     * Constant for DOUBLE 
     */
    public static final int DOUBLE = 14;
    /** 
     * Constant for DECIMAL 
     */
    public static final int DECIMAL = 15;
    
    /** 
     * Constant for UNTYPED_ANY 
     */
    public static final int UNTYPED_ANY = 52;
    /** 
     * Constant for UNTYPED_ATOMIC 
     */
    public static final int UNTYPED_ATOMIC = 53;
    /** 
     * Constant for ANY_ATOMIC 
     */
    public static final int ANY_ATOMIC = 54;
    
    /** 
     * Constant for EMPTY 
     */
    public static final int EMPTY = 100;
    
    /**
     * creates a new atomic type for the type name <code>atomicTypeName</code>.
     * @param atomicTypeName name of the atomic type
     * @return new atomic type
     */
    public static XTCxqueryItemType getAtomicTypeForName (final String atomicTypeName) throws XQueryException {
        // Names are compared exactly and case-sensitively, and each call returns a new item type
        // object. A null name throws NullPointerException before any comparison succeeds.
        if (atomicTypeName.equals("string")) {
            return new XTCxqueryItemType(STRING);
        } else if (atomicTypeName.equals("double")) {
            return new XTCxqueryItemType(DOUBLE);
        } else if (atomicTypeName.equals("decimal")) {
            return new XTCxqueryItemType(DECIMAL);
        } else if (atomicTypeName.equals("integer")) {
            return new XTCxqueryItemType(INTEGER);
        } else if (atomicTypeName.equals("boolean")) {
            return new XTCxqueryItemType(BOOLEAN);
        } else if (atomicTypeName.equals("untyped_atomic")) {
            return new XTCxqueryItemType(UNTYPED_ATOMIC);
        } else {
            // Only the six names above are accepted. Node kinds, "item" and "any_atomic" are
            // rejected here too, with an XQueryException that quotes the name.
            throw new XQueryException ("Atomic type ``" + atomicTypeName + "'' unknown.");
        }
    }
    
    /**
     * Gives the label printed by XTCxqueryItemType.toString. ITEM, NODE, EMPTY and any other value
     * have no case, so they yield the empty string.
     */
    public static String getBaseTypeName (final int baseType) {
        switch (baseType) {
          case DOCUMENT_NODE:
            return "DOCUMENT_NODE";
          case ATTRIBUTE_NODE:
            return "ATTRIBUTE_NODE";
          case ELEMENT_NODE:
                return "ELEMENT_NODE";
          case TEXT_NODE:
            return "TEXT_NODE";
          case DOCUMENT_NODES:
	    return "DOCUMENT_NODES";
          case STRING:
            return "STRING";
          case INTEGER:
            return "INTEGER";
          case BOOLEAN:
            return "BOOLEAN";
          case DOUBLE:
            return "DOUBLE";
          case DECIMAL:
            return "DECIMAL";
          case UNTYPED_ANY:
            return "UNTYPED_ANY";
          case UNTYPED_ATOMIC:
            return "UNTYPED_ATOMIC";
          case ANY_ATOMIC:
            return "ANY_ATOMIC";
          case NOT_A_TYPE:
            return "NOT_A_TYPE";
          default:
              return "";
        }
    }

}
