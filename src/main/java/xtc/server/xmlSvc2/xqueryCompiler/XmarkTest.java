/*
 * Runs the stored XMark queries against an indexed auction document under each compiler rule set
 * and prints whether each result agrees with the stored expected output. setUp stores and indexes
 * the document in a transaction it commits, loads queries, expected results and rule-set paths,
 * and then opens the transaction that every query runs in. runQueries copies each rule set into
 * place and calls runSomeQueries. tearDown rolls back that transaction and deletes the document.
 * Mismatches are only printed, so the test fails only on an exception or when the number of
 * queries differs from the number of results.
 */
package xtc.server.xmlSvc2.xqueryCompiler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import xtc.driver.PutInfoObject;
import xtc.server.metaData.Locator;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.metaData.manager.impl.MetaDataMgrMockup;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrMockup;
import xtc.server.util.ServerException;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XQueryResult;

/**
 * Loads the auction document, builds its indexes, then runs every stored XMark query and compares
 * each string result with the stored expected result. This is repeated once per rule-set file:
 * each pass copies its rule set to compilerRules.xml in the working directory, the file the query
 * processor reads its rules from for each query; tearDown removes that copy.
 */
public class XmarkTest {
    private XTCtaMgr taMgr;

    private MetaDataMgr metaDataMgr;
    /**
     * Opened as the last step of setUp and shared by every query of every rule-set pass; tearDown
     * rolls it back instead of committing it.
     */
    private XTCtransaction transaction;

    /**
     * Query text keyed by the file name up to its first dot, e.g. xmark12.xq gives xmark12; the
     * keys must match those in results.
     */
    TreeMap<String, String> queries;
    /**
     * Expected output keyed the same way, e.g. xmark12.xml gives xmark12, and stored already
     * trimmed.
     */
    Map<String, String> results;
    /**
     * Paths of the rule-set XML files, each prefixed with the configuration directory.
     */
    TreeSet<String> compilerRules;
    /**
     * Shared by every pass, so each copy overwrites the rules of the previous pass.
     */
    private static final Path APPLIED_RULES = Paths.get("compilerRules.xml");
    
    /*
     *  The following queries currently take a very long time and can be disabled by default 
     */
    private static Set<String> slowQueries = new HashSet<String>();
    static {
        // An entry is excluded only if it equals a query key exactly; a name with no matching
        // query removes nothing.
        slowQueries.add("xmark20");
        slowQueries.add("xmark12");
    }

    
    /**
     * With runAll it returns the live key view of queries, so removing from it would remove
     * queries. Otherwise it returns a fresh HashSet minus slowQueries, whose iteration order is
     * unspecified.
     */
    private Set<String> getQueries(boolean runAll){
    	if (runAll){
    		return queries.keySet();
    	}
    	Set<String> fastSet = new HashSet<String>();
    	fastSet.addAll(queries.keySet());
    	fastSet.removeAll(slowQueries);
    	// Prints one line for each slowQueries entry, even when no loaded query has that name.
    	for(String s : slowQueries)
    		System.out.println("Query "+s+" blacklisted because it takes to long.");
    	return fastSet;
    }
    
    /**
     * Runs the same passes as runQueries but has no test annotation, so JUnit does not run it on
     * its own.
     */
    public void runFastQueries() throws XQueryException, IOException {
    	for (String compilerRule : compilerRules) {
    		System.out.println("----------------------------------------------------");
    		System.out.println("Rule Set: "+compilerRule);
    		System.out.println("----------------------------------------------------");
    		// The copy must come before this pass's queries; REPLACE_EXISTING lets it overwrite
    		// the previous rule set.
    		Files.copy(Paths.get(compilerRule), APPLIED_RULES, StandardCopyOption.REPLACE_EXISTING);
            Set<String> querySet = getQueries(false);
            runSomeQueries(querySet);
        }
    }

    @Test
    // Call all rule sets
    public void runQueries() throws XQueryException, IOException {

        // Rule sets come from a TreeSet, so passes run in file-name order. Each pass runs the same
        // non-slow query set under its own rule set.
        for (String compilerRule : compilerRules) {
            System.out.println("----------------------------------------------------");
            System.out.println("Rule Set: "+compilerRule);
            System.out.println("----------------------------------------------------");
            Files.copy(Paths.get(compilerRule), APPLIED_RULES, StandardCopyOption.REPLACE_EXISTING);
            Set<String> querySet = getQueries(false);
            runSomeQueries(querySet);
        }
        System.out.println("Test runQueries finished.");
    }

    /**
     * Runs each key of querySet in the shared transaction and compares trimmed string results. On
     * a mismatch it prints the start of both sides and goes on.
     */
    private void runSomeQueries(Set<String> querySet) throws XQueryException{
        // Compares the total counts of queries and results, not querySet, so one missing result
        // file fails every pass before any query runs.
        Assert.assertEquals("query size " + queries.keySet().size() + " and expected result size " + results.keySet().size() + " differ", queries.keySet().size(), results.keySet().size());
        for (String key : querySet) {
            System.out.println("--- Testing query " + key);
            String query = queries.get(key);
            XQueryResult result = metaDataMgr.executeXQuery(transaction, query, XQueryResult.ResultType.STRING, false);
            // compareTo equal to 0 is plain string equality here, so whitespace at either end of
            // either side is ignored.
            if (!(result.getStringResult().trim().compareTo(results.get(key).trim()) == 0)) {
                System.out.println("**** query " + key + " failed");
                // Caps the preview at 30 characters: a 45-character expected result prints 30, a
                // 12-character one prints all 12.
                int end = results.get(key).length() > 30 ? 30 : results.get(key).length();

                System.out.println("wanted   :" + results.get(key).trim().substring(0, end));
                end = result.getStringResult().trim().length() > 30 ? 30 : result.getStringResult().trim().length();
                System.out.println("delivered:" + result.getStringResult().trim().substring(0, end));
            } else
                System.out.println("     query " + key + " ok. **********************");
        }
    }

    @Before
    public void setUp() throws ServerException, FileNotFoundException {
        taMgr = new TaMgrMockup();
        metaDataMgr = new MetaDataMgrMockup(taMgr);

        System.out.println("\nXmarkTest [setUp] storing document");

        // The document and its indexes are created in their own transaction, which is committed
        // before any query runs.
        XTCtransaction t1 = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);

        File fi = new File("testdata/xmark/auction.xml");
        System.out.println("total="+fi.getAbsolutePath());
        PutInfoObject pio = new PutInfoObject("testdata/xmark/auction.xml", "auction.xml", PutInfoObject.DOCUMENT_SOURCE.SERVER);
        metaDataMgr.putDocument(t1, pio, new DocumentParser(new File(pio.getSource())));

        System.out.println("XmarkTest [setUp] creating indexes");
        String[] indexes = new String[]{
                "create element index ",
                "create content index for all content ",
                "create path index paths //person,//item",
                "create path index paths //open_auction,//closed_auction ",
                "create path index paths //description,//annotation,//emailaddress,//keyword,//bidder/increase ",
                "create path index paths //@income,//@item,//@person,//@id,//@category ",
                "create cas index paths //person/@id,//personref/@person ",
                "create cas index paths //profile/@income"

        };
        // Indexes are created through the stored document's locator, in array order, inside the
        // same transaction as the store.
        Locator<?> locator = metaDataMgr.getLocator(t1, "auction.xml");
        for (int i = 0; i < indexes.length; i++) {
            String index = indexes[i];
            locator.getIndexController().createIndex(t1, index);
        }
        t1.commit();

        String queryDir = "testdata/xmark/queries";
        File dir = new File(queryDir);
        ArrayList<String> queryDefinitionFiles = new ArrayList<String>();
        // Only .xq files are kept; any other file in the directory is ignored.
        String[] queryFileNames = dir.list();
        for(int j=0;j<queryFileNames.length;j++){
            if(queryFileNames[j].endsWith(".xq")){
                queryDefinitionFiles.add(queryFileNames[j]);
            }
        }

        try {
            queries = new TreeMap<String, String>();
            for (int i = 0; i < queryDefinitionFiles.size(); i++) {
                String file = queryDefinitionFiles.get(i);
                String query = "";
                BufferedReader reader = new BufferedReader(new FileReader(new File(queryDir + System.getProperty("file.separator") + queryDefinitionFiles.get(i))));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // Each line is followed by a space and a newline, so the query keeps its line
                    // breaks.
                    query += line + " \n";
                }

                // Two files that differ only after their first dot map to one key, and the one
                // read later replaces the earlier.
                queries.put(file.substring(0, file.indexOf(".")), query);
                System.out.println("Loaded query " + file.substring(0, file.indexOf(".")));
            }
        } catch (IOException ex) {
            System.out.println("ERROR: ### Could not access queries");
            return;
        }

        System.out.println("XmarkTest [setUp] read " + queries.keySet().size() + " queries");

        String resultsDir = "testdata/xmark/results";
        dir = new File(resultsDir);
        ArrayList<String> resultsDefinitionFiles = new ArrayList<String>();
        String[] resultsFileNames = dir.list();
        for(int j=0;j<resultsFileNames.length;j++){
            if(resultsFileNames[j].endsWith(".xml")){
                resultsDefinitionFiles.add(resultsFileNames[j]);
            }
        }

        try {
            results = new TreeMap<String, String>();
            for (int i = 0; i < resultsDefinitionFiles.size(); i++) {
                String file = resultsDefinitionFiles.get(i);
                String result = "";
                BufferedReader reader = new BufferedReader(new FileReader(new File(resultsDir + System.getProperty("file.separator") + resultsDefinitionFiles.get(i))));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    result += line + "\n";
                }
                // Results are trimmed once here and again when compared.
                results.put(file.substring(0, file.indexOf(".")), result.trim());
                System.out.println("Loaded result " + file.substring(0, file.indexOf(".")));
            }

        } catch (IOException ex) {
            return;
        }

        String compilerRulesDir = "testdata/xmark/compilerConfigurations/";
        dir = new File(compilerRulesDir);
        compilerRules = new TreeSet<String>();
        String[] compilerRulesFileNames = dir.list();
        for(int j=0;j<compilerRulesFileNames.length;j++){
            if(compilerRulesFileNames[j].endsWith(".xml")){
                // Only .xml files are kept; the directory string already ends with a slash, so
                // joining needs no separator.
                compilerRules.add(compilerRulesDir + compilerRulesFileNames[j]);
            }
        }

        System.out.println("XmarkTest [setUp] read " + results.keySet().size() + " expected results");

        // Reached only if reading queries and results raised no IOException; on such an error
        // setUp returns early and this field stays null.
        transaction = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
    }

    @After
    public void tearDown() throws ServerException, IOException {
        // Null when setUp returned early; rolling back discards whatever the queries did.
        if (transaction != null) transaction.rollback();
        // Deletion runs in a fresh transaction that is committed, after the query transaction has
        // been rolled back.
        XTCtransaction t1 = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
        metaDataMgr.delete(t1, "auction.xml");
        t1.commit();
        // Deleted only when rule sets were found, since only then could a pass have copied one
        // into place.
        if (compilerRules != null && !compilerRules.isEmpty()) Files.deleteIfExists(APPLIED_RULES);
    }
}
