package xtc.server.store;

/**
 * <p>
 * The exception for the simulated flash device.
 * </p>
 */
public class StoreException extends Exception {

    /**
     * Exception is Serializable, so a fixed id keeps the serialized form compatible across
     * recompiles.
     */
    private static final long serialVersionUID = 1L;

    public StoreException(Throwable cause) {
        super(cause);
    }

    public StoreException(String message) {
        super(message);
    }

}
