package remote;

/**
 * State of the monitoring data; each state has a fixed numeric value.
 */
public enum MonitoringState
{
	/** no data since the last reset */
	RESET(0),
	/** data are being recorded */
	RUNNING(1),
	/** recording stopped, the data are kept */
	STOPPED(2);
	
	/**
	 * Value() returns this explicit number, so reordering the constants does not change it, unlike
	 * ordinal().
	 */
	private final int value;
	
	private MonitoringState(int value)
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
