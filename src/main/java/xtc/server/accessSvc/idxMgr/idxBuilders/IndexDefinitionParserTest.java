/*
 * JUnit tests that feed index-definition text to the parser and check the SingleIdxDefinition
 * objects it returns. setUp runs before every test and builds a mock transaction manager, a
 * vocabulary dictionary on that manager's buffer manager, and a serializable transaction t1. Each
 * parsing test then wraps t1 and the dictionary in an IdxDefinitionHelper and passes the helper to
 * indexDefinitions, which maps element names to vocabulary IDs. The two path tests call only
 * path() on a bare path expression and pass as long as nothing is thrown.
 */
package xtc.server.accessSvc.idxMgr.idxBuilders;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import xtc.server.accessSvc.index.impl.BPlusIndex;
import xtc.server.metaData.manager.impl.MetaDataMgrMockup;
import xtc.server.metaData.vocabulary.DictionaryMgr03;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrMockup;
import xtc.server.util.ServerException;

public class IndexDefinitionParserTest {

  private IdxDefinitionParser parser;

  private IdxDefinitionBuilder builder;

  private XTCtransaction transaction;

  private MetaDataMgrMockup metaDataMgr;

  private final static String CONTAINER_NAME = IndexDefinitionParserTest.class
      .getSimpleName() + ".cnt";

  private final static int CONTAINER_NO = 0;

  private final static int BUFFER_SIZE = 500;

  private final static int EXTEND_SIZE = 300;

  private final static int BLOCK_SIZE = 2048;

  private final static int INITIAL_SIZE = 20;

  private XTCtaMgr taMgr;

  private BPlusIndex index;

  private XTCtransaction t1;

  private XTCtransaction t2;

  private DictionaryMgr03 dictionary;

  @Test
  public void testSimpleElementIndex() throws Throwable {
    // The minimal statement has no including or excluding list and no with clause, so the checks
    // below expect a clustering to be set anyway and both vocID maps to be empty.
    parser = new IdxDefinitionParser(new StringReader("create element index;")); //$NON-NLS-1$
    IdxDefinitionHelper helper = new IdxDefinitionHelper(t1, dictionary);
    ArrayList<SingleIdxDefinition> idxDefinitions = parser
        .indexDefinitions(helper);
    Assert.assertTrue("Less or more than one definition parsed",
        idxDefinitions.size() == 1);
    SingleIdxDefinition idxDefinition = idxDefinitions.get(0);
    Assert.assertTrue("No default clustering parsed.",
        idxDefinition.getClustering() != null);
    Assert.assertTrue("Specific VocIDs selected.",
        idxDefinition.getIncludingVocIDs().size() == 0);
    Assert.assertTrue("Specific VocIDs excluded.",
        idxDefinition.getExcludingVocIDs().size() == 0);
  }

  @Test
  public void test() throws Throwable {
    // Runs the older parser's path rule on //index, so this checks only that the input is
    // accepted.
    IdxDefinitionParserOld parser = new IdxDefinitionParserOld(new StringReader("//index"));
    new IdxDefinitionHelper(t1, dictionary);
    parser.path();
  }
  
  @Test
  public void test2() throws Throwable {
    IdxDefinitionParser parser = new IdxDefinitionParser(new StringReader("//path"));
    new IdxDefinitionHelper(t1, dictionary);
    parser.path();
  }

  @Test
  public void testSelectiveElementIndex() throws Throwable {
    // Three elements are listed, each with its own clustering after @, and splid is the
    // statement-wide clustering. The definition should therefore hold three including entries,
    // foo→SPLID, bar→PCR and baz→SPLID, and none excluded.
    parser = new IdxDefinitionParser(new StringReader(
        "create element index (including foo@splid, bar@pcr, baz@splid) with splid clustering;"));
    IdxDefinitionHelper helper = new IdxDefinitionHelper(t1, dictionary);
    ArrayList<SingleIdxDefinition> idxDefinitions = parser
        .indexDefinitions(helper);
    Assert.assertTrue("Less or more than one definition parsed",
        idxDefinitions.size() == 1);
    SingleIdxDefinition idxDefinition = idxDefinitions.get(0);
    Assert.assertTrue("Wrong default clustering parsed.",
        idxDefinition.getClustering() == IndexBuilder.Clustering.SPLID);
    Assert.assertTrue("Wrong number selected VocIDs parsed.", idxDefinition
        .getIncludingVocIDs().size() == 3);
    Assert.assertTrue("Specific VocIDs excluded.",
        idxDefinition.getExcludingVocIDs().size() == 0);
    // The including map is keyed by vocabulary ID, so each key is resolved back to a name through
    // the dictionary before its clustering is compared. Any name other than the three listed fails
    // the test.
    for (Map.Entry<Integer, IndexBuilder.Clustering> entry : idxDefinition.getIncludingVocIDs()
        .entrySet()) {
      String name = dictionary.resolveVocabularyName(transaction,
          entry.getKey());
      if (name.equals("foo")) {
        Assert.assertTrue("Clustering for first selective vocID is wrong.",
            entry.getValue() == IndexBuilder.Clustering.SPLID);
      } else if (name.equals("bar")) {
        Assert.assertTrue("Clustering for second selective vocID is wrong.",
            entry.getValue() == IndexBuilder.Clustering.PCR);
      } else if (name.equals("baz")) {
        Assert.assertTrue("Clustering for third selective vocID is wrong.",
            entry.getValue() == IndexBuilder.Clustering.SPLID);
      } else {
        Assert.fail("Undefined element name " + name);
      }
    }
  }

  @Before
  public void setUp() throws ServerException {
    taMgr = new TaMgrMockup();
    dictionary = new DictionaryMgr03(taMgr.getBufferManager());
    // t1 is replaced before every test, so no test sees state left on the transaction by another.
    t1 = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
  }

  @After
  public void tearDown() {

  }

}
