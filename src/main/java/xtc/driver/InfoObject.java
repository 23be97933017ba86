package xtc.driver;

import java.io.Serializable;

/**
 * Marker for the additional information (timings, cost estimates, result sequences, plans) that
 * the server attaches to a query result and sends to the client along with it.
 */
public interface InfoObject extends Serializable {
}
