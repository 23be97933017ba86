package xtc.server.xmlSvc2.optimizer.transformer.transformations;

/**
 * Representation of all transformations
 *
 */
public enum TransformationType {

    /** Structural Join Associativity */
    SJOIN_ASSOCIATIVITY,

    /** Structural Join Commutativity */
    SJOIN_COMMUTATIVITY,
    
    /** Structural Join Fusion */
    SJOIN_FUSION,
    
    /** Structural Join cascding to Index Access Rule */
    SJOIN_CASCADE_TO_INDEX_ACCESS,
    
    /** Value-based Join Associativity */
    VJOIN_ASSOCIATIVITY,

    /** Value-based Join Commutativity */
    VJOIN_COMMUNITATIVITY;
}
