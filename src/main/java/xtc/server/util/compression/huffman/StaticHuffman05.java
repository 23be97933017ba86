/*
 * Encodes charset bytes with the packed int codes, followed by a trailer byte holding the fill-bit
 * count below a stop bit. decode walks the tree straight from the BitSet instead of building a
 * '0'/'1' string first.
 */
package xtc.server.util.compression.huffman;

import java.util.BitSet;

import xtc.server.util.XTCcalc;

public class StaticHuffman05 extends HuffmanCompressorAbstract implements HuffmanCompressor {

	static final boolean debugsh = false;
	
	/**
	 * Decode buffer shared by every decode call and cleared at its start.
	 */
	private StringBuilder src = new StringBuilder(500);
	
	public StaticHuffman05() {
		this.nodes = new HuffmanNode[256];

		this.resetHuffman();
	}
	
	public StaticHuffman05(String[] hufTable) {
		this.nodes = new HuffmanNode[256];

		this.resetHuffman();

		this.table = hufTable;

		this.createTreeFromTable();

		this.createBitTable();
	}
	
	@Override
	public byte[] encode(String src) {
		BitSet bits = new BitSet();
		int bitLength = 0;
		int currentValue = -1;

		// The bytes of the text in the charset are coded, as learnText counts them.
		byte[] srcBytes = charsetBytes(src);
		int srcLength = srcBytes.length;
		for (int i = 0; i < srcLength; i++) {
			int charByte = srcBytes[i] + 128;
			currentValue = this.intTable[charByte];
			int highBit = this.lengthTable[charByte];
			
			
			for (int j = 0; j < highBit; j++) {
				if ((currentValue & (1 << j)) != 0) {
					bits.set(bitLength);
				}
				bitLength++;
			}
		}


		int fillbits = 8-bitLength%8;

		if (fillbits < 8) {
			bits.set(bitLength + 7 + fillbits);
		} else {
			bits.set(bitLength + 7);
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


		this.src.setLength(0);
		HuffmanNode node = this.root;
		// Starting from the root, a leaf is reached exactly when a whole code has been read; it is
		// emitted before the next bit moves on from the root.
		for (int i = 0; i < realcontentlength; i++) {
			if (node.one == null && node.zero == null) {
				// The index minus 128 is the signed byte, so these branches yield its unsigned
				// value: index 193 (byte 65) gives char 65, and index 67 (byte -61) gives char
				// 195, which charsetText turns back into the byte.
				if (node.getValue() < 128) {
					this.src.append((char)(node.getValue()+128));
				} else {
					this.src.append((char)(node.getValue()-128));
				}
				node = this.root;
			}

			if (bits.get(i)) {
				node = node.one;
			} else {
				node = node.zero;
			}
		}

		if (node.one == null && node.zero == null) {
			if (node.getValue() < 128) {
				this.src.append((char)(node.getValue()+128));
			} else {
				this.src.append((char)(node.getValue()-128));
			}

		}

		return charsetText(this.src.toString());
	}

}
