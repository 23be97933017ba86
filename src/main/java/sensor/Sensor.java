package sensor;

import java.math.BigDecimal;

/**
 * A source of a numeric value within a known range.
 */
public interface Sensor
{
	/**
	 * @return the current value
	 */
	public BigDecimal getValue();
	
	/**
	 * @return the smallest value the sensor can deliver
	 */
	public BigDecimal getMinValue();
	
	/**
	 * @return the largest value the sensor can deliver
	 */
	public BigDecimal getMaxValue();
}
