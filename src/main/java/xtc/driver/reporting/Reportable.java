package xtc.driver.reporting;

import java.io.Serializable;

/**
 * Interface implemented by all objects that report their actual status.<br>
 * Reportable entails a serializable, immutable object encapsulating a pair of (name, value),
 * a status class and a status type (to help identifying the object on the UI).
 * NOTE: Instantiations of Reporatble should always have a trivial key and serve only as a handy reference
 * that can be fetched at will from the related status class.
 *
 * @param <T> the class of the values of the (name, value) pair reported by the object.
 */
public interface Reportable<T> extends Serializable {

	/**
	 * Component that produced the measure; together with ReportType it lets the UI place the
	 * entry.
	 */
	public enum ReportComponent {
		AI, BUFFER, MEMORY, INFO, SERVER
	};

	/**
	 * Kind of measure; the value itself is always carried by the payload returned from getEvent.
	 */
	public enum ReportType {
		Parameter, Statistic, Event
	};

	/**
	 * Retrieves the name of the measure reported by the Reportable.
	 * 
	 * @return the measure.
	 */
	public String getName();
	
	/**
	 * Gets a reference to the component that reports the measure.
	 * 
	 * @return the component
	 */
	public ReportComponent getComponent();
	
	/**
	 * Retrieves the type of the measure reported by the Reportable.
	 * 
	 * @return the type
	 */
	public ReportType getType();
		
	/**
	 * Gets the current payload.
	 * 
	 * @return the payload.
	 */
	public T getEvent();
}
