package sensor.remote;

import java.math.BigDecimal;

import remote.ILocal;

import sensor.Sensor;

/**
 * The Sensor delivers the current checkpoint number of the given {@link remote.ILocal ILocal} object.
 */
public class CheckpointSensor implements Sensor
{
	private ILocal source;
	
	/**
	 * @return the maximum of checkpoints the sensor can deliver.
	 */
	@Override
	public BigDecimal getMaxValue()
	{
		// Reports a fixed upper bound of 32; getValue does not enforce it.
		return new BigDecimal(32);
	}
	
	/**
	 * @return the minimum of checkpoints the sensor can deliver.
	 */
	@Override
	public BigDecimal getMinValue()
	{
		return new BigDecimal(0);
	}
	
	@Override
	public BigDecimal getValue() 
	{
		// Reads the checkpoint directly from the local object on every call.
		return new BigDecimal(source.getCheckpoint());
	}
	
	public CheckpointSensor(ILocal source)
	{
		this.source = source;
	}

}
