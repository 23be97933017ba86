package xtc.server.taSvc.locking.protocol;

/**
 * Prints and checks the matrices of a lock protocol.
 */
public class LockProtocolUtil {

	/**
	 * @return the compatibility and the conversion matrix (rows: requested mode, columns: held
	 *         mode)
	 */
	public static <T extends LockMode<T>> String dump(LockProtocol<T> protocol) {
		StringBuilder buf = new StringBuilder();
		buf.append(protocol.getClass().getSimpleName()).append(" compatibility\nreq\\held");
		for (T held : protocol.modes())
			buf.append(String.format("%5s", held));
		// Each cell reads the held mode of its column against the requested mode of its row, so
		// the matrix need not be symmetric.
		for (T requested : protocol.modes()) {
			buf.append(String.format("\n%-8s", requested));
			for (T held : protocol.modes())
				buf.append(String.format("%5s", held.isCompatible(requested) ? "+" : "-"));
		}
		buf.append("\n").append(protocol.getClass().getSimpleName()).append(" conversion\nreq\\held");
		for (T held : protocol.modes())
			buf.append(String.format("%5s", held));
		for (T requested : protocol.modes()) {
			buf.append(String.format("\n%-8s", requested));
			for (T held : protocol.modes())
				buf.append(String.format("%5s", held.convert(requested)));
		}
		return buf.toString();
	}

	/**
	 * Checks that a conversion never weakens a mode: the converted mode must cover both the held
	 * and the requested mode (converting it again with either gives itself), and must not be
	 * compatible with anything that one of them is incompatible with.
	 * 
	 * @throws IllegalStateException naming the first pair that breaks this
	 */
	public static <T extends LockMode<T>> void testConversionMatrix(LockProtocol<T> protocol) {
		for (T held : protocol.modes()) {
			for (T requested : protocol.modes()) {
				T converted = held.convert(requested);
				// Comparing with != assumes that convert returns one instance per mode, as enum
				// constants are.
				if (converted.convert(held) != converted || converted.convert(requested) != converted)
					throw new IllegalStateException(String.format("%s converted with %s gives %s, which does not cover both",
							held, requested, converted));
				for (T other : protocol.modes()) {
					// Here other plays the requested mode: the converted mode may admit it only
					// when both the held and the requested mode admit it.
					if (converted.isCompatible(other) && !(held.isCompatible(other) && requested.isCompatible(other)))
						throw new IllegalStateException(String.format("%s converted with %s gives %s, which admits %s",
								held, requested, converted, other));
				}
			}
		}
	}
}
