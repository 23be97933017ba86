/*
 * Builds a byte-level Huffman code and exposes it as a code table that subclasses use to encode
 * and decode text. One way is for learnText to count the bytes of sample texts, after which
 * createHuffman (also reached through computeCompression) turns the counts into a tree, a string
 * table and packed int codes. The other is for a subclass to set a ready table and rebuild the
 * tree with createTreeFromTable. Each table index is a signed byte plus 128.
 */
package xtc.server.util.compression.huffman;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import xtc.driver.PutInfoObject;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.util.XTCcalc;

public abstract class HuffmanCompressorAbstract implements HuffmanCompressor {
	protected HuffmanNode[] nodes = null;
	/**
	 * Byte counts per table index; resetHuffman starts each at 1, so every byte value gets a code
	 * even if never seen.
	 */
	int[] charcount = new int[256];
	long length = 0;
	String charset = "utf-8";
	protected HuffmanNode root;
	/**
	 * Code per index as '0'/'1' characters, first bit first; intTable packs the same bits from bit
	 * 0 upward plus a marker bit, and lengthTable holds the code length.
	 */
	protected String[] table = new String[256];
	protected int[] intTable = new int[256];
	protected int[] lengthTable = new int[256];
	
	private PageID pageID;
	
	private int iteratorPos = 0;

	/**
	 * Moves nodes with nonzero frequency to the front, then repeatedly puts the parent of the two
	 * lowest-frequency live nodes at min1, moves the last live node into min2 and shrinks count,
	 * until only the root at index 0 is left.
	 */
	private static HuffmanNode createTree(HuffmanNode[] nodes) {
		int count = 0;
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i].getFrequency() == 0) {
				continue;
			}
			nodes[count++] = nodes[i];
		}
		count--;

		int temp = 0;
		int min1 = 0;
		int min2 = 1;

		while (count > 0) {

			min1 = 0;
			min2 = 1;

			for (int i = 2; i <= count; i++) {
				temp = i;

				// XOR swap keeps the two smallest frequencies in min1 and min2
				if (nodes[min1].getFrequency() > nodes[temp].getFrequency()) {
					min1 ^= temp;
					temp ^= min1;
					min1 ^= temp;
				}
				if (nodes[min2].getFrequency() > nodes[temp].getFrequency()) {
					min2 ^= temp;
					temp ^= min2;
					min2 ^= temp;
				}
			}
			// If min1 is the last live slot, the next line copies the new parent into min2, so it
			// is not lost when count shrinks.
			nodes[min1] = new HuffmanNode(nodes[min1], nodes[min2]);
			nodes[min2] = nodes[count];
			count--;
		}
		return nodes[0];
	}

	
	/**
	 * Walks each code from the root, creating inner nodes for all but its last bit, then creates
	 * or labels the leaf for that last bit with the table index. Every entry must be a non-empty
	 * string, since its last character is read.
	 */
	protected void createTreeFromTable() {
		this.root = new HuffmanNode();
		
		for (int i = 0; i < this.table.length; i++) {
			HuffmanNode current = this.root;
			for (int j = 0; j < this.table[i].length()-1; j++) {
				if (this.table[i].charAt(j) == '1') {
					if (current.one == null) {
						HuffmanNode newNode = new HuffmanNode();
						current.one = newNode;
					}
					current = current.one;
				} else {
					if (current.zero == null) {
						HuffmanNode newNode = new HuffmanNode();
						current.zero = newNode;
					}
					current = current.zero;
				}
			}
			if (this.table[i].charAt(this.table[i].length()-1) == '1') {
				if (current.one != null) {
					current.one.setValue(i);
				} else {
					HuffmanNode newNode = new HuffmanNode(i);
					current.one = newNode;
				}
			} else {
				if (current.zero != null) {
					current.zero.setValue(i);
				} else {
					HuffmanNode newNode = new HuffmanNode(i);
					current.zero = newNode;
				}
			}
		}
	}

	public void resetHuffman() {
		for (int i = 0; i < this.nodes.length; i++) {
			this.nodes[i] = new HuffmanNode(i );
		}

		for (int i = 0; i < this.charcount.length; i++) {
			this.charcount[i] = 1;
		}

	}

	/** The bytes of the text in the charset, which learnText counts and encode codes. */
	protected byte[] charsetBytes(String text) {
		return text.getBytes(Charset.forName(this.charset));
	}

	/** The text whose bytes in the charset decode has read back, one char per byte. */
	protected String charsetText(String decodedBytes) {
		// decode emits one char per byte value 0..255; ISO-8859-1 maps these chars back to the
		// same bytes, which the charset then decodes.
		return new String(decodedBytes.getBytes(StandardCharsets.ISO_8859_1), Charset.forName(this.charset));
	}

	public void learnText(String text) {

		byte[] bytes;
		try {
			bytes = text.getBytes(this.charset);
			for (int i = 0; i < bytes.length; i++) {
				// Adding 128 maps the signed byte to index 0..255, e.g. byte -61 to 67 and 'A'
				// (65) to 193.
				this.charcount[bytes[i] + 128]++;
			}
			this.length += bytes.length;

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void createHuffman() {


		for (int i = 0; i < this.charcount.length; i++) {
			// A count above 1 means the byte was seen; multiplying it by 50 puts seen bytes far
			// ahead, e.g. a byte seen 3 times goes from 4 to 200 while an unseen one stays at 1.
			if (this.charcount[i] > 1) {
				this.charcount[i] *= 50;
			}
		}
		
		final double anteil = 1D / this.length;

		for (int i = 0; i < this.nodes.length; i++) {
			this.nodes[i].increaseFrequency(anteil * this.charcount[i]);
		}

		this.root = createTree(this.nodes);

		this.createTable();
		this.createBitTable();

	}
	
	@Override
	public void computeCompression() {
		this.createHuffman();
	}
	
	protected void createBitTable() {
		int valLength = 0;
		for (int i = 0; i < this.table.length; i++) {
			valLength = this.table[i].length();
			
			for (int j = 0; j < valLength; j++) {
				if (this.table[i].charAt(j) == '1') {
					this.intTable[i] |= (1 << j);
				}
			}
			
			// marker bit above the code so its length can be recovered
			this.intTable[i] |= (1 << valLength);

			// The marker is the highest set bit, so its position equals the code length: "101"
			// packs to 0b101 | 0b1000 = 13, giving 3. This holds for codes of up to 31 bits, since
			// int shifts wrap at 32.
			this.lengthTable[i] = 31 - Integer.numberOfLeadingZeros(this.intTable[i]);
		}
	}

	private void createTable() {
		this.rekCreateTable(this.root, "");
	}

	private void rekCreateTable(HuffmanNode node, String path) {
		if (node == null) {
			return;
		}
		
		if ((node.one == null) && (node.zero == null)) {
			this.table[node.getValue()] = path;
		} else {
			this.rekCreateTable(node.one, path + "1");
			this.rekCreateTable(node.zero, path + "0");
		}

	}

	public String getHuffmanTable() {
		String erg = "Value\t|\tCharacter\t|\tCode\n";
		erg += "\t|\t\t|\t\n";

		for (int i = 0; i < this.table.length; i++) {
			erg += "table[" + i + "] = \"" + this.table[i] + "\";\n";
		}

		return erg;
	}

	public void setCharset(String newcharset) {
		this.charset = newcharset;
	}

	public String getCharset() {
		return this.charset;
	}

	public String[] getEncodingTable() {
		return this.table;
	}

	public void printTree() {
		String pt = "";
		pt += this.printTree(this.root);
		System.out.println("Huffman Tree:\n" + pt + "\n");
	}
	
	private String printTree(HuffmanNode node) {
		String retValue = "[";
		if (node.zero == null) {
			retValue += "-,";
		} else {
			retValue += this.printTree(node.zero) + ",";
		}
		if (node.one == null) {
			retValue += "-,";
		} else {
			retValue += this.printTree(node.one) + ",";
		}
		
		if (node.zero == null && node.one == null) {
			retValue += String.valueOf(node.getValue());
		}
		
		retValue += "]";

		return retValue;
	}

	@Override
	public byte[] encode(String src) {
		return null;
	}

	@Override
	public String decode(byte[] value) {
		return null;
	}
	
	@Override
	public int codeTableSize() {
		return this.table.length;
	}
	
	@Override
	public PageID getCompressionID() {
		return this.pageID;
	}
	
	@Override
	public String getInfo() {
		return String.valueOf(PutInfoObject.COMPRESSION_TYPE.HUFFMAN);
	}

	@Override
	public byte[] getKey() {
		return XTCcalc.getBytes(this.iteratorPos);
	}

	@Override
	public byte[] getValue() {
		return XTCcalc.getBytes(this.table[this.iteratorPos]);
	}

	@Override
	public boolean next() {
		// Stops at the last index without advancing, so entry 0 is read right after resetIterator
		// and each later entry after a next that returns true.
		if (this.iteratorPos >= this.codeTableSize()-1) {
			return false;
		} else {
			this.iteratorPos++;
			return true;
		}
	}

	@Override
	public void setCompressionID(PageID pageID) {
		this.pageID = pageID;
	}
	
	@Override
	public boolean resetIterator() {
		this.iteratorPos = 0;
		return true;
	}

}
