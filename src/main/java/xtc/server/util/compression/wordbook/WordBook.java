/*
 * Compresses text by replacing space-separated words that recur in learned text with 19-bit codes
 * and packing everything into one bit stream. learnText counts tokens, and computeCompression then
 * numbers each word seen at least twice and drops the rest, so it has to run before encode. encode
 * writes each token either as a 0 bit plus a 19-bit code or as a literal whose first byte holds a
 * 1 bit and the byte count, and decode walks the same layout back. The nested bit buffer packs
 * bytes at any bit offset, lowest bit first, and marks the padding in the last byte so decode can
 * find where the data ends.
 */
package xtc.server.util.compression.wordbook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import xtc.driver.PutInfoObject;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.util.XTCcalc;
import xtc.server.util.compression.TextCompressor;

public class WordBook implements TextCompressor{

	
	/**
	 * Limit on the size estimate (4 plus length per word) at which computeCompression stops
	 * numbering words.
	 */
	public static final int MAX_BOOK_SIZE = 10000000;
	public static final int BIT_LENGTH = 19;
	/**
	 * Codes are 19 bits wide, so at most 2^19 = 524288 words can be numbered.
	 */
	public static final int MAX_ENTRIES = (int)Math.pow(2,BIT_LENGTH);
	public static final int MIN_OCCURENCE = 2;
	/**
	 * Shorter tokens are never counted, which also keeps the single-space delimiter tokens out of
	 * the book.
	 */
	public static final int MIN_WORD_LENGTH = 2;
	private static final byte[] BYTE_FILLBITS = new byte[] {
		(byte) 0x00,
		(byte) 0x20,
		(byte) 0x40,
		(byte) 0x60,
		(byte) 0x80,
		(byte) 0xa0,
		(byte) 0xc0,
		(byte) 0xe0,
		(byte) 0x00
	};
	
	/**
	 * Reused output buffer for decode, cleared at the start of each call.
	 */
	private StringBuilder src = new StringBuilder(500);
	/**
	 * Index into reverseCode for the getKey/getValue/next iteration.
	 */
	private int iteratorPos = 0;
	private PageID pageID;
	private boolean debug=false;
	
	/**
	 * Occurrence count per token from learnText; after computeCompression it holds only the
	 * numbered words, and encode checks it to decide whether a token gets a code.
	 */
	HashMap<String, Integer> words = new HashMap<String, Integer>();
	ArrayList<String> reverseCode = new ArrayList<String>();
	HashMap<String, Integer> code = new HashMap<String, Integer>();
	
	
	
	
	/**
	 * Inserts at list index key, so keys must arrive no larger than the current size, for example
	 * ascending from 0; words is not filled here.
	 */
	public void addEntry(int key, String value){
		reverseCode.add(key, value);
		code.put(value, key);
	}

	public int codeTableSize(){
		return reverseCode.size();
	}

	/**
	 * Prints how many distinct words occurred once, twice and so on; a 4-char word seen 6 times
	 * adds 4 to sumChars and 4*5 = 20 to reducedSumChars.
	 */
	public void printStatistics(){
		long sumChars=0;
		long reducedSumChars=0;
		HashMap <Integer, Integer> counter = new HashMap<Integer, Integer>();
		for (String st : words.keySet()){
			if ( counter.containsKey( words.get( st))){
				counter.put( words.get(st) ,counter.get( words.get( st) ) + 1 );
			}else{
				counter.put( words.get(st) , 1 );
			}
			if (words.get( st)> 4){
				sumChars+=st.length();
				reducedSumChars+= (st.length()*(words.get(st)-1));
			}
		}
		int moreThanOne=0;
		int moreThanTwo=0;
		int moreThanThree=0;
		int moreThanFour=0;
		// This local shadows the words field for the rest of the method and sums the distinct
		// words over all counts.
		int words=0;
		for (Integer count : counter.keySet()){
			words+=counter.get(count);
			if(count>4){
				moreThanFour+=counter.get(count);
			}else if (count>3){
				moreThanThree+=counter.get(count);
			}else if (count>2){
				moreThanTwo+=counter.get(count);
			}else if (count>1){
				moreThanOne+=counter.get(count);
			}
			System.out.println( count + " occurences of a single word happened "+counter.get(count)+" times.");
		}
		System.out.println( "sum ="+words);
		System.out.println( ">1  ="+moreThanOne);
		System.out.println( ">2  ="+moreThanTwo);
		System.out.println( ">3  ="+moreThanThree);
		System.out.println( ">4  ="+moreThanFour);
		System.out.println( ">4 occurences potential=> "+sumChars+" wordbook size, reduced chars="+reducedSumChars);
	}
	
	
	public String decode(byte[] encodedValue_i) {
		if (encodedValue_i == null || encodedValue_i.length == 0) {
			return "";
		}
		int bitPos = 0;

		MyBitSet bits = new MyBitSet(encodedValue_i);
		
		// Number of data bits, excluding padding and the end marker, taken from the marker in the
		// last byte.
		int realcontentlength = bits.realLength();
		
		src.setLength(0);
		
		
		while(bitPos < realcontentlength){
			if( bits.get( bitPos)){//no wordbook word
				if(debug)System.out.println("D*** start non-wordbook word bitPos="+bitPos);
				byte length = bits.getByte( bitPos);
				// The header byte is the 1 bit plus the byte count shifted left once; header 11
				// gives 11>>1 = 5 text bytes.
				int lnB = (length >>1) & 0x7f;
				
				if(debug)System.out.println("length="+length+" lnB="+lnB);
				
				bitPos+=8;
				byte[] text = bits.getBytes( bitPos, lnB);
				src.append( XTCcalc.getString( text) );
				
				
				bitPos+= (lnB*8);
				if(debug)System.out.println("D*** end non-wordbook word |"+XTCcalc.getString( text)+"|"+" bitPos="+bitPos);
			}else{
				// A code item needs its 0 bit plus 19 more bits.
				if((bitPos+ BIT_LENGTH) < realcontentlength){
					bitPos++;//skip the identification bit		
					
					if(debug)System.out.println("D### start wordbook entry bitPos="+bitPos);
			
					byte[] wordBookEntry = bits.getBytes(bitPos, 3);
					// Only the low 3 bits of the third byte belong to the code; the upper 5 are
					// the start of the next item.
					wordBookEntry[2]&=7;//ignore the upper 5 bits
					
					int wordBookNo = XTCcalc.getInt(wordBookEntry[2], wordBookEntry[1], wordBookEntry[0]);
					
					
					if(debug)System.out.println("   using wordBookNo="+wordBookNo+" from bytes="+wordBookEntry[0]+"|"+wordBookEntry[1]+"|"+wordBookEntry[2]);
					
					src.append( reverseCode.get( wordBookNo));
					bitPos+= BIT_LENGTH;
					
					if(debug)System.out.println("D### end wordbook entry |"+reverseCode.get( wordBookNo)+"|");
				}
			}
		}
		
		
		
		
		return src.toString();
	}

	public byte[] encode(String src) {
		if( src.length() == 0){
			return new byte[0];
		}
		
		int bitLength=0;
		int valueByte=-1;
		int tokenLength=-1;
		
		byte[] valueBytes;
		byte[] strByte;
		
		
		int srcLength = src.length();
		// Initial capacity in bytes; addByte grows the array when headers and codes need more.
		MyBitSet bits = new MyBitSet( 1+srcLength+(srcLength/2) );
		
		// Delimiters come back as tokens so spaces survive; a lone space is never in words and is
		// written as a one-byte literal.
		StringTokenizer st = new StringTokenizer( src," ",true);
		while(st.hasMoreTokens()){
			String token = st.nextToken();
			if( words.containsKey( token)){
				if(debug)System.out.println("*** start wordbook word «"+token+"»");
				//token found in words -> wordbook entry
				
				bitLength++;//skip identification bit=0 -> wordbook entry
				
				int tokenNo = code.get(token);
				
				// The three code bytes are written in the order decode reads them back as
				// wordBookEntry[0..2]; bitLength advances by only 3 for the last, so the next
				// item's bits are ORed into its zero upper bits.
				valueByte = XTCcalc.getByte0( tokenNo);
				bits.addByte( (byte)valueByte, bitLength);
				bitLength+=8;
				valueByte = XTCcalc.getByte1( tokenNo);
				bits.addByte( (byte)valueByte, bitLength);
				bitLength+=8;
				valueByte = XTCcalc.getByte2( tokenNo);
				bits.addByte( (byte)valueByte, bitLength);//set the last 3 bits
				bitLength+=3;
				
				if(debug)System.out.println("*** end wordbook word «"+ token+"»"+" tokenNo="+tokenNo);
			}else{
				//token not in wordbook -> store this word uncompressed				
				
				String rest = token;
				while( rest.length() > 0){
					String piece = rest;
					strByte = XTCcalc.getBytes( piece);
					// 126 still fits in the 7 bits above the marker: 126<<1 | 1 = 253.
					// Longer tokens are stored as consecutive literals of at most 126 bytes each.
					while( strByte.length > 126){
						// Halves the piece by chars until its bytes fit, moving the cut right if
						// it would separate a high surrogate from its pair; a 300-char token of
						// one-byte chars becomes literals of 75, 112 and 113 bytes.
						int cut = piece.length()/2;
						if( Character.isHighSurrogate( piece.charAt( cut-1))){
							cut++;
						}
						piece = piece.substring( 0, cut);
						strByte = XTCcalc.getBytes( piece);
					}
					rest = rest.substring( piece.length());
					tokenLength = strByte.length;
					
					if(debug)System.out.println("### start non-wordbook word «"+token+"»"+" tokenLength="+tokenLength+" bitLength="+bitLength);
					
					valueBytes = new byte[1+tokenLength];				
					valueBytes[0]=(byte)(1 |(tokenLength<<1));
					System.arraycopy( strByte, 0, valueBytes, 1, tokenLength);
					
					for(int i=0;i<(tokenLength+1);i++){
						bits.addByte( valueBytes[i], bitLength);
						bitLength+=8;
					}
					if(debug)System.out.println("### end non-wordbook word «"+token+"»"+" bitLength="+bitLength);
				}
				
			}
		}
		
		// Appends the end marker and returns only the bytes in use.
		return bits.toBytes( bitLength);
	}
	public String getCharset() {
		return null;
	}
	public PageID getCompressionID() {
		return pageID;
	}
	public String getInfo() {
		return String.valueOf( PutInfoObject.COMPRESSION_TYPE.WORDBOOK);
	}
	public byte[] getKey() {
		// Iteration exposes the code table as key/value pairs, key being the list index.
		return XTCcalc.getBytes( iteratorPos);
	}
	public byte[] getValue() {
		return XTCcalc.getBytes( reverseCode.get( iteratorPos));
	}
	public void learnText(String text_i) {
		StringTokenizer st = new StringTokenizer(text_i," ",true);
		while(st.hasMoreTokens()){
			String token=st.nextToken();
			if(token.length()<MIN_WORD_LENGTH)continue;
			if(words.containsKey( token ) ){
				words.put( token  , words.get( token ) +1  );
			}else{
				words.put( token  , 1);
			}			
		}
	}

	/**
	 * Returns false on the last index, so a caller reads getKey/getValue before each call;
	 * resetIterator goes back to index 0.
	 */
	public boolean next() {
		if(iteratorPos >= reverseCode.size()-1)return false;
		
		iteratorPos++;
		return true;
	}
	public boolean resetIterator() {
		iteratorPos = 0;
		return true;
	}
	public void setCharset(String newcharset_i) {
		//char set is fixed
	}

	public void setCompressionID(PageID pageID_i) {
		this.pageID = pageID_i;
	}

	/**
	 * Numbers the words in HashMap key order while below both limits and counted at least
	 * MIN_OCCURENCE times; all other words are removed so words and code hold the same keys.
	 */
	public void computeCompression() {
		int no=0;
		int bookSize=0;
		
		ArrayList<String> toRemove = new ArrayList<String>();
		for (String st : words.keySet()){
			if((no < MAX_ENTRIES) && ( bookSize < MAX_BOOK_SIZE) && ( words.get( st)>= MIN_OCCURENCE) ){			
				bookSize+=4+st.length();
				if(debug)System.out.println("no="+no+" text=|"+st+"|");
				code.put( st, no);
				reverseCode.add( no++, st );
			}else{
				toRemove.add( st);
			}
		}
		
		// Removal happens after the loop because removing during keySet iteration throws
		// ConcurrentModificationException.
		for(String stR : toRemove){
			words.remove( stR);
		}
	}

	/**
	 * Byte array addressed by bit index, bit 0 being the lowest bit of byte 0; length is the array
	 * size in bytes, usedLength a bit count.
	 */
	private static class MyBitSet{
		private int	length=16;
		private int usedLength = 0;
		byte[] bits;
		private static final  byte[]	BYTE_COUNTS = new byte[] { 
			(byte) 0x01, //00000001
			(byte) 0x02, //00000010 
			(byte) 0x04, //00000100
			(byte) 0x08, //00001000 
			(byte) 0x10, //00010000 
			(byte) 0x20, //00100000
			
			(byte) 0x40, //01000000 
			(byte) 0x80//10000000
		};
		// marker in the upper 3 bits of the last byte, indexed by the number of fill bits
		private static final  byte[]	BYTE_FILLBITS = new byte[] { 
			(byte) 0x00, 	
			(byte) 0x20, //00100000 
			(byte) 0x40, //01000000
			(byte) 0x60, //01100000 
			(byte)0x80, //10000000 
			(byte)0xa0, //10100000
			
			(byte)0xc0, //11000000 
			(byte)0xe0, //11100000
			(byte) 0x00
		};
		private final static boolean debug = false;
		
		MyBitSet(int maxLength_i){
			length = maxLength_i;
			bits = new byte[length];
		}
				
		/**
		 * Writes 8 bits starting at bit bitLength_i; at bit 13 the value is shifted left 5 and
		 * ORed into byte 1, and its upper 3 bits go into the low end of byte 2.
		 */
		public void addByte(byte valueByte_i, int bitLength_i) {
			int byteNo = ((bitLength_i+8)/8);
			// Growing to byteNo+2 makes sure both bits[byteNo-1] and bits[byteNo] exist.
			if( (byteNo+1) > length){			
				extendArray( byteNo+2);
			}
			
			byte dummy;
			int splitBla;
			int bitPosition = bitLength_i % 8;
			
			if(bitPosition!=0){
				
				dummy=(byte)(valueByte_i<<(bitPosition));
				bits[byteNo-1] |= dummy;
				
				// Masking to 0..255 keeps the right shift from dragging in sign bits.
				splitBla = (valueByte_i&0xff);

				if(bitPosition!=0){
					dummy = (byte)(splitBla>>(8-bitPosition));
					bits[byteNo] |= dummy;
				}
			}else{
				// An aligned write assigns the whole byte instead of ORing it.
				bits[byteNo-1] = valueByte_i;
			}			
		}

		/**
		 * Reads back the 8 bits addByte wrote at the same bit position, joining the current byte
		 * with the next one when the position is not byte-aligned.
		 */
		public byte getByte(int bitPosition_i) {
			
			int split = bitPosition_i%8;
			
			if(split == 0)return bits[bitPosition_i/8];
			
			int twobyte;
			
			if((bits.length-1 ) >= (bitPosition_i/8) + 1){
				twobyte = XTCcalc.getInt(bits[(bitPosition_i/8) + 1], bits[bitPosition_i/8] );
				twobyte = twobyte>> split;
				twobyte = (twobyte & 0xff);
			}else{
				// With no following byte, the bits above the array end read as zero.
				twobyte= (bits[bitPosition_i/8]>>split);
				twobyte= (twobyte & 0xff);
			}		
			
			return XTCcalc.getByte0( twobyte);
		}

		public byte[] getBytes(int bitPosition_i, int length_i) {	
			//reads length_i byte from bitPosition_i
			byte[] retValue = new byte[length_i];
			for(int i=0; i<length_i;i++){
				retValue[i]= getByte( bitPosition_i);
				bitPosition_i+=8;
			}
			return retValue;
		}

		/**
		 * Wraps an encoded array for decoding; the array itself is kept, not copied.
		 */
		MyBitSet(byte[] bits_i){
			bits=bits_i;
			length=bits_i.length;
		}

		public void set(int bit) {
			int byteNo= bit/8;
			if( (byteNo+1) > length){			
				extendArray( byteNo+2);
			}
				
			bits[byteNo] |= BYTE_COUNTS[bit%8];
			if( usedLength < (bit+1)){
				usedLength = bit+1;
			}
		}
		public boolean get(int bit) {
			if( (bits[ bit/8] & (1l<< (bit%8))) != 0){
				return true;
			}
			return false;
		}
		/**
		 * Pads to a byte boundary and stores the pad count in the top 3 bits; at 12 bits, 4 fill
		 * bits put 0x80 in byte 1, giving 16 used bits.
		 */
		private void setLength(int bitLength_i) {
			int fillBits = 8- (bitLength_i %8);
			int byteNo = bitLength_i/8; 
			
			usedLength = bitLength_i + fillBits;
			
			// With 1 or 2 fill bits the 3-bit marker cannot fit, so it goes into an extra byte; at
			// 15 bits, byte 2 gets 0x20 and 24 bits are used.
			if(fillBits < 3 ){
				byteNo++;
				usedLength+=8;
			}
			if( (byteNo+1) > length){
				extendArray( byteNo+1);
			}
			
			bits[byteNo] |= BYTE_FILLBITS[fillBits];	
		}
		/**
		 * Returns the backing array itself when it already has the exact size, otherwise a trimmed
		 * copy.
		 */
		public byte[] toBytes(int bitLength_i) {
			setLength( bitLength_i);
			
			int retValLength = usedLength/8;
			
			if( retValLength == bits.length){
				return bits;
			}else{
				byte[] retVal = new byte[ retValLength];
				System.arraycopy( bits, 0,retVal, 0, retValLength);
				return retVal;
			}					
		}

		private void extendArray(int minLength_i) {
			byte[] newBits = new byte[minLength_i];
			System.arraycopy( bits,0, newBits, 0,length);
			length = minLength_i;
			bits = newBits;
		}

		/**
		 * Inverts setLength from the last byte's top 3 bits: 0x80 with 2 bytes gives 16-4 = 12,
		 * and 0x20 with 3 bytes gives 24-1-8 = 15.
		 */
		public int realLength() {
			
			int fillBits=(byte)(bits[length - 1] & 0xe0);
			
			switch(fillBits){
				case (byte)0x80:
					fillBits=4;
					break;
				case (byte)0xa0:
					fillBits=5;
					break;
				case (byte)0xc0:
					fillBits=6;
					break;
				case (byte)0xe0:
					fillBits=7;
					break;
				case (byte)0x20:
					fillBits=1;
					break;
				case (byte)0x40:
					fillBits=2;
					break;
				case (byte)0x60:
					fillBits=3;
					break;
				
			}
			
			
			// Counts of 2 or less mean the marker sits in an extra byte, and marker 0 means a
			// whole padding byte, so 8 more bits are dropped.
			if( fillBits >2){
				usedLength = (length*8)-fillBits;			
			}else{
				usedLength = (length*8)-fillBits-8;
			}
			
			return usedLength;
			
		}

		
		
	}
}
