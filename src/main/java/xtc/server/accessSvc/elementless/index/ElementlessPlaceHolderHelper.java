package xtc.server.accessSvc.elementless.index;

/**
 * This {@link ElementlessPlaceHolderHelper} is used in order to create 
 * placeholder values in blind-fetched indexes. A helper class is required 
 * because key and value format may depend on various factors.
 */
public interface ElementlessPlaceHolderHelper {
	
	/**
	 * If a placeholder value must be created for a blind-fetched index, 
	 * use the key of the element.
	 * 
	 * @param recordKey   The key from which the information (e.g., PCRs) will be 
	 *                    taken
	 * @param psRef       The path synopsis reference that is stored for the new 
	 *                    place-holder entry
	 * @return            A newly created place-holder key
	 */
	byte[] createPlaceHolderKey(byte[] recordKey, int psRef);
	
	/**
	 * If a placeholder value must be created for a blind-fetched index, 
	 * use the value of the element.
	 * 
	 * @param recordValue  The value of the actual record
	 * @return             A newly created place-holder value
	 */
	byte[] createPlaceHolderValue(byte[] recordValue);
	
}
