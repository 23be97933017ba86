package sensor.remote;

import java.math.BigDecimal;

import remote.ILocal;

import sensor.Sensor;

import streaming.state.StreamingState;

/**
 * The Sensor delivers the current {@link streaming.state.StreamingState StreamingState} of the given {@link remote.ILocal ILocal} object.
 */
public class StreamingStateSensor implements Sensor
{
	private ILocal source;
	private BigDecimal min;
	private BigDecimal max;
	
	/**
	 * @return the maximum of StreamingStates the sensor can deliver.
	 */
	@Override
	public BigDecimal getMaxValue()
	{
		if (max == null)
		{
			// The bounds come from the enum's numeric values, not its ordinal positions. They are
			// cached after the first call.
			int maxi = Integer.MIN_VALUE;
			
			for (StreamingState state : StreamingState.values())
			{
				if (state.Value() > maxi)
				{
					maxi = state.Value();
				}
			}
			
			max = new BigDecimal(maxi);
		}
		
		return max;
	}
	
	/**
	 * @return the minimum of StreamingStates the sensor can deliver.
	 */
	@Override
	public BigDecimal getMinValue()
	{
		if (min == null)
		{
			// If StreamingState had no constants, MAX_VALUE would be returned as the minimum.
			int mini = Integer.MAX_VALUE;
			
			for (StreamingState state : StreamingState.values())
			{
				if (state.Value() < mini)
				{
					mini = state.Value();
				}
			}
			
			min = new BigDecimal(mini);
		}
		
		return min;
	}
	
	@Override
	public BigDecimal getValue() 
	{
		// Reports the numeric value of the current state, not its ordinal.
		return new BigDecimal(source.getStreamingState().Value());
	}
	
	public StreamingStateSensor(ILocal source)
	{
		this.source = source;
	}

}
