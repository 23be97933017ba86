/*
 * Checks a path synopsis that is built over a temporary container file. setUp creates a buffer, a
 * DictionaryMgr03 vocabulary and a PathSynopsisMgr, adds nodes for site, site/item,
 * site/item/name, site/item/@id, site/region and site/region/item, sets counters on the name node
 * and commits. One test matches path expressions against the node PCRs; most of these expressions
 * use vocabulary IDs in place of names. The other test loads a new dictionary and synopsis from
 * the stored form and compares them with those built in setUp. Each test opens its own
 * SERIALIZABLE transaction through the mock transaction manager.
 */
package xtc.server.metaData.pathSynopsis.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.metaData.pathSynopsis.PsNode;
import xtc.server.metaData.vocabulary.DictionaryMgr03;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrMockup;

/**
 * The path synopsis and the dictionary of a container: what paths match, and what a reload from
 * the stored form gives back.
 */
public class PathSynopsisMgr05Test {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private TaMgrMockup taMgr;
	private BufferManager bufferManager;
	private DictionaryMgr03 dictionary;
	/**
	 * Number returned by createVocabulary in setUp; the reload test passes it to loadVocabulary.
	 */
	private int vocabulary;
	private PathSynopsisMgr ps;

	/**
	 * Vocabulary IDs of the names, used both to build the nodes and inside the path strings.
	 */
	private int site, item, name, id;
	private PsNode siteNode, itemNode, nameNode, idNode, regionItemNode;

	/** Builds site/item/name, site/item/@id and site/region/item in a committed transaction. */
	@Before
	public void setUp() throws Exception {
		taMgr = new TaMgrMockup();
		bufferManager = taMgr.getBufferManager();
		// A buffer of 100 pages of 8192 bytes for container 0 in a temporary file.
		bufferManager.createBuffer(100, 8192, 0, temp.newFile("ps.cnt").getPath(), 20, 100);
		XTCtransaction transaction = begin();
		dictionary = new DictionaryMgr03(bufferManager);
		site = dictionary.getVocabularyID(transaction, "site");
		// site gets its ID before createVocabulary and the other four names after it; the reloaded
		// vocabulary must still report all five.
		vocabulary = dictionary.createVocabulary(transaction);
		item = dictionary.getVocabularyID(transaction, "item");
		name = dictionary.getVocabularyID(transaction, "name");
		id = dictionary.getVocabularyID(transaction, "id");
		int region = dictionary.getVocabularyID(transaction, "region");

		ps = new PathSynopsisMgrFactory(bufferManager).create(transaction, dictionary, 0);
		// Parent PCR -1 gives the top node, so /site/item later resolves through siteNode; each
		// further getChild takes the PCR of its parent node.
		siteNode = ps.getChild(transaction, -1, site, PathSynopsisMgr.NODETYPE_ELEMENT);
		itemNode = ps.getChild(transaction, siteNode.getPCR(), item, PathSynopsisMgr.NODETYPE_ELEMENT);
		nameNode = ps.getChild(transaction, itemNode.getPCR(), name, PathSynopsisMgr.NODETYPE_ELEMENT);
		idNode = ps.getChild(transaction, itemNode.getPCR(), id, PathSynopsisMgr.NODETYPE_ATTRIBUTE);
		PsNode regionNode = ps.getChild(transaction, siteNode.getPCR(), region, PathSynopsisMgr.NODETYPE_ELEMENT);
		regionItemNode = ps.getChild(transaction, regionNode.getPCR(), item, PathSynopsisMgr.NODETYPE_ELEMENT);
		// The two increases pass the lengths 4 and 6, so the reload expects a count of 2 and an
		// average of (4 + 6) / 2 = 5.0, plus the update count 2.
		ps.increaseCounter(transaction, nameNode.getPCR(), 1, 4);
		ps.increaseCounter(transaction, nameNode.getPCR(), 1, 6);
		ps.increaseUpdateCounter(transaction, nameNode.getPCR(), 2);
		transaction.commit();
	}

	private XTCtransaction begin() throws Exception {
		// SERIALIZABLE, with null and false as the remaining arguments of the mock.
		return taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
	}

	/**
	 * A set makes the comparisons ignore order; called with no nodes it gives the empty set.
	 */
	private static Set<Integer> pcrs(PsNode... nodes) {
		Set<Integer> pcrs = new HashSet<Integer>();
		for (PsNode node : nodes) {
			pcrs.add(node.getPCR());
		}
		return pcrs;
	}

	@Test
	public void pathsMatchTheirNodes() throws Exception {
		XTCtransaction transaction = begin();
		assertEquals(itemNode, ps.getChild(transaction, siteNode.getPCR(), item, PathSynopsisMgr.NODETYPE_ELEMENT));
		// //item matches the item under site and the one under region, while /site/item matches
		// only the first.
		assertEquals(pcrs(itemNode, regionItemNode), ps.getPCRsForPath(transaction, "//" + item));
		assertEquals(pcrs(itemNode), ps.getPCRsForPath(transaction, "/" + site + "/" + item));
		assertEquals(pcrs(idNode), ps.getPCRsForPath(transaction, "//" + item + "/@" + id));
		// //@* matches any attribute node, and idNode is the only one.
		assertEquals(pcrs(idNode), ps.getPCRsForPath(transaction, "//@*"));
		assertEquals(pcrs(nameNode), ps.getPCRsForPath(transaction, "/" + site + "/*/" + name));
		// Empty, since item never occurs at the top.
		assertEquals(pcrs(), ps.getPCRsForPath(transaction, "/" + item));
		// These expressions use element names instead of IDs, and the result is the union of both
		// matches.
		assertEquals(pcrs(idNode, regionItemNode), ps.getPCRsForPaths(transaction, Arrays.asList(new SimplePathExpr(
				"//item/@id"), new SimplePathExpr("//region/item"))));
		// item occurs once on the path to name, at level 1, with site at level 0; getAncestor with
		// level 1 agrees.
		assertEquals(Collections.singletonList(1), ps.getLevelsForPCRandVocID(transaction, nameNode.getPCR(), item));
		assertEquals(itemNode, ps.getAncestor(transaction, nameNode.getPCR(), 1));
		// name has nothing below it, while item has name and @id as children.
		assertTrue(ps.isLeavePCR(transaction, nameNode.getPCR()));
		assertFalse(ps.isLeavePCR(transaction, itemNode.getPCR()));
		transaction.commit();
	}

	@Test
	public void reloadGivesTheSynopsisAndTheDictionaryBack() throws Exception {
		XTCtransaction transaction = begin();
		DictionaryMgr03 loaded = new DictionaryMgr03(bufferManager);
		loaded.loadVocabulary(transaction, vocabulary);
		// site, item, name, id and region; lookups in both directions must give the IDs assigned
		// in setUp.
		assertEquals(5, loaded.getVocabularySize(transaction));
		assertEquals("site", loaded.resolveVocabularyName(transaction, site));
		assertEquals(id, loaded.getVocabularyID(transaction, "id"));

		// The stored synopsis is found through the number from getPathSynopsisNo wrapped in a
		// PageID, and is resolved with the reloaded dictionary.
		PathSynopsisMgr reloaded = new PathSynopsisMgrFactory(bufferManager).load(transaction, loaded, new PageID(ps
				.getPathSynopsisNo()));
		assertEquals(ps.getMaxPCR(), reloaded.getMaxPCR());
		PathSynopsisNode node = (PathSynopsisNode) reloaded.get(transaction, nameNode.getPCR());
		assertEquals("name", node.getName());
		assertEquals(itemNode.getPCR(), node.getParent().getPCR());
		assertEquals(2, node.getCount());
		// Delta 0.0: the stored average must come back exactly.
		assertEquals(5.0, node.getAvgCntLength(), 0.0);
		assertEquals(2, node.getUpdateCount());
		assertEquals(PathSynopsisMgr.NODETYPE_ATTRIBUTE, ((PathSynopsisNode) reloaded.get(transaction, idNode.getPCR()))
				.getNodeType());
		transaction.commit();
	}
}
