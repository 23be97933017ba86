package streaming.state;

/**
 * State of the streaming process; each state has a fixed numeric value.
 */
public enum StreamingState
{
	/**
	 * Value() returns these fixed numbers, whatever ordinal() gives.
	 */
	STOPPED(0),
	STARTED(1);
	
	private final int value;
	
	private StreamingState(int value)
	{
		this.value = value;
	}
	
	/**
	 * @return the numeric value of the state
	 */
	public int Value()
	{
		return value;
	}
}
