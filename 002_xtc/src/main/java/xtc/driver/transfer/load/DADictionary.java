package xtc.driver.transfer.load;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Vocabulary (dictionary) that holds vocabulary entries
 * mapping a name/string to a new voc ID.
 * <p>
 * The voc IDs are sequentially.
 */
public class DADictionary {

    /**
     * Hash map that will hold all vocabulary entries.
     */
    private HashMap<String, Integer> vocabulary = new HashMap<String,Integer>();

    /**
     * Byte representation of the entire vocabulary.
     */
    private ArrayList<byte[]> byteEntries = null;

    
    /**
     * The highest voc ID assigned so far. 
     */
    private int maxID = 0;
    
    /**
     * Position for reading vocabulary entries from the byte
     * representation.
     */
    private int pos = 0;
    
    
    /**
     * Register (or obtain) the client ID for a vocabulary entry. 
     * @param vocName
     * @return
     */
    public int getClientVocID(String vocName) {
	// Repeated names return their existing id, so each distinct name is registered once.
	if(vocabulary.containsKey(vocName)) {
	    return vocabulary.get(vocName);	    
	}
	
	// create a new client ID.
	maxID++;
	// Ids start at 1 and rise by one, so maxID equals the number of entries.
	vocabulary.put(vocName, maxID);
	return maxID;
    }

    public String toString() {
	StringBuilder result = new StringBuilder();
	
	for(String name : vocabulary.keySet()) {
	    result.append(vocabulary.get(name) + " : " + name + "\n");
	}
	
	return result.toString();
    }
    
    /**
     * Get the name registered for a client vocabulary ID.
     * @param clientVocID
     * @return
     */
    public String getClientName(int clientVocID) {
	// A linear scan of the map; ids that are not found yield "---".
	if(vocabulary.containsValue(clientVocID)) {
	    for(String name : vocabulary.keySet()) {
		if(vocabulary.get(name) == clientVocID) {
		    return name;
		}
	    }
	} 
	return "---";
    }
    
    /**
     * Get the number of entries in our vocabulary
     * @return
     */
    public int length() {
	return maxID;
    }
    
    /**
     * Prepare the vocabulary for transportation by creating the byte
     * representations of the enties. 
     * @return The length of the biggest voc ID in bytes (important to read bytes from the socket)
     */
    public int prepare() {
	// perpare buffer
	byteEntries = new ArrayList<byte[]>(maxID);

	// get the length of the maxId
	int lengthOfVocId = 1;
	// Width of the largest id in bytes: maxID 300 needs 2, maxID 70000 needs 3.
	if (maxID > 255) lengthOfVocId++;
	if (maxID > 65535) lengthOfVocId++;
	if (maxID > 16777215) lengthOfVocId++;
	
	// load byte entries in byte buffer
	for(String name : vocabulary.keySet()) {
	    // Entries follow HashMap key order, not id order; the receiver reads the id stored in each
	    // entry.
	    byteEntries.add(getBytes(name, lengthOfVocId));
	}
	return lengthOfVocId;
    }

    /**
     * Get the raw bytes for a name: 2 bytes name length, the UTF-8 name and the voc ID.
     * @param name
     * @param lengthOfVocId
     * @return
     */
    private byte[] getBytes(String name, int lengthOfVocId) {
	byte[] nameBytes = null;
	try {
	    nameBytes = name.getBytes("utf-8");
	} catch (UnsupportedEncodingException e) {
	    e.printStackTrace();
	}

	// Layout: 2-byte big-endian name length, then the UTF-8 name, then the id in lengthOfVocId
	// bytes. A name of 65536 bytes or more does not fit in the length field.
	byte[] b = new byte[2 + nameBytes.length + lengthOfVocId];
	
	System.arraycopy(DANodes.getBytes(2,nameBytes.length),0,b,0,2);
	System.arraycopy(nameBytes,0,b,2,nameBytes.length);
	System.arraycopy(DANodes.getBytes(lengthOfVocId,vocabulary.get(name)),0,b,2+nameBytes.length,lengthOfVocId);
	
	return b;
    }

    /**
     * Get the next byte array entry for the voc.
     * @return
     */
    public byte[] getNext() {
	// Valid only after prepare(); pos is never reset, so entries can be read once.
	if(pos < maxID) {
	    return byteEntries.get(pos++);
	} else {
	    return null;
	}
    }
}
