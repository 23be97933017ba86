/*
 * Encodes text by joining the string codes of its charset bytes into a '0'/'1' string, then
 * packing those bits followed by a trailer byte. decode reads the trailer to find the code length
 * and walks the tree back to bytes. Only the string table is used, so the table constructor builds
 * the tree but no packed codes.
 */
package xtc.server.util.compression.huffman;

import java.util.BitSet;

import xtc.server.util.XTCcalc;

public class StaticHuffman01 extends HuffmanCompressorAbstract implements HuffmanCompressor {
	
	static final boolean debugsh = false;
	
	/**
	 * Shared by every encodeString call and cleared at its start.
	 */
	private StringBuilder code = new StringBuilder(100);
	
	public StaticHuffman01() {
		this.nodes = new HuffmanNode[256];
		
		this.resetHuffman();
	}
	
	public StaticHuffman01(String[] hufTable) {
		this();
		this.table = hufTable;
		this.createTreeFromTable();
	}
	
	public String encodeString(String src) {
		
		this.code.setLength(0);
		
		
		// The bytes of the text in the charset, as learnText counts them, select the codes,
		// shifted by 128 to match the table index.
		for (byte b : charsetBytes(src)) {
			this.code.append(this.table[b + 128]);
		}
		
		return this.code.toString();
	}

	@Override
	public byte[] encode(String src) {
		BitSet bits = new BitSet();
		
		String encoded = this.encodeString(src);
		
		for (int i = 0; i < encoded.length(); i++) {
			if (encoded.charAt(i) == '1') {
				bits.set(i);
			} else {
				bits.clear(i);
			}
		}
		
		
		// Padding that brings the code to a whole byte, 1 to 8; 8 means none and is stored as 0.
		int fillbits = 8-encoded.length()%8;

		if (fillbits < 8) {
			// Stop bit at the top of the trailer byte, which starts at the padded length P: 13
			// code bits give fillbits 3 and P 16, so bit 23 is set and bits.length() becomes P +
			// 8.
			bits.set(encoded.length() + 7 + fillbits);
		} else {
			bits.set(encoded.length() + 7);
		}
		
		// the trailing byte stores the number of fill bits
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
