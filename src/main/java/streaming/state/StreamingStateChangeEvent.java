package streaming.state;

import java.util.EventObject;

/**
 * Tells that the streaming process went into a new state.
 */
public class StreamingStateChangeEvent extends EventObject
{
	private static final long serialVersionUID = 1L;
	
	private StreamingState streamingState;
	
	/**
	 * @return the state after the change
	 */
	public StreamingState getStreamingState()
	{
		return streamingState;
	}
	
	public StreamingStateChangeEvent(Object source, StreamingState streamingState)
	{
		// EventObject rejects a null source with IllegalArgumentException; a null state is
		// accepted.
		super(source);
		this.streamingState = streamingState;
	}
}
