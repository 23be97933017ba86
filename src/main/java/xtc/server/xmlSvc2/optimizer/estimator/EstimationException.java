/*
 * Checked exception for a failed cardinality estimate; its constructors mirror those of Exception,
 * taking a message, a cause, both, or neither.
 */
package xtc.server.xmlSvc2.optimizer.estimator;

/**
 * Thrown when the estimator cannot estimate a cardinality.
 */
@SuppressWarnings("serial")
public class EstimationException extends Exception {
    public EstimationException() {
        super();
    }

    public EstimationException(String message) {
        super(message);
    }

    public EstimationException(String message, Throwable cause) {
        super(message, cause);
    }

    public EstimationException(Throwable cause) {
        super(cause);
    }
}
