package xtc.server.util.compression.huffman;


/**
 * this is a static huffman compressor tool to compress sentences
 * it keeps count of all learned characters and creates a static
 * huffman table
 */
public class StaticHuffman06 extends HuffmanCompressorAbstract implements HuffmanCompressor {
    /**
     * Nothing in this class reads this flag.
     */
    static final boolean debugsh = false;
    private StringBuilder src = new StringBuilder(500);
    
    public StaticHuffman06() {
    	nodes = new HuffmanNode[256];
    	resetHuffman();
    }

    /**
     * The tree is created from table, so table is assigned before createTreeFromTable runs.
     */
    public StaticHuffman06(String[] hufTable) {
    	nodes = new HuffmanNode[256];
    	resetHuffman();
        table = hufTable;

        createTreeFromTable();
        createBitTable();

    }

	@Override
	public byte[] encode(String src) {
		int bitLength = 0;
		int currentValue = -1;
		// The bytes of the text in the charset are coded, as learnText counts them.
		byte[] srcBytes = charsetBytes(src);
		int srcLength = srcBytes.length;

		if (srcLength == 0) {
			return new byte[0];
		} else {
			// Capacity is in bytes, e.g. 10 text bytes reserve 16; set() grows the array if the
			// codes run longer.
			MyBitSet bits = new MyBitSet(1 + srcLength + srcLength / 2); // this is a good measure
			int charByte;
			
			int highBit;
			int j;
			for (int i = 0; i < srcLength; i++) {
				// Maps each byte to 0..255, e.g. 'A' (65) gives 193 and byte 0xC3 (-61) gives 67;
				// decode undoes this.
				charByte = srcBytes[i] + 128;
				currentValue = intTable[charByte];
				highBit =  lengthTable[charByte];
				// Code bits are written lowest bit first.
				for (j = 0; j < highBit; j++) {
					if ((currentValue & (1 << j)) != 0) {
						bits.set(bitLength);
					}
					bitLength++;
				}
			}
			return bits.toBytes(bitLength);
		}
	}

	/**
	 * bit set that stores the number of fill bits in the top three bits
	 * of its last byte
	 */
	private static class MyBitSet {
		private int length = 16;
		private int usedLength=0;
		byte[] bits;
		private final static boolean debug=false;
		/**
		 * Mask for bit k of a byte; bit 7 is -128 as a signed byte.
		 */
		private final static byte[] BYTE_COUNTS = { 
			1, 2, 4, 8, 16, 32, 64, -128
		};
		// indexed by the number of fill bits (0..8)
		private final static byte[] BYTE_FILLBITS = { 
			0, 32, 64, 96, -128, -96, -64, -32, 0
		};		
		MyBitSet(int maxLength) {
			length=maxLength;
			
			bits = new byte[length];
			
		}
		MyBitSet(byte[] b) {
			bits = b; 
			length = b.length;
		}
		public void set(int pos) {
			int byteNo = pos / 8;
			if (byteNo+1 > length) {
				extendArray(byteNo+2);
			}
			bits[byteNo] |= BYTE_COUNTS[pos % 8];
			if (usedLength < pos+1) {
				usedLength=pos+1;
			}
		}

		public boolean get(int pos) {
			if ((bits[pos/8] & (1l << (pos % 8))) != 0) 
				return true;
			else
				return false;
		}
		private void setLength(int bitLength) {
			// fillBits is 1..8, e.g. 13 bits give 3 fill bits, so marker 0x60 sits above the data
			// in byte 1.
			int fillBits = 8 - (bitLength%8);			
			int byteNo = bitLength / 8;
			usedLength = bitLength+fillBits;
			
			// With fewer than 3 free bits the marker would overlap data, so an extra byte holds
			// it: 14 bits give 3 bytes; 16 bits give 8 fill bits and an extra zero byte.
			if (fillBits < 3) {
				byteNo++;
				usedLength+=8;
			} 
			if (byteNo+1 > length) {
				extendArray(byteNo+1);
			}
			bits[byteNo] |= BYTE_FILLBITS[fillBits];
			
		}
		public byte[] toBytes(int bitLength) {
			setLength(bitLength);
			int retValLength = usedLength/8;
			if (retValLength == bits.length) {
				return bits;
			} else {
				byte[] retVal = new byte[retValLength];
				System.arraycopy(bits, 0, retVal,0, retValLength );
				return retVal;
			}
		}
		private void extendArray(int minLength) {
			byte[] newBits = new byte[minLength];
			System.arraycopy(bits, 0, newBits, 0, length);
			length = minLength;
			bits = newBits;
		}
		
		public int realLength() {
			// Reads the marker from the last byte, so the array must hold exactly one encoded
			// value.
			int fillBits = (byte)(bits[length-1] & 0xe0);
			switch (fillBits) {
				case (byte)0x20:
					fillBits = 1; break;
				case (byte)0x40:
					fillBits = 2; break;
				case (byte)0x60:
					fillBits = 3; break;
				case (byte)0x80:
					fillBits = 4; break;
				case (byte)0xa0:
					fillBits = 5; break;
				case (byte)0xc0:
					fillBits = 6; break;
				case (byte)0xe0:
					fillBits = 7; break;			
			}
			// Markers 1, 2 and 0 sit in an extra byte, so 8 more bits are dropped: 3 bytes with
			// marker 2 give 14 bits.
			if (fillBits > 2) {
				usedLength = length*8-fillBits;
			} else {
				usedLength = length*8 - fillBits - 8; 
			}
			return usedLength;
		}
	}

	@Override
	public String decode(byte[] value) {
		if (value.length == 0) {
			return "";
		} else {		
			MyBitSet bits = new MyBitSet(value);
			String code = "";
			int realcontentlength = bits.realLength();
			// One builder per instance, so decode calls on one instance must not overlap.
			src.setLength(0);
			HuffmanNode node = root;
			for (int i=0;i<realcontentlength;i++) {
				// A leaf is emitted before the next bit is read; the last symbol is emitted after
				// the loop.
				if (node.one==null && node.zero==null){ 
					if (node.getValue() < 128) {
					   src.append((char)(node.getValue()+128));
					} else {
					   src.append((char)(node.getValue()-128));
					}
					node=root;
				} 
				if (bits.get(i)) {
					node=node.one;
				} else {
					node=node.zero;
				}
			}
			if (node.one==null && node.zero==null){
				if (node.getValue() < 128) {
					   src.append((char)(node.getValue()+128));
					} else {
					   src.append((char)(node.getValue()-128));
					}
			}

			return charsetText(src.toString());
		
		}
	}
	
}
