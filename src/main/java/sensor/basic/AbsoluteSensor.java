package sensor.basic;

import java.math.BigDecimal;

import sensor.Sensor;

/**
 * A {@link sensor.Sensor Sensor} that reduces the value of another sensor to 0 or 1.
 * 
 * A value is either 1 if positive or 0 otherwise. Therefore the maximum 
 * value is 1 and the minimum value is 0.
 */
public class AbsoluteSensor implements Sensor
{
	private Sensor sensor;
	
	@Override
	public BigDecimal getMaxValue() 
	{
		return BigDecimal.ONE;
	}

	@Override
	public BigDecimal getMinValue() 
	{
		return BigDecimal.ZERO;
	}

	@Override
	public BigDecimal getValue() 
	{
		// Only strictly positive values map to 1; zero and negative values map to 0. A null
		// wrapped sensor fails on first read.
		return sensor.getValue().compareTo(BigDecimal.ZERO) > 0 ? BigDecimal.ONE : BigDecimal.ZERO;
	}
	
	public AbsoluteSensor(Sensor sensor)
	{
		this.sensor = sensor;
	}

}
