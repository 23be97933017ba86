/*
 * Event object that carries a checkpoint number and a StreamingState together with the event
 * source.
 */
package remote;

import java.util.EventObject;

import streaming.state.StreamingState;

public class RemoteStateChangeEvent extends EventObject 
{
	private static final long serialVersionUID = 889964361969839610L;
	
	private int checkpoint;
	
	/**
	 * The state of the server after the change.
	 */
	private StreamingState streamingState;
	
	public int getCheckpoint() 
	{
		return checkpoint;
	}
	
	public StreamingState getStreamingState() 
	{
		return streamingState;
	}
	
	/**
	 * EventObject rejects a null source with IllegalArgumentException; the other two values are
	 * stored as given.
	 */
	public RemoteStateChangeEvent(Object source, int checkpoint, StreamingState streamingState) 
	{
		super(source);
		this.checkpoint = checkpoint;
		this.streamingState = streamingState;
	}
}
