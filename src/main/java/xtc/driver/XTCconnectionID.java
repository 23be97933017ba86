package xtc.driver;

import java.io.Serializable;

/**
 * This class represents a connection ID. A sender connection ID is provided by
 * the client to identify itself. The connection ID is then returned by the
 * server and used by the client to identify itself in further communication
 * with the server. Therefore, a connection ID consists of two unique integer
 * values provided by the server.
 */
@SuppressWarnings("serial")
public class XTCconnectionID implements Serializable {

	/**
	 * Changing this value makes IDs serialized with the old value unreadable.
	 */
	static final long serialVersionUID = 23L;

	/** The connection number. */
	public final int ID;

	/** The key. */
	public final int key;

	/**
	 * Constructs a new connection ID object.
	 * 
	 * @param ID  the connection number
	 * @param key the key
	 */
	public XTCconnectionID(final int ID, final int key) {
		super();
		this.ID = ID;
		this.key = key;
	}

	/**
	 * Checks if the given object is equal to this connection ID.
	 * 
	 * @return true, if the given object is a connection ID with the same
	 *         connection number and key.
	 */
	@Override
	public boolean equals(final Object object) {
		// Equality needs both the connection number and the key to match.
		if (object != null && object instanceof XTCconnectionID && ((XTCconnectionID) object).ID == this.ID
				&& ((XTCconnectionID) object).key == this.key)
			return true;
		else
			return false;
	}

	/**
	 * Gets the hash code for this connection ID.
	 * 
	 * @return a hash code based on the connection number and key
	 */
	@Override
	public int hashCode() {
		return 31 * this.ID + this.key;
	}

	/**
	 * Gets the string representation for this connection ID, which is the key.
	 * 
	 * @return the simple string representation of this sender connection ID
	 */
	@Override
	public String toString() {
		// Only the key is printed, so IDs with different connection numbers but the same key print
		// alike.
		return Integer.toString(this.key);
	}

}
