package xtc.server.metaData.vocabulary;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.PreCommitHook;
import xtc.server.taSvc.XTCtransaction;

/**
 * <p>
 * Manager for the dictionary tables in the native file system. The manager is
 * responsible for loading an existing vocabulary included in an archive, share
 * the vocabulary with all objects requiring this, and flush changes to the
 * vocabulary to the dictionary tables in the native file system.
 * 
 * The vocabulary flush will be done only during the pre-commit-phase.
 * 
 */
public interface DictionaryMgr extends PreCommitHook {
  /**
   * Loads the vocabulary with the given numbers.
   * 
   * @param transaction The current transaction
   * @param vocIdxNo The number of the vocabulary to be loaded
   * @throws DocumentException
   */
  void loadVocabulary(XTCtransaction transaction, int vocIdxNo)
    throws DocumentException;

  /**
   * Creates a new vocabulary.
   * 
   * @param transaction The current transaction
   * @return The number of the new vocabulary.
   * @throws DocumentException
   */
  int createVocabulary(XTCtransaction transaction) throws DocumentException;

  /**
   * Gets the String representation of vocID.
   * 
   * @param transaction The current transaction
   * @param vocID The vocID that has to be resolved
   * @return The String representation of the vocID
   * @throws DocumentException
   */
  String resolveVocabularyName(XTCtransaction transaction, int vocID)
    throws DocumentException;

  /**
   * Gets the vocID for the String representation.
   * 
   * @param transaction The current transaction
   * @param name The name that has to be found
   * @return The identifier (vocID)
   * @throws DocumentException
   */
  int getVocabularyID(XTCtransaction transaction, String name)
    throws DocumentException;

  /**
   * Gets a string representation of the vocabulary.
   * 
   * @param transaction The current transaction
   * @return A readable list of all elements in the vocabulary including their
   *         vocabulary ID
   * @throws DocumentException
   */
  String listVocabulary(XTCtransaction transaction) throws DocumentException;

  /**
   * Gets the number of elements in the vocabulary.
   * 
   * @param transaction The current transaction
   * @return The number of elements in the vocabulary
   */
  int getVocabularySize(XTCtransaction transaction);
}
