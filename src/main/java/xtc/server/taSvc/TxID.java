/*
 * Wraps a long transaction id as a comparable value that is written to and read from a ByteBuffer
 * as one long, in the buffer's byte order.
 */
package xtc.server.taSvc;

import java.nio.ByteBuffer;

public class TxID implements Comparable<TxID> {
    private final long id;

    public TxID(long id) {
        this.id = id;
    }

    public void toBytes(ByteBuffer buffer) {
        buffer.putLong(id);
    }

    public static TxID fromBytes(ByteBuffer buffer) {
        return new TxID(buffer.getLong());
    }

    /**
     * This must match the single putLong in toBytes.
     */
    public static int getLength() {
        return 8;
    }

    public long longValue() {
        return id;
    }

    public int hashCode() {
        // Folds the high 32 bits into the low ones; e.g. id 0x100000001 gives 0x100000000, which
        // truncates to 0.
        return (int) (id ^ (id >> 32));
    }

    public int compareTo(TxID o) {
        if (id == o.id)
            return 0;
        if (id < o.id)
            return -1;
        return 1;
    }

    public boolean equals(Object obj) {
        if (obj instanceof TxID) {
            TxID txID = (TxID) obj;
            if (id == txID.id)
                return true;
            else
                return false;
        }
        return false;
    }

    public String toString() {
        return Long.toString(id);
    }
}
