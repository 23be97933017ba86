/*
 * Encodes the charset bytes of text with the packed int codes, copying each code's low bits into a
 * BitSet and ending with a trailer byte that holds the fill-bit count. Decoding walks the tree.
 * The table constructor builds both the tree and the packed codes, since encode reads intTable and
 * lengthTable.
 */
package xtc.server.util.compression.huffman;

import java.util.BitSet;

import xtc.server.util.XTCcalc;

public class StaticHuffman03 extends HuffmanCompressorAbstract implements HuffmanCompressor {

	static final boolean debugsh = false;

	public StaticHuffman03() {
		this.nodes = new HuffmanNode[256];

		this.resetHuffman();
	}

	public StaticHuffman03(String[] hufTable) {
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
		for (int i = 0; i < srcBytes.length; i++) {
			currentValue = this.intTable[srcBytes[i] + 128];
			// The code length, so the inner loop copies the code bits and stops below the marker.
			int highBit = this.lengthTable[srcBytes[i] + 128];
			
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

		// Trailer bits P, P+1 and P+2 carry weights 4, 2 and 1, and the three tests set exactly
		// the bits of fillbits, e.g. 3 sets P+1 and P+2.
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

		// Relies on the stop bit coming back as the highest set bit: bits.length() - 8 is then the
		// padded length, and subtracting the stored fill bits gives the code length, e.g. 24 - 8 -
		// 3 = 13.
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
