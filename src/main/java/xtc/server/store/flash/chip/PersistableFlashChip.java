/*
 * A flash chip whose state can be written to an output stream.
 */
package xtc.server.store.flash.chip;

import java.io.IOException;
import java.io.OutputStream;

public interface PersistableFlashChip extends FlashChip
{
	void persist(OutputStream target) throws IOException;
}
