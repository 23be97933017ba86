package xtc.driver.reporting;

/**
 * Implementation of the <code>Reportable<T></code> interface that
 * provides a generic event that will be sent to the
 * <code>ReportServer</code>.
 * <p>
 * An event will hold the <code>ReportComponent</code> that it belongs
 * to (in order to determine the origin of the event), an object of type
 * <code>T</code> holding the event itself and a name for the event.
 * 
 * @param <T>
 *            Transport object for the event.
 */
public class ReportEvent<T> implements Reportable<T> {

	/**
	 * Events travel over RMI through ReportClient; keep this value fixed while the serialized
	 * field layout stays compatible.
	 */
	private static final long serialVersionUID = 2305998896290624715L;

	/**
	 * Component that is sending this message.
	 */
	private final ReportComponent component;

	/**
	 * Name (type) of the event.
	 */
	private final String name;

	/**
	 * Transport object of the event.
	 */
	private final T event;

	/**
	 * Constructor initializing the report event.
	 * <p>
	 * 
	 * @param component
	 *            Origin of the event.
	 * @param name
	 *            Name/type of the event.
	 * @param event
	 *            The event data.
	 */
	public ReportEvent(ReportComponent component, String name, T event) {
		// The fields are final and only set here, so an event never changes after it is built; the
		// payload is stored as passed, with no copy.
		this.component = component;
		this.name = name;
		this.event = event;
	}

	/**
	 * @see xtc.driver.reporting.Reportable#getComponent()
	 */
	@Override
	public ReportComponent getComponent() {
		return component;
	}

	/**
	 * @see xtc.driver.reporting.Reportable#getName()
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * @see xtc.driver.reporting.Reportable#getType()
	 */
	@Override
	public ReportType getType() {
		// Always Event, whatever the payload, so receivers can branch on the type without
		// inspecting T.
		return ReportType.Event;
	}

	/**
	 * @see xtc.driver.reporting.Reportable#getEvent()
	 */
	@Override
	public T getEvent() {
		return event;
	}
}
