package xtc.server.store.flash.ftl;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The FTL interface enriched with persistance functionality.
 * <p>Since it should be probable to implement this interface in an extra component, that decorates an {@link FTL},
 * interface {@link PersistableFTL} was defined.
 *
 */
public interface PersistableFTL extends FTL {

	/**
	 * Writes all information necessary to restore the FTL from an {@link java.io.InputStream}.
	 * <p>Does nothing else. In particular, does not flush {@code target}.
	 * @param target stream to persist in
	 * @throws IOException
	 */
	public void persist(OutputStream target) throws IOException;
}
