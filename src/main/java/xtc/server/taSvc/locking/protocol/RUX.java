package xtc.server.taSvc.locking.protocol;

import java.util.Arrays;
import java.util.Collection;

/**
 * RUX is a basic field lock protocol
 * 
 * Used e.g. for the implementation of an edge lock protocol
 */
public class RUX implements LockProtocol<RUX.Mode>{

    /**
     * RUX modes
     */
    public enum Mode implements LockMode<Mode> {

        /** read lock - shared mode */
        R(0),
        /** update lock - sort of shared mode */
        U(1),
        /** exclusive lock */
        X(2);

        /* specify compatibility/conversion matrix with more readable names */
        private static final boolean YE=true;
        private static final boolean NO=false;

        /** Compatibility matrix - indexed by requested mode, then held mode */
        public static boolean[][] compatibility = new boolean[][]{
                        //   [RUX][held ]
        //  req.  R, U, X
/*R*/   { YE,    NO, NO},
/*U*/   { YE,    NO, NO},
/*X*/   { NO,    NO, NO}};
        
        /** Conversion matrix - indexed by requested mode, then held mode */
        public static final Mode[][] conversions = new Mode[][]{
                        //   [RUX][held ]
        //req: R, U, X
/*R*/    { R,    U,  X},
/*U*/    { U,    U,  X},
/*X*/    { X,    X,  X}};
        
        /* cardinal number representing this mode - needed for accessing compatibility/conversion matrix */
        private final int id;
        
        /** 
         * Private constructor for encoding in the mode object the cardinal number of the mode
         * 
         * @param id cardinal number of this mode - can be used to access compatibility and conversion matrices
         */
        Mode(int id) {
            // id must match this mode's row and column in both matrices, so R, U and X use 0, 1
            // and 2.
            this.id = id;
        }

        /**
        * Conversion method - this method returns the mode that results from the conversion of this mode with the
        * specified requestedMode.
        * 
        * @param requestedMode to be converted with this mode
        * @return resulting mode after conversion
        */
       final public Mode convert(Mode requestedMode) {
           // The requested mode picks the row and the held mode the column. For example, holding R
           // and requesting U gives conversions[1][0] = U, and holding X always yields X.
           return conversions[requestedMode.id][id];
       };
    
       /**
        * Compatibility predicate - this method answers the question of whether the requestedMode is compatible
        * with this mode. I.e. granting a lock in of the requestedMode does not rule out granting a lock of
        * this mode.
        *  
        * @param requestedMode
        * @return true, if requestedMode is compatible with this (held) mode, else false
        */
       final public boolean isCompatible(Mode requestedMode) {
           // The matrix is not symmetric. A U request on a held R is compatible
           // (compatibility[1][0]), but an R request on a held U is not, and U never coexists with
           // U.
           return compatibility[requestedMode.id][id];
       }
    }
    
    /* (non-Javadoc)
     * @see xtc.server.taSvc.locking.protocol.LockProtocol#modes()
     */
    @Override
    public Collection<Mode> modes() {
        return Arrays.asList(Mode.values());
    }
    
    public static final void main(String[] args) {
        // Prints the protocol dump and runs the conversion-matrix test from LockProtocolUtil.
        System.out.println(LockProtocolUtil.dump(new RUX()));
        LockProtocolUtil.testConversionMatrix(new RUX());
    }
}
