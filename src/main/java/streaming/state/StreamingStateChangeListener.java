/*
 * Receives streamingStateChange events; because it extends Serializable, every implementation must
 * be serializable.
 */
package streaming.state;

import java.io.Serializable;
import java.util.EventListener;

public interface StreamingStateChangeListener extends EventListener, Serializable
{
	public void streamingStateChange(StreamingStateChangeEvent event);
}
