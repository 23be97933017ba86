/*
 * Encodes the charset bytes of text from a per-byte BitSet table derived from the packed int
 * codes, ends with a fill-count trailer byte, and decodes by walking the tree. The overridden
 * createBitTable also fills that BitSet table. The table constructor runs it after rebuilding the
 * tree, on the array that the default constructor allocates.
 */
package xtc.server.util.compression.huffman;

import java.util.BitSet;

import xtc.server.util.XTCcalc;

public class StaticHuffman04 extends HuffmanCompressorAbstract implements HuffmanCompressor {

	/**
	 * One BitSet per table index with the code bits from bit 0 and the marker bit above them.
	 */
	private BitSet[] bitTable = null;
	
	static final boolean debugsh = false;
	
	public StaticHuffman04() {
		this.nodes = new HuffmanNode[256];
		this.bitTable = new BitSet[256];

		this.resetHuffman();
	}
	
	public StaticHuffman04(String[] hufTable) {
		this();
		this.table = hufTable;
		this.createTreeFromTable();
		this.createBitTable();
	}
	
	@Override
	protected void createBitTable() {
		int valLength = 0;
		for (int i = 0; i < this.table.length; i++) {
			valLength = this.table[i].length();

			for (int j = 0; j < valLength; j++) {
				if (this.table[i].charAt(j) == '1') {
					this.intTable[i] |= (1 << j);
				}
			}

			this.intTable[i] |= (1 << valLength);

			this.lengthTable[i] = 31 - Integer.numberOfLeadingZeros(this.intTable[i]);
			
			this.bitTable[i] = new BitSet();
			// Copies up to and including the marker, so length() is one more than the code length:
			// "101" gives bits {0, 2, 3} and length 4.
			for (int j = 0; j < this.lengthTable[i]+1; j++) {
				if ((this.intTable[i] & (1 << j)) != 0) {
					this.bitTable[i].set(j);
				}
			}
		}
	}

	@Override
	public byte[] encode(String src) {
		BitSet bits = new BitSet();

		
		BitSet toAdd = null;
		int counter = 0;
		// The bytes of the text in the charset are coded, as learnText counts them.
		byte[] srcBytes = charsetBytes(src);
		for (int i = 0; i < srcBytes.length; i++) {
			toAdd = this.bitTable[srcBytes[i] + 128];
			// Stopping below the marker copies exactly the code bits.
			for (int j = 0; j < toAdd.length()-1; j++) {
				if (toAdd.get(j)) {
					bits.set(counter);
				}
				counter++;
			}
		}
		

		// counter is the number of code bits written; empty text gives 0, fillbits 8 and only the
		// stop bit at 7, which decode reads back as 8 - 8 - 0 = 0 code bits.
		int fillbits = 8-counter%8;

		if (fillbits < 8) {
			bits.set(counter + 7 + fillbits);
		} else {
			bits.set(counter + 7);
		}

		if (fillbits == 1 || fillbits == 3 || fillbits == 5 || fillbits == 7) {
			bits.set(bits.length() - 6);
		} 
		if (fillbits == 2 || fillbits == 3 || fillbits == 6 || fillbits == 7) {
			bits.set(bits.length() - 7);
		}
		if (fillbits > 3 && fillbits < 8) {
			bits.set(bits.length() - 8);
		}
		
		return XTCcalc.getBytes(bits);
	}

	@Override
	public String decode(byte[] value) {
		BitSet bits = XTCcalc.getBitSet(value);

		String code = "";

		int realcontentlength = 0;

		if (bits.get(bits.length()-8)) {
			realcontentlength = 4;
		}
		if (bits.get(bits.length()-7)) {
			realcontentlength += 2;
		}
		if (bits.get(bits.length()-6)) {
			realcontentlength += 1;
		}

		realcontentlength = bits.length() - 8 - realcontentlength;

		for (int i = 0; i < realcontentlength; i++) {
			if (bits.get(i)) {
				code += "1";
			} else {
				code += "0";
			}
		}

		String src = "";
		HuffmanNode node = this.root;

		for (int i = 0; i < code.length(); i++) {
			// A symbol's leaf is emitted only when the next bit is read, which is why the last one
			// is added after the loop.
			if (node.one == null && node.zero == null) {
				if (node.getValue() < 128) {
					src += (char)(node.getValue()+128);
				} else {
					src += (char)(node.getValue()-128);
				}
				node = this.root;
			}

			if (code.charAt(i) == '0') {
				node = node.zero;
			} else {
				node = node.one;
			}
		}

		if (node.one == null && node.zero == null) {
			if (node.getValue() < 128) {
				src += (char)(node.getValue()+128);
			} else {
				src += (char)(node.getValue()-128);
			}

		}

		return charsetText(src);
	}

}
