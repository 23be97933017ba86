package sensor.basic;

import java.math.BigDecimal;

import sensor.Sensor;

/**
 * A {@link sensor.Sensor Sensor} that represents the product of two other sensors.
 */
public class ProductSensor implements Sensor 
{
	private Sensor first;
	private Sensor second;
	private BigDecimal min;
	private BigDecimal max;
	
	@Override
	public BigDecimal getValue() 
	{
		// Nothing here clamps the product to the min and max that are reported.
		return first.getValue().multiply(second.getValue());
	}
	
	@Override
	public BigDecimal getMaxValue() 
	{
		if (max != null)
		{
			return max;
		}
		
		// Without explicit bounds the max is the product of the two maxima. That holds only for
		// non-negative ranges: for -3..2 times -3..2 the true maximum is 9, but this gives 4.
		return first.getMaxValue().multiply(second.getMaxValue());
	}
	
	@Override
	public BigDecimal getMinValue() 
	{
		if (min != null)
		{
			return min;
		}
		
		return first.getMinValue().multiply(second.getMinValue());
	}
	
	public ProductSensor(Sensor first, Sensor second)
	{
		this.first = first;
		this.second = second;
	}
	
	/**
	 * Passing null for min or max makes that bound fall back to the product of the input bounds.
	 */
	public ProductSensor(Sensor first, Sensor second, BigDecimal min, BigDecimal max)
	{
		this.first = first;
		this.second = second;
		this.min = min;
		this.max = max;
	}
}
