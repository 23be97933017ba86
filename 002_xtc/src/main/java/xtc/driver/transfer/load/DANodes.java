package xtc.driver.transfer.load;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * This is the document cargo list of voc nodes read from a text
 * document during a parse operation. 
 * <p>
 * The nodes are stored as a high read performance data structure whose byte[] elements 
 * can be read sequentially and directly sent to an output (i.e. socket).
 * <p>
 * Attributes and text elements are also stored in this structure. 
 */
public class DANodes {

    /**
     * Here we save the elements from the sax parser.
     */
    private ArrayList<byte[]> nodes = new ArrayList<byte[]>(1000);
    
    /**
     * This is the position to remember the current position we have read from the element bytes.
     */
    private int pos = 0;
    
    /**
     * Add a new text node to the internal array.
     * @param parent The path synopsis node of the text node.
     * @param text The optional text value.
     */
    public void addTextNode(DAPathSynopsisNode parent, String text, int lcaHeight) {
	// Type codes: 0 element, 1 text, 2 attribute; ByteNode places the flags for widths above bits
	// 0-1.
	nodes.add(new ByteNode((byte) 1, parent.getPCR(), text, lcaHeight).toByte());
    }
    
    /**
     * Add an empty element.
     * @param pcr The path synopsis node of the current element.
     */
    public void addEmptyElement(DAPathSynopsisNode pcr, int lcaHeight) {
	nodes.add(new ByteNode((byte) 0, pcr.getPCR(), null, lcaHeight).toByte());
    }
    
    /**
     * Add an attribute node to the node buffer.
     * @param pcr The path synopsis node of the attribute.
     * @param text optional text value of the attribute.
     */
    public void addAttribute(DAPathSynopsisNode pcr, String text, int lcaHeight) {
	nodes.add(new ByteNode((byte) 2, pcr.getPCR(), text, lcaHeight).toByte());
    }
    
    /**
     * Get a byte array for an int with n bytes length.
     * @param length 
     * @param i
     * @return The array packaging the int in a byte array.
     */
    public static byte[] getBytes(int length, int i) {
	// Big-endian, keeping only the low `length` bytes: getBytes(2, 258) gives {0x01, 0x02}. Length
	// 0 gives an empty array.
	byte[] b = new byte[length];
	for(int j=1;j<=length;j++) {
	    b[length - j] = (byte) (i & 0xFF); 
	    i >>= 8;
	}	
	return b;
    }

    
    /**
     * Get the next byte array from the buffer or null if no
     * more are present.
     * @return The next byte array from the buffer.
     */
    public byte[] getNext() {
	// Reads advance a single cursor that is never reset.
	if(pos < nodes.size()) {
	    return nodes.get(pos++);
	} else {
	    return null;
	}
    }
    
    /**
     * Get the size of the nodes array.
     * @return
     */
    public int length() {
	return nodes.size();
    }
    
    /**
     * Helper class describing a byte node to transfer data.
     * <p> 
     * Structure:
     * <p> 
     * Byte 1 : Encoding the node type in the lowest bits. The bits with values 8 and 16
     * encode the pcr length (00:1byte - 01:2bytes - 10:3bytes - 11:4bytes).
     * The bit with value 128 marks a text of 4 or more bytes; then the bits with values
     * 32 and 64 encode the length of the text length (00:1byte - 01:2bytes - 10:3bytes - 11:4bytes),
     * otherwise they hold the text length itself (0 to 3).
     * <p>
     * Byte ? : PCR with maxbyte for pcrlength 4
     * Byte ? : (optional) length of txt value 
     * <p>
     * Byte ? : (optional) text value
     * Byte ? : lcaheight as one byte
     * <p>
     */
    private class ByteNode {
	/**
	 * Byte representation for the type
	 */
	private byte type;

	/**
	 * PCR byte representation
	 */
	private int pcr;
	
	/**
	 * Text value of the node.
	 */
	private String text;
	
	private int lcaHeight;
	
	/**
	 * Create a byte node representation.
	 * @param type The node type (0 element, 1 text, 2 attribute)
	 * @param pcr
	 * @param text
	 * @param lcaHeight
	 */
	public ByteNode(byte type, int pcr, String text, int lcaHeight) {
	    this.type = type;
	    this.pcr = pcr;
	    this.text = text;
	    this.lcaHeight = lcaHeight;
	}
	
	
	public byte[] toByte() {
	    byte tmpType = type;
	    
	    // determine pcr length (1 to 4 bytes)
	    int pcrLength = 0;
	    // The pcr width uses bits 8 and 16: 300 needs two bytes and sets bit 8.
	    if(pcr < 256) {
		pcrLength = 1;
	    } else if(pcr < 65536) {
		tmpType |= 8;
		pcrLength = 2;
	    } else if(pcr < 16777216) {
		tmpType |= 16;
		pcrLength = 3;
	    } else {
		tmpType |= 24;
		pcrLength = 4;
	    }
	    
	    byte[] os = null;
	    try {
		if(text != null) {
		    os = text.getBytes("utf-8");
		} else {
		    os = new byte[0];
		}
	    } catch (UnsupportedEncodingException e) {}
	    
	    // text length is very short so we mark just with a bit, how many bytes are ahead
	    int readTextLen = 0;
	    // A text below four bytes stores its length in bits 32 and 64 with no length field, e.g.
	    // "ab" sets 64; an empty or null text sets neither.
	    if(os.length < 4) {
		if(os.length == 1) {
		    tmpType |= 32;
		} else if(os.length == 2) {
		    tmpType |= 64;
		} else if(os.length == 3) {
		    tmpType |= 64;
		    tmpType |= 32;
		}
	    } else {
		// longer text: max length = 4 bytes
		tmpType |= 128;
		// Texts of four bytes or more set bit 128, and bits 32 and 64 give the width of the length
		// field: 300 bytes yield 128|32 and a 2-byte length.
		if(os.length < 256) {
		    readTextLen++;
		} else if(os.length < 65536) {
		    tmpType |= 32;
		    readTextLen += 2;
		} else if(os.length < 16777216) {
		    tmpType |= 64;
		    readTextLen += 3;
		} else if(os.length >= 16777216) {
		    tmpType |= 64;
		    tmpType |= 32;
		    readTextLen += 4;
		}
	    }

	    // get the length of text (plus value length byte)
	    int textLength = readTextLen + os.length;
	    
	    
	    // Type byte, pcr, optional length field, text, then the lcaHeight byte. A five-byte text
	    // with pcr 10 takes 1+1+1+5+1 = 9 bytes.
	    byte[] b = new byte[1 + pcrLength + textLength + 1];
	    
	    // save the type
	    b[0] = tmpType;
	    
	    // save the PCR
	    byte[] pcrBytes = getBytes(pcrLength,pcr);
	    System.arraycopy(pcrBytes,0,b,1,pcrBytes.length);

	    // save the TEXT length (optional)
	    System.arraycopy(getBytes(readTextLen,os.length),0,b,1 + pcrBytes.length,readTextLen);
	    
	    // save the TEXT values (optional)
	    System.arraycopy(os,0,b,b.length - os.length - 1,os.length);
	    
	    // save the LCA-Height
	    b[b.length - 1] = (byte) lcaHeight;
	    
	    return b;
	}
    }
}
