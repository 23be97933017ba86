package xtc.server.util.compression;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import xtc.driver.PutInfoObject;
import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.index.impl.BPlusIndex;
import xtc.server.accessSvc.record.StorageSpecification;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.XTCcalc;
import xtc.server.util.compression.huffman.StaticHuffman01;
import xtc.server.util.compression.huffman.StaticHuffman03;
import xtc.server.util.compression.huffman.StaticHuffman04;
import xtc.server.util.compression.huffman.StaticHuffman05;
import xtc.server.util.compression.huffman.StaticHuffman06;
import xtc.server.util.compression.wordbook.WordBook;
import xtc.server.util.compression.wordbook.WordBookES;

/**
 * Create TextCompressors by building/loading them.
 */
public class TextCompressorBuilder {

	private Index index;
	private HashMap<PageID, TextCompressor> cache;

	public TextCompressorBuilder(BufferManager bufferManager) {
		this.index = new BPlusIndex(bufferManager);
		this.cache = new HashMap<PageID, TextCompressor>(10);
	}

	/**
	 * Create a new compressor for a document.
	 * 
	 * @param transaction The transaction to use.
	 * @param spec The storage specification naming the source file and the type of compressor to use.
	 * @return The newly built compressor.
	 * @throws DocumentException If an exception occures.
	 */
	public TextCompressor createCompressor(XTCtransaction transaction, StorageSpecification spec) throws DocumentException {

		TextCompressor tc;

		// HUFFMAN always builds the newest Huffman class; loadCompressor reads each type back
		// into the class built here.
		if (spec.getCompressionType() == PutInfoObject.COMPRESSION_TYPE.HUFFMAN) {
			//use latest huffman implementation
			tc = new StaticHuffman06();
			
		} else if (spec.getCompressionType() == PutInfoObject.COMPRESSION_TYPE.WORDBOOK) {
			tc = new WordBook();
			
		} else if (spec.getCompressionType() == PutInfoObject.COMPRESSION_TYPE.WORDBOOKES) {
			tc = new WordBookES();
			
		} else if (spec.getCompressionType() == PutInfoObject.COMPRESSION_TYPE.HUF01) {
			tc = new StaticHuffman01();
			
		} else if (spec.getCompressionType() == PutInfoObject.COMPRESSION_TYPE.HUF03) {
			tc = new StaticHuffman03();
		
		} else if (spec.getCompressionType() == PutInfoObject.COMPRESSION_TYPE.HUF04) {
			tc = new StaticHuffman04();
		} else if (spec.getCompressionType() == PutInfoObject.COMPRESSION_TYPE.HUF05) {
			tc = new StaticHuffman05();
			
		} else
			throw new DocumentException("Unsupported compression type: %s", spec
					.getCompressionType());

		try {
			
			// Parse the document, parse it with a SaxParser.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			// With DTD validation off, any well-formed source file is learned from whatever its
			// DTD declares.
			xmlReader.setFeature("http://xml.org/sax/features/validation", false);
			// do not resolve external entities of the source document
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			CompressionHandler compressionHandler = new CompressionHandler(transaction, tc);
			// try-with-resources closes the file even when parsing throws. The error is then
			// wrapped in a DocumentException below.
			try (FileInputStream in = new FileInputStream(new File(spec.getSourceForcompression()))) {
				saxParser.parse(in, compressionHandler);
			}

		} catch (SAXException e) {
			throw new DocumentException(e,"An parsing error occured while building compressor,");
		} catch (IOException e) {
			throw new DocumentException(e,"An IO error occured building compressor,");
		} catch (ParserConfigurationException e) {
			throw new DocumentException(e,"Could not initialize SAX parser to build compressor.");
		}

		// This must run after the whole document has been learned and before the entries are read
		// out by getKey, getValue and next.
		tc.computeCompression();

		PageID comprIdx;
		try {

			//store the newly built dictionary in this index
			comprIdx = index.createIndex(transaction, spec.getContainerID(), FieldType.INTEGER, FieldType.BYTEARRAY, false, true, -1);

			// The compressor acts as a cursor already on its first entry, so that entry is written
			// before the loop (an empty code table has none). Each later pair first moves the
			// load-mode iterator on with ii.next().
			IndexIterator ii = index.open(transaction, comprIdx, SearchMode.FIRST, null, null, OpenMode.LOAD);
			if (tc.codeTableSize() > 0)
				ii.insert(tc.getKey(), tc.getValue());

			while (tc.next()) {
				ii.next();
				ii.insert(tc.getKey(), tc.getValue());
			}

			ii.close();
		} catch (IndexAccessException e) {
			throw new DocumentException(e);
		}
		// The ID is set only once the index has been filled. Caching under the same PageID lets
		// loadCompressor return this instance without reading the index.
		tc.setCompressionID(comprIdx);
		cache.put(comprIdx, tc);

		return tc;
	}

	/**
	 * Load a compressor wrapped in a compression dictionary entry.
	 * 
	 * @param transaction The transaction to use.
	 * @param compression The compression dictionary entry.
	 * @return The loaded compressor.
	 * @throws DocumentException If an exception occures.
	 */
	public TextCompressor loadCompressor(XTCtransaction transaction, Compression compression) throws DocumentException {
		PageID comprIdx = compression.getCompressorID();
		// A cache hit returns the shared instance, so every caller of one compression ID uses the
		// same object.
		if (this.cache.containsKey(comprIdx)) {
			return this.cache.get(comprIdx);
		}
		IndexIterator it;
		TextCompressor tc = null;

		if (compression.getCompressorType() == PutInfoObject.COMPRESSION_TYPE.HUFFMAN
				|| compression.getCompressorType() == PutInfoObject.COMPRESSION_TYPE.HUF01
				|| compression.getCompressorType() == PutInfoObject.COMPRESSION_TYPE.HUF03
				|| compression.getCompressorType() == PutInfoObject.COMPRESSION_TYPE.HUF04
				|| compression.getCompressorType() == PutInfoObject.COMPRESSION_TYPE.HUF05) {
			// There are 256 slots, addressed by the integer key. A stored key outside 0 to 255
			// raises ArrayIndexOutOfBoundsException.
			String[] huffTable = new String[256];

			try {

				it = index.open(transaction, comprIdx, SearchMode.FIRST, null, null, OpenMode.READ);

				// A null key marks the end of the index. An empty index therefore yields a table
				// of 256 nulls.
				while (it.getKey() != null) {
					huffTable[XTCcalc.getInt(it.getKey())] = XTCcalc.getString(it.getValue());
					it.next();
				}
				it.close();
				switch (compression.getCompressorType()) {
				case HUF01:
					tc = new StaticHuffman01(huffTable);
					break;
				case HUF03:
					tc = new StaticHuffman03(huffTable);
					break;
				case HUF04:
					tc = new StaticHuffman04(huffTable);
					break;
				case HUF05:
					tc = new StaticHuffman05(huffTable);
					break;
				default:
					tc = new StaticHuffman06(huffTable);
				}
				tc.setCompressionID(comprIdx);

			} catch (IndexAccessException e) {
				throw new DocumentException(e);
			}

		} else if (compression.getCompressorType() == PutInfoObject.COMPRESSION_TYPE.WORDBOOK) {

			WordBook wb = new WordBook();
			try {

				it = index.open(transaction, comprIdx, SearchMode.FIRST, null, null, OpenMode.READ);

				while (it.getKey() != null) {
					wb.addEntry(XTCcalc.getInt(it.getKey()), XTCcalc.getString(it.getValue()));
					it.next();
				}
				it.close();
				wb.setCompressionID(comprIdx);
				tc = wb;

			} catch (IndexAccessException e) {
				throw new DocumentException(e);
			}

		} else if (compression.getCompressorType() == PutInfoObject.COMPRESSION_TYPE.WORDBOOKES) {

			WordBookES wb = new WordBookES();
			try {

				it = index.open(transaction, comprIdx, SearchMode.FIRST, null, null, OpenMode.READ);

				while (it.getKey() != null) {
					wb.addEntry(XTCcalc.getInt(it.getKey()), XTCcalc.getString(it.getValue()));
					it.next();
				}
				it.close();
				wb.setCompressionID(comprIdx);
				tc = wb;

			} catch (IndexAccessException e) {
				throw new DocumentException(e);
			}

		} else {
			throw new DocumentException("Unsupported compression type: %s", compression.getCompressorType());
		}

		// Only a successful load reaches the cache. Any exception above leaves the cache
		// unchanged.
		cache.put(comprIdx, tc);
		return tc;
	}

	/**
	 * Utility method storing a compressor and returning a reference to an index
	 * containing the compression dictionary.
	 * 
	 * @param transaction The transaction to use.
	 * @param containerNo The container of the index.
	 * @param compr The compressor.
	 * @return The reference to the index containing the compressor dictionary.
	 * @throws DocumentException If an exception occures.
	 */
	public PageID saveCompressor(XTCtransaction transaction, int containerNo, TextCompressor compr) throws DocumentException {
		// Unlike createCompressor, this inserts each pair on its own and neither sets compr's
		// compression ID nor caches it. It also moves compr's cursor to its end.
		try {
			// store the compression dictionary in an index
			PageID comprIdx = index.createIndex(transaction, containerNo, FieldType.INTEGER, FieldType.BYTEARRAY, false, true, -1);
			index.insert(transaction, comprIdx, compr.getKey(), compr.getValue());

			while (compr.next()) {
				index.insert(transaction, comprIdx, compr.getKey(), compr.getValue());
			}
			return comprIdx;
		} catch (IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	public void delete(XTCtransaction transaction, PageID compressorID) throws DocumentException {
		try {
			// Only the index is dropped. A cache entry under compressorID is not removed here.
			index.dropIndex(transaction, compressorID);
		} catch (IndexAccessException e) {
			throw new DocumentException(e);
		}
	}
}
