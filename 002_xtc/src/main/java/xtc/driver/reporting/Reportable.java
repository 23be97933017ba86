package xtc.driver.reporting;

import java.io.Serializable;

/**
 * Interface for providing reporting information to the driver report server.
 * 
 * 
 * @param <T>
 *            Data type contained in the report.
 */
public interface Reportable<T> extends Serializable {

	/**
	 * Type of a report event.
	 */
	public enum ReportType {
		/**
		 * Reports are grouped by this type; ReportEvent always reports Event.
		 */
		Parameter,
		Statistic,
		Event;
	};

	/**
	 * Possible components that can send a report from them.
	 */
	public enum ReportComponent {
		/**
		 * Origin of a report; a receiver can tell sources apart by this value alone.
		 */
		AI,
		BUFFER,
		MEMORY,
		INFO,
		SERVER;
	};

	/**
	 * Get the name of the report message.
	 */
	public String getName();

	/**
	 * Determine the component that sends the report.
	 */
	public ReportComponent getComponent();

	/**
	 * Get the type of the event that holds this report.
	 */
	public ReportType getType();

	/**
	 * Get the event to transport report.
	 */
	public T getEvent();
}
