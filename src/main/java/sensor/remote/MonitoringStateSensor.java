package sensor.remote;

import java.math.BigDecimal;

import remote.ILocal;
import remote.MonitoringState;

import sensor.Sensor;

/**
 * The Sensor delivers the current {@link remote.MonitoringState MonitoringState} of the given {@link remote.ILocal ILocal} object.
 */
public class MonitoringStateSensor implements Sensor
{
	private ILocal source;
	private BigDecimal min;
	private BigDecimal max;
	
	/**
	 * @return the maximum of MonitoringStates the sensor can deliver.
	 */
	@Override
	public BigDecimal getMaxValue()
	{
		// Computed lazily on first call and cached. The method is unsynchronized, but concurrent
		// callers compute the same value.
		if (max == null)
		{
			// Starting from MIN_VALUE makes any enum value win. If the enum were empty, MIN_VALUE
			// itself would be returned.
			int maxi = Integer.MIN_VALUE;
			
			for (MonitoringState monitoringState : MonitoringState.values())
			{
				if (monitoringState.Value() > maxi)
				{
					maxi = monitoringState.Value();
				}
			}
			
			max = new BigDecimal(maxi);
		}
		
		return max;
	}
	
	/**
	 * @return the minimum of MonitoringStates the sensor can deliver.
	 */
	@Override
	public BigDecimal getMinValue()
	{
		if (min == null)
		{
			// Starting from MAX_VALUE makes any enum value win. If the enum were empty, MAX_VALUE
			// would be returned.
			int mini = Integer.MAX_VALUE;
			
			for (MonitoringState monitoringState : MonitoringState.values())
			{
				if (monitoringState.Value() < mini)
				{
					mini = monitoringState.Value();
				}
			}
			
			min = new BigDecimal(mini);
		}
		
		return min;
	}
	
	@Override
	public BigDecimal getValue() 
	{
		return new BigDecimal(source.getMonitoringState().Value());
	}
	
	public MonitoringStateSensor(ILocal source)
	{
		this.source = source;
	}

}
