/*
 * Implements DictionaryMgr without storing any vocabulary: lookups and creation return 0 or null
 * whatever the arguments, while load and the pre-commit calls prepare and abort return at once.
 */
package xtc.server.metaData.vocabulary;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.ServerException;

/**
 * <p>
 * Placeholder implementation of {@link DictionaryMgr} whose methods do
 * nothing and return default values.
 */
public class DictionaryMgrTemp implements DictionaryMgr {

  @Override
  public int createVocabulary(XTCtransaction transaction)
    throws DocumentException {
    // Every call yields vocabulary number 0.
    return 0;
  }

  @Override
  public int getVocabularyID(XTCtransaction transaction, String name)
    throws DocumentException {
    // Returns 0 for any name, never VOCID_NONE, so an unknown name cannot be told apart here.
    return 0;
  }

  @Override
  public int getVocabularySize(XTCtransaction transaction) {
    return 0;
  }

  @Override
  public String listVocabulary(XTCtransaction transaction)
    throws DocumentException {
    return null;
  }

  @Override
  public void loadVocabulary(XTCtransaction transaction, int vocIdxNo)
    throws DocumentException {
  }

  @Override
  public String resolveVocabularyName(XTCtransaction transaction, int vocID)
    throws DocumentException {
    return null;
  }

  @Override
  public void abort(XTCtransaction transaction) throws ServerException {
  }

  /**
   * Nothing is written at pre-commit, so commits go ahead unaffected.
   */
  @Override
  public void prepare(XTCtransaction transaction) throws ServerException {
  }

}
