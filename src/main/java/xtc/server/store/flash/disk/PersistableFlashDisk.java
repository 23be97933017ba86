/*
 * A flash disk whose state can be written to an output stream.
 */
package xtc.server.store.flash.disk;

import java.io.IOException;
import java.io.OutputStream;

public interface PersistableFlashDisk extends FlashDisk
{
	void persist(OutputStream target) throws IOException;
}
