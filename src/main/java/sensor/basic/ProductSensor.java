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
		
		// Without explicit bounds the max is the largest product of the input bounds, so that
		// negative ranges are covered too: for -3..2 times -3..2 the maximum is 9.
		BigDecimal a = first.getMinValue(), b = first.getMaxValue(), c = second.getMinValue(), d = second.getMaxValue();
		return a.multiply(c).max(a.multiply(d)).max(b.multiply(c)).max(b.multiply(d));
	}
	
	@Override
	public BigDecimal getMinValue() 
	{
		if (min != null)
		{
			return min;
		}
		
		BigDecimal a = first.getMinValue(), b = first.getMaxValue(), c = second.getMinValue(), d = second.getMaxValue();
		return a.multiply(c).min(a.multiply(d)).min(b.multiply(c)).min(b.multiply(d));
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
