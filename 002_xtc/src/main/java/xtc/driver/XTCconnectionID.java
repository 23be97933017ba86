package xtc.driver;

import java.io.Serializable;

/**
 * Identifies a connection at the server by its ID and key.
 */
public class XTCconnectionID implements Serializable {

	static final long serialVersionUID = 23L;

	public final int ID;

	public final int key;

	/**
	 * The ID and key are fixed for the object's lifetime, which keeps equals stable.
	 */
	public XTCconnectionID(int buildID, int key) {
		this.ID = buildID;
		this.key = key;
	}

	/**
	 * Equal only when both ID and key match; hashCode is overridden to agree.
	 */
	@Override
	public boolean equals(Object o) {
		if (o != null) {
			if (o instanceof XTCconnectionID) {
				if (((XTCconnectionID) o).ID == this.ID && ((XTCconnectionID) o).key == this.key) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return 31 * this.ID + this.key;
	}

	@Override
	public String toString() {
		// Shows only the key, not the ID.
		return Integer.toString(this.key);
	}
}
