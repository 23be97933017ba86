package xtc.server.util.compression.wordbook;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import xtc.driver.PutInfoObject;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.util.ConcurrentIntValueHashMap;
import xtc.server.util.XTCcalc;
import xtc.server.util.compression.TextCompressor;

/**
 * Word-book text compressor. learnText counts words, computeCompression gives the frequent ones
 * ids, and encode writes each token either as a 20-bit reference (a 0 bit plus a 19-bit id) or as
 * a literal (a 1 bit, a 7-bit byte length, then the bytes; a literal of 127 bytes goes on in the
 * next one). A fill-bit marker in the last byte closes the stream.
 */
public class WordBookES implements TextCompressor {

	// ---------------------------------------------------------------------------------------------
	//
	// Constants
	//
	// ---------------------------------------------------------------------------------------------
	
	/**
	 * how big should be the wordbook??
	 */
	public static final int MAX_BOOK_SIZE = 10 * 1000 * 1000;
	/**
	 * number of bits used to encode a wordbook entry
	 */
	public static final int BIT_LENGTH = 19;
	/**
	 * how many entries should be in the book
	 */
	public static final int MAX_ENTRIES = (int) Math.pow(2,BIT_LENGTH);
	/**
	 * a word has to appear in the corpus at least this often before it is added to the wordbook
	 */
	public final static int MIN_OCCURENCE = 2;
	/**
	 * a word has to be at least this long, before it can be added to the wordvbook
	 */
	public final static int MIN_WORD_LENGTH = 2;
	/**
	 * bits to be filled to complete a byte to be divisible by 8. e.g. if a word cannot be encoded by 3 bytes, we need to add 00100000
	 */
	private static final byte[] BYTE_FILLBITS = new byte[]{0,32,64,(byte)(128-32),(byte)128,(byte)(128+32),(byte)(128+64),(byte)(128+96),0};
	
	
	/**
	 * Output buffer shared by every decode call on this instance; decode clears it first and
	 * returns its content via toString.
	 */
	private StringBuilder src = new StringBuilder(500); 
	private int iteratorPos = 0;
	private PageID pageID;
	
	private static final boolean debug = false;

	
	
	// ---------------------------------------------------------------------------------------------
	//
	// Init
	//
	// ---------------------------------------------------------------------------------------------
	
		
	/**
	 * temporary list of words and their occurrences
	 */
	ConcurrentIntValueHashMap<String> words = new ConcurrentIntValueHashMap<String>();
	/**
	 * reverse mapping from ids to words
	 */
	ArrayList<String> reverseCode = new ArrayList<String>();
	/**
	 * mapping from words to their ids in the wordbook 
	 */
	ConcurrentIntValueHashMap<String> code = new ConcurrentIntValueHashMap<String>();
	
	
	public void addEntry(int key, String value){
		// This inserts at index key, so entries must arrive in ascending key order from 0 for the
		// index to equal the id.
		reverseCode.add(key, value);
		code.put(value, key);
	}
	
	
	@Override
	public int codeTableSize() {
		return reverseCode.size();
	}
	
	@SuppressWarnings("unused")
	public void printStatistics() {
		long sumChars = 0;
		long reducedSumChars = 0;
		HashMap<Integer, Integer> counter = new HashMap<Integer, Integer>();
		// counter maps an occurrence count to the number of distinct words with that count. It
		// must run before computeCompression clears words.
		for (String st :  words.keySet()){
			if (counter.containsKey(words.get(st))){
				counter.put(words.get(st), counter.get(words.get(st)) + 1);
			}else{
				counter.put(words.get(st), 1);
			}
			if (words.get(st) > 4){
				sumChars += st.length();
				reducedSumChars += st.length() * (words.get(st) - 1);
			}
		}
		
		int moreThanOne = 0;
		int moreThanTwo = 0;
		int moreThanThree = 0;
		int moreThanFour = 0;
		int words = 0;
		for (Integer count : counter.keySet()){
			words += counter.get(count);
			if (count > 4){
				moreThanFour += counter.get(count);
			}else if (count > 3){
				moreThanThree += counter.get(count);
			}else if (count > 2){
				moreThanTwo += counter.get(count);
			}else if (count > 1){
				moreThanOne += counter.get(count);
			}
			System.out.println(count + " occurences of a single word happened " + counter.get(count) + " times.");
		}
		System.out.println("sum =" + words);
		System.out.println(">1  =" + moreThanOne);
		System.out.println(">2  =" + moreThanTwo);
		System.out.println(">3  =" + moreThanThree);
		System.out.println(">4  =" + moreThanFour);
		System.out.println(">4 occurences potential=> " + sumChars + " wordbook size, reduced chars=" + reducedSumChars);
		
		
	}

	
	// ---------------------------------------------------------------------------------------------
	//
	// Decompress
	//
	// ---------------------------------------------------------------------------------------------
	
	@Override
	public String decode(byte[] encodedValue) {
		// Null or empty input decodes to "", matching the empty array that encode returns for "".
		if (encodedValue == null || encodedValue.length == 0){
			return "";
		}
		
		int bitPos = 0;
		MyBitSet bits = new MyBitSet(encodedValue);
		String code = "";
		String currentText = "";
		int realcontentlength = bits.realLength();
		
		// initialize StringBuilder
		src.setLength(0);
		
		String lastString = "";
		ByteArrayOutputStream piece = new ByteArrayOutputStream();
		
		while(bitPos < realcontentlength){
			// A set bit at the start of a token marks a literal; its first byte holds that bit
			// with the 7-bit byte length above it.
			if (bits.get(bitPos)){
				// use 7 bits for length
				byte length = bits.getByte(bitPos);
				int lnB = (length >> 1) & 0x7F;
				// jump over length
				bitPos += 8;
				byte[] text = bits.getBytes(bitPos, lnB);
				piece.write(text, 0, lnB);
				if (lnB == 127){
					// a piece of a longer word: its bytes go before those of the next literal
					bitPos += 8*lnB;
					continue;
				}
				currentText = XTCcalc.getString(piece.toByteArray());
				piece.reset();
				src.append(currentText);
				// a space token is written as it is, every other token
				// is followed by a separating space
				if (!lastString.equals(" ") && !currentText.equals(" ")
						|| lastString.equals(" ") && !currentText.equals(" ")){
					src.append(" ");
				}
				// jump processed bytes
				bitPos += 8*lnB;
			}else{
				if (bitPos + BIT_LENGTH < realcontentlength){
					bitPos += 1;
					byte[] wordBookEntry = bits.getBytes(bitPos, 3);
					// Three bytes are read from just after the word bit. Keeping 3 bits of the top
					// byte yields the 19-bit id and drops the bits of the following token.
					wordBookEntry[2] = (byte) (wordBookEntry[2]&0x7);
					int wordBookNo = XTCcalc.getInt(wordBookEntry[2],wordBookEntry[1],wordBookEntry[0]);
					currentText = this.reverseCode.get(wordBookNo);
					src.append(currentText);

					if (!lastString.equals(" ") && !currentText.equals(" ")
							|| lastString.equals(" ") && !currentText.equals(" ")){
						src.append(" ");
					}
					
					// jump processed bytes
					bitPos += BIT_LENGTH;
				}
			}
			lastString = currentText;
		}
		if (!lastString.equals(" ")){
			// -----------------------------------------------
			// delete the last " ", if it was not at the end 
			// of the original string
			// -----------------------------------------------
			src.deleteCharAt(src.length() - 1);
		}
		return src.toString();
	}
	
	// ---------------------------------------------------------------------------------------------
	//
	// Compress
	//
	// ---------------------------------------------------------------------------------------------
	
	/**
	 * @param src text to be compressed
	 * @return text as bytes 
	 */
	@Override
	public byte[] encode(String src) {
		// src must not be null.
		if (src.length() == 0){
			return new byte[0];
		}
		
		int bitLength = 0;
		int srcLength = src.length();
		// This is only a starting capacity; addByte and setLength grow the array as needed.
		MyBitSet bits = new MyBitSet(1+srcLength+srcLength/2);
		char[] text = src.toCharArray();
		int begin = 0;
		int end = 0;
		int length = text.length;
		int count = -1;
		while(end <= length){
			// jump over spaces s.t. they are encoded as extra tokens  
			while(begin < length && text[begin] == ' '){
				begin++;
				// Each space beyond the single separator becomes its own token; learnText never
				// adds spaces, so it is a literal unless addEntry put one in.
				bitLength = encodeWord(bits, bitLength, " ");
			}
			// jump to the next space
			end = begin;
			while(end < length && text[end] != ' '){
				end++;
			}
			// -------------------------------------------------
			// encode the chars from begin to end (end is not
			// part of the word)
			// ------------------------------
			bitLength = encodeWord(bits, bitLength, src.substring(begin, end));
			// -------------------------------------------------
			// skip the single space separating this word from
			// the next one, it is restored when decoding
			// ------------------------------
			end++;
			// When spaces end the input, the next pass encodes them followed by an empty word, a
			// literal of length 0.
			begin = end;
		}
		
		return bits.toBytes(bitLength);
	}
	
	private int encodeWord(MyBitSet bits, int bitLength, String token){
		// A negative result means the token is not in the book.
		int tokenNo = code.get(token);
		byte valueByte;
		if (tokenNo >= 0){
			// bit length does not start from 0, but from 1 - 0 is the word bit
			bitLength += 1;

			// ------------------------------------------------
			// store the number of the word, lowest byte first
			// ------------------------------
			valueByte = (byte)((tokenNo)&0xFF);
			bits.addByte(valueByte,bitLength);
			bitLength += 8;

			if (tokenNo > 255){
				// --------------------------------------------
				// add the second byte by masking out other 
				// bits
				// ----------------------------
				valueByte = (byte)((tokenNo >> 8)&0xFF);
				bits.addByte(valueByte,bitLength);
				bitLength += 8;
				if (tokenNo > 65535){
				// -----------------------------------
				// 3 bytes needed
				// --------------------
					valueByte = (byte)((tokenNo >> 16)&0xFF);
					// This byte starts 17 bits after the word bit, but only its 3 low bits are
					// counted. Its upper 5 bits overlap the next token and stay zero only because
					// ids are below 2^19.
					bits.addByte(valueByte,bitLength);
				}
			}else{
				// Ids up to 255 leave the second byte slot unwritten, and the zeros already there
				// decode as the high byte.
				bitLength += 8;
			}
			// A reference always spans 1 + BIT_LENGTH = 20 bits: the word bit, 8 + 8 bits and 3
			// more. So the next token starts 20 bits later, whatever the size of the id.
			bitLength += 3;
		}else{
			// ------------------------------------------------
			// the word is not in the book, store it literally
			// ------------------------
			byte[] strByte = XTCcalc.getBytes(token);
			int from = 0;
			// ------------------------------------------------
			// the length has to fit into 7 bits: a word of
			// more than 126 bytes is written as literals of
			// length 127, which decode joins to the next
			// literal, and a last one of at most 126 bytes
			// ----------------------------
			do{
				// From here on tokenNo holds the byte length of the literal, not a book id.
				tokenNo = Math.min(strByte.length - from, 127);
				// add one for content length (bit 0 is set to one, and the
				// other 7 are used to represent the length)
				// ------------------------------
				byte[] valueBytes = new byte[tokenNo+1];
			
				
				// ------------------------------------------------
				// first bit is one, 7-bit length information and
				// the word 
				// ----------------------------
				valueBytes[0] = (byte) (1 | tokenNo << 1);
				System.arraycopy(strByte, from, valueBytes, 1, tokenNo);
				for(int i = 0;i < tokenNo + 1;i++){
					bits.addByte(valueBytes[i],bitLength);
					bitLength += 8;
				}
				from += tokenNo;
			}while (tokenNo == 127);
		}
		return bitLength;
	}

	@Override
	public String getCharset() {	
		return null;
	}
	
	@Override
	public PageID getCompressionID() {
		return this.pageID;
	}
	
	@Override
	public String getInfo() {
		return String.valueOf(PutInfoObject.COMPRESSION_TYPE.WORDBOOKES);
	}
	
	@Override
	public byte[] getKey() {
		return XTCcalc.getBytes(this.iteratorPos);
	}

	@Override
	public byte[] getValue() {
		return XTCcalc.getBytes(this.reverseCode.get(this.iteratorPos));
	}

	@Override
	public void learnText(String value) {
		char[] text = value.toCharArray();
		int begin = 0;
		int end = 0;
		int length = text.length;
		int count = -1;
		while(end < length){
			// skip spaces
			while(begin < length && text[begin] == ' '){
				begin++;
			}
			// jump to the next space
			end = begin;
			while(end < length && text[end] != ' '){
				end++;
			}

			// Tokens shorter than MIN_WORD_LENGTH, such as single characters, are never counted.
			if (end-begin >= MIN_WORD_LENGTH){
				String token = value.substring(begin, end);
				count = words.get(token);
				// A negative count means the word is new. Counts stop at MIN_OCCURENCE, which is
				// all computeCompression checks.
				if (count < 0){
					words.put(token, 1);
				}else if (count < MIN_OCCURENCE){
					words.put(token, count + 1);
				}
			}
			begin = end;
		}
	}
 
	@Override 
	public boolean next() {
		// iteratorPos is the current entry that getKey and getValue read. It stops at the last
		// index, and an empty book has no entry 0.
		if (iteratorPos >= reverseCode.size() - 1){
			return false;
		}
		iteratorPos++;
		return true;
	}

	@Override
	public boolean resetIterator() {
		iteratorPos = 0;
		return true;
	}

	@Override
	public void setCharset(String newcharset) {
	}

	@Override
	public void setCompressionID(PageID pageID) {
		this.pageID = pageID;
	}
	
	@Override
	public void  computeCompression(){
		int no = 0;
		int bookSize = 0;
		for (String st : words.keySet()){
			// Ids stay below MAX_ENTRIES = 2^19 = 524288, so they fit into BIT_LENGTH bits.
			// bookSize charges each entry its length plus 4.
			if (no >= MAX_ENTRIES || bookSize >= MAX_BOOK_SIZE){
				break;
			}
			// ---------------------------------------------
			//  Use only words that occur at least a few time
			//  to be stored into the book
			// -------------
			if (words.get(st) >= MIN_OCCURENCE){
				// ---------------------------------------------
				// Add the word
				// -------------------------
				bookSize += st.length() + 4;
				// Ids follow the key order of words, so encoded data decodes only with this
				// reverseCode or one restored from it.
				code.put(st, no);
				reverseCode.add(no++, st);
			}
		}
		// This ends the learning phase: learnText, printStatistics and a second call fail after
		// this.
		words = null;
	}
	
	/**
	 * Growable bit array, lowest bit first within each byte.
	 */
	private static class MyBitSet{
		private int length = 16; 
		private int usedLength = 0;
		byte[] bits;
		private static final boolean debug = false;
		
		private static final byte[] BYTE_COUNTS = new byte[]{1,2,4,8,16,32,64,(byte)128};
		/**
		 * bits to be filled to complete a byte to be divisible by 8. e.g. if a word cannot be encoded by 3 bytes, we need to add 00100000
		 */
		private static final byte[] BYTE_FILLBITS = new byte[]{0,32,64,(byte)(128-32),(byte)128,(byte)(128+32),(byte)(128+64),(byte)(128+96),0};
		
		MyBitSet(int maxLength){
			this.length = maxLength;
			this.bits = new byte[length];
		}
		
		public void addByte(byte valueByte, int bitLength){
			// byteNo is one past the index of the byte holding bitLength. The array is grown so
			// that index byteNo, touched when the value is split, exists.
			int byteNo = (bitLength+8)/8;
			if (byteNo + 1 > this.length){
				this.extendArray(byteNo + 2);
			}
			int split = bitLength%8;
			if (split != 0){
				// split the byte into two parts - the lower bits go
				// to the current byte, the upper bits to the next one
				byte dummy = (byte)(valueByte << split);
				
				// The low 8 - split bits of the value fill the upper part of the current byte, and
				// its high split bits fill the low part of the next. Writes are ORed in, so the
				// target bits must still be zero; the stream is only ever written forward into a
				// fresh array.
				bits[byteNo-1] = (byte)(bits[byteNo-1] | dummy);

				int splitBla = valueByte & 0xFF;
				if (split != 0){
					dummy = (byte) (splitBla >> (8-split));
					bits[byteNo] = (byte)(bits[byteNo] | dummy);
				}
			}else{
				bits[byteNo-1] = valueByte;
			}
		}
		
		public byte getByte(int bitPos){
			
			int split = bitPos%8;
			if (split == 0){
				return bits[bitPos/8];
			}
			int twobyte;
			// Without a following byte only the remaining high bits of the last byte are returned.
			// This happens when the 24-bit read of an id near the end of the stream reaches past
			// the array.
			if ((bits.length-1 >= (bitPos/8+1))){
				twobyte = XTCcalc.getInt(bits[bitPos/8+1], bits[bitPos/8]);
				twobyte = twobyte >> split;
				twobyte = twobyte &0xFF;
			}else{
				// ---------------------------------------------
				// no following byte, only the bits of the last
				// byte are available
				// ----------------------------------
				twobyte = bits[bitPos/8] >> split;
				twobyte = twobyte &0xFF;
			}
			
			return XTCcalc.getByte0(twobyte);
		}
		
		public byte[] getBytes(int bitPos, int length){
			byte[] retValue = new byte[length];
			for (int i = 0; i < length; i++){
				retValue[i] = getByte(bitPos);
				bitPos += 8;
			}
			return retValue;
		}
		
		/**
		 * Wraps the given array directly. Its length must be the full encoded size, so realLength
		 * finds the marker in the last byte.
		 */
		MyBitSet(byte[] bits){
			this.bits = bits;
			this.length = bits.length;
		}
		
		public void set(int pos){
			int byteNo = pos/8;
			if (byteNo + 1 > this.length){
				this.extendArray(byteNo + 2);
			}
			bits[byteNo] = (byte) (bits[byteNo] | BYTE_COUNTS[pos%8]);
			if (this.usedLength < pos + 1){
				this.usedLength = pos + 1;
			}
		}
		
		public boolean get(int pos){
			// if pos is not set, result is zero
			if ((bits[pos/8] & 1L << pos%8) != 0L){
				return true;
			}
			return false;
		}
		
		private void setLength(int bitLength){
			// A bitLength divisible by 8 gives fillBits 8, which appends a whole zero byte that
			// realLength reads as marker 0. For example, 16 bits become 3 bytes, and 24 - 0 - 8 =
			// 16.
			int fillBits = (8 - (bitLength % 8));
			int byteNo = (bitLength / 8);
			this.usedLength = bitLength + fillBits;
			// -------------------------------------------------
			// at least three fill bits are needed to store the
			// marker, so with fewer free bits an extra byte for
			// the marker has to be added
			// ------------------------------
			if (fillBits < 3){
				byteNo++;
				this.usedLength += 8;
			}
			if (byteNo + 1 > this.length){
				this.extendArray(byteNo + 1);
			}
			// The top three bits of the marker byte hold the fill-bit count k, since
			// BYTE_FILLBITS[k] is k * 32. For example, bitLength 20 gives k = 4 and marker 128 in
			// byte 2, so three bytes are output and realLength gives 24 - 4 = 20.
			bits[byteNo]=(byte)(bits[byteNo] | BYTE_FILLBITS[fillBits]);
			
			
		}
		
		public byte[] toBytes(int bitLength){
			this.setLength(bitLength);
			int retValLength = this.usedLength / 8;
			if (retValLength == this.bits.length){
				// An array of exactly the right size is returned itself, not a copy.
				return this.bits;
			}else{
				byte[] retVal = new byte[retValLength];
				System.arraycopy(this.bits, 0, retVal, 0, retValLength);
				return retVal;
			}
		}
		
		private void extendArray(int minLength){
			byte[] newBits = new byte[minLength];
			System.arraycopy(this.bits, 0, newBits, 0, this.length);
			this.length = minLength;
			this.bits = newBits;
		}

		/**
		 * computes the number of used bits from the fill bit marker
		 * in the upper bits of the last byte
		 * @return the number of used bits
		 */
		public int realLength(){
			// Only the last array byte is inspected, so the array must end exactly at the marker
			// byte, as toBytes returns it. This call also stores usedLength.
			byte lastFillBits = (byte)(this.bits[this.length-1] & 0xE0);
			int fillBits;
			switch (lastFillBits){
				case (byte) (128):
					fillBits = 4;
					break;
				case (byte) (128+32):
					fillBits = 5;
					break;
				case (byte) (128+64):
					fillBits = 6;
					break;
				case (byte) (128+96):
					fillBits = 7;
					break;
				case 32:
					fillBits = 1;
					break;
				case 64:
					fillBits = 2;
					break;
				case 96:
					fillBits = 3;
					break;
				default:
					fillBits = 0;
			}
			// Counts 1 and 2 do not fit into the padding of their own byte, so setLength put the
			// marker into an extra byte, which is subtracted here as well.
			if (fillBits > 2){
				usedLength = (this.length*8) - fillBits;
			}else{
				usedLength = (this.length*8) - fillBits-8;
			}
			return usedLength;
		}
		
	}
}
