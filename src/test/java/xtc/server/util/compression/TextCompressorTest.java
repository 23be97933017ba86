/*
 * Checks that text compressors give back each text they encode after learning a fixed corpus.
 * learn feeds the corpus and then calls computeCompression, which the encode and decode calls
 * after it rely on. storedTable walks the code table through resetIterator, getKey, getValue and
 * next; the Huffman and word book tests rebuild a second compressor from that list and decode with
 * it what the first one encoded.
 */
package xtc.server.util.compression;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import xtc.server.util.XTCcalc;
import xtc.server.util.compression.huffman.StaticHuffman01;
import xtc.server.util.compression.huffman.StaticHuffman06;
import xtc.server.util.compression.wordbook.WordBook;
import xtc.server.util.compression.wordbook.WordBookES;

/**
 * The compressors decode what they encode, also after their code table went through its stored
 * form (key/value pairs as TextCompressorBuilder writes and reads them).
 */
public class TextCompressorTest {

	/**
	 * The corpus covers the empty text, a single character, repeated words with double spaces,
	 * umlauts, Greek, a currency sign, CJK characters and one very long word.
	 */
	private static final String[] TEXTS = { "", "x", "DELIVER IN PERSON",
			"  Tassen Tasse eine leer  Tassen Tasse eine leer ",
			"carefully ironic requests sleep furiously", "Grüße: äöü ß", "αβγ — 5 € 日本",
			"QuarktaschenversandhandelsvertetereinkaufskorberlebnisbadespaßgefährtedesTodes1 DELIVER" };

	private static void learn(TextCompressor tc) {
		// Each text is learned three times before the table is computed.
		for (int i = 0; i < 3; i++)
			for (String text : TEXTS)
				tc.learnText(text);
		tc.computeCompression();
	}

	/** @return the code table as stored: (int key, string value) pairs */
	private static List<String> storedTable(TextCompressor tc) {
		List<String> table = new ArrayList<String>();
		tc.resetIterator();
		// The do-while reads the entry the iterator stands on before calling next, so the first
		// entry after resetIterator is kept; it expects the table to hold at least one entry.
		do {
			// Keys must run 0, 1, 2 in iteration order, which lets the list index serve as the key
			// when the table is loaded again.
			assertEquals(table.size(), XTCcalc.getInt(tc.getKey()));
			table.add(XTCcalc.getString(tc.getValue()));
		} while (tc.next());
		return table;
	}

	@Test
	public void huffmanDecodesWithTheStoredTable() {
		StaticHuffman06 learned = new StaticHuffman06();
		learn(learned);
		StaticHuffman06 loaded = new StaticHuffman06(storedTable(learned).toArray(new String[0]));
		for (String text : TEXTS)
			assertEquals(text, loaded.decode(learned.encode(text)));
	}

	@Test
	public void huffmanBitSetVariantRoundTrips() {
		StaticHuffman01 huffman = new StaticHuffman01();
		learn(huffman);
		for (String text : TEXTS)
			if (text.length() > 0)
				assertEquals(text, huffman.decode(huffman.encode(text)));
	}

	@Test
	public void wordBooksDecodeWithTheStoredTable() {
		WordBook learned = new WordBook();
		learn(learned);
		WordBook loaded = new WordBook();
		List<String> table = storedTable(learned);
		for (int i = 0; i < table.size(); i++)
			loaded.addEntry(i, table.get(i));
		for (String text : TEXTS)
			assertEquals(text, loaded.decode(learned.encode(text)));

		WordBookES learnedES = new WordBookES();
		learn(learnedES);
		WordBookES loadedES = new WordBookES();
		table = storedTable(learnedES);
		for (int i = 0; i < table.size(); i++)
			loadedES.addEntry(i, table.get(i));
		for (String text : TEXTS)
			assertEquals(text, loadedES.decode(learnedES.encode(text)));
	}

	@Test
	public void wordBookKeepsWordsLongerThanOneLiteral() {
		WordBook book = new WordBook();
		learn(book);
		// A word of 100 'ä' characters, absent from the corpus, must still come back whole.
		String text = "DELIVER " + new String(new char[100]).replace('\0', 'ä') + " IN PERSON";
		assertEquals(text, book.decode(book.encode(text)));
		WordBookES bookES = new WordBookES();
		learn(bookES);
		// words of 127 and 300 bytes, written in pieces that decode joins
		text = "DELIVER " + new String(new char[127]).replace('\0', 'x') + " IN  "
				+ new String(new char[150]).replace('\0', 'ä') + " ";
		assertEquals(text, bookES.decode(bookES.encode(text)));
	}
}
