package xtc.server.metaData.vocabulary;

/**
 * <p>
 * Interface to provide the mapping of IDs to strings and vice versa. All
 * methods need to be thread-safe. Note that it is possible to enforce
 * serialization of add operations with an own synchronized block if required:
 * <code>
 * synchronized(vocIDMapping){
 *   if(!mapping.exists(string)){
 *     mapping.add(string);
 *   }
 * }
 * </code> For this "test and set"-like operation synchronization must be done.
 */
public interface VocIDMapping {
  /**
   * Gets the string representation for vocID.
   * 
   * @param vocID The vocabulary ID to be translated
   * @return The mapped string
   */
  String resolve(int vocID);

  /**
   * Translates the string into the related ID.
   * 
   * @param string The String to be translated
   * @return The mapped vocabulary ID
   */
  int translate(String string);

  /**
   * Checks if a String has already been added.
   * 
   * @param string The String to be looked for
   * @return <code>true</code> if the String exists, <code>false</code>
   *         otherwise
   */
  boolean exists(String string);

  /**
   * Adds a String to the vocabulary. If the String has already been added the
   * related vocabulary ID will be returned. Checking if a String exists before
   * adding this might limit the throughput.
   * 
   * @param string The String to be added
   * @return The vocabulary ID
   */
  int add(String string);

  /**
   * Gets the number of loaded elements.
   * 
   * @return The number of loaded elements.
   */
  int size();
}
