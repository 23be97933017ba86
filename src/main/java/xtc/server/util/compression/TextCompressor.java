package xtc.server.util.compression;

import xtc.server.propCtrl.buffer.PageID;

/**
 * A compressor for text values. It first learns the texts of a document
 * ({@link #learnText(String)}), then builds its code table ({@link #computeCompression()}); after
 * that it encodes and decodes texts. The code table is read out as key/value pairs with a cursor
 * that stands on its first entry after {@link #resetIterator()} and moves on with {@link #next()}.
 */
public interface TextCompressor {

	public void learnText(String text);

	public void computeCompression();

	public byte[] encode(String src);

	public String decode(byte[] value);

	/**
	 * 0 means getKey and getValue have no entry to read. createCompressor checks this before its
	 * first insert.
	 */
	public int codeTableSize();

	public byte[] getKey();

	public byte[] getValue();

	/**
	 * Returns false when no further entry exists. The entry that was current then stays readable.
	 */
	public boolean next();

	public boolean resetIterator();

	public PageID getCompressionID();

	public void setCompressionID(PageID pageID);

	public String getInfo();

	public String getCharset();

	public void setCharset(String charset);
}
