package xtc.server.accessSvc.elementless.encoder;

import xtc.driver.DocID;
import xtc.server.accessSvc.elementless.ElCollection;
import xtc.server.accessSvc.elementless.ElLocator;
import xtc.server.accessSvc.elementless.ElNode;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.record.IndexEncoder;
import xtc.server.metaData.pathSynopsis.PsNode;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.XTCcalc;

/**
 * Convert an element node into a key/value pair and decode it again. This is 
 * the clustering storage format. The extracted key depends on the specified 
 * {@link FieldType} and is the maximally 64-character-long textual value.
 * 
 * Format of values: <br />
 * - SPLID <br />
 * - PCR <br />
 */
public class SplidClusteringEncoder implements IndexEncoder<ElNode> {
	
	/**
	 * The collection this encoder works for
	 */
	private final ElCollection collection;
	
	/**
	 * The index field type of the keys which will be created and used by this 
	 * encoder
	 */
	private final FieldType keyType;
	
	/**
	 * Create a encoder for converting an element node into a key/value pair and 
	 * vice versa. This is the clustering format.
	 *
	 * @param collection  The document collection that should be used
	 * @param keyType     {@code FieldType.STRING}, {@code FieldType.DOUBLE}, 
	 *                    {@code FieldType.INTEGER}, {@code FieldType.LONG}
	 */
	public SplidClusteringEncoder(ElCollection collection, FieldType keyType) {
		// The key type decides how node values are turned into keys and read back. Only STRING,
		// DOUBLE, INTEGER and LONG are meant here; any other type falls to the string branch.
		this.collection = collection;
		this.keyType = keyType;
	}

	/*
	 * (non-Javadoc)
	 * @see xtc.server.accessSvc.record.IndexEncoder#decode(xtc.server.taSvc.XTCtransaction, byte[], byte[])
	 */
	@Override
    public ElNode decode(XTCtransaction transaction, byte[] key, byte[] value) 
    		throws DocumentException {
		// A value holds the SPLID plus the PCR in its last four bytes. When the collection has no
		// single locator, a DocID comes first.
		XTCdeweyID deweyID;
		
		// single document:
		ElLocator locator = this.collection.getSingleLocator();
		
		// collection of documents:
		if (locator == null) {
			// In a multi-document collection each entry names its own document, so the locator is
			// resolved per entry from the leading DocID.
			locator = this.collection.getLocator(DocID.fromBytes(value, 0));
			deweyID = decodeDeweyID(true, locator.getID(), value);
		}
		else {
			deweyID = decodeDeweyID(false, locator.getID(), value);
		}
		
		String content = decodeContent(key, value);
		
		// content was truncated to 64 characters: load the node from the document
		if (content.length() == 64) {
			return locator.getDocumentNode(transaction).getNode(transaction, deweyID);
		}
		
		// otherwise rebuild the node from the index entry, as an attribute or a text node
       	byte type = 
       		(deweyID.isAttribute()) ? XTCnode.NODETYPE_ATTRIBUTE : XTCnode.NODETYPE_TEXT;
       	// The PCR is only needed when the node is rebuilt from the entry.
       	int pcr = decodePCR(key, value);
        PsNode psNode = locator.getPathSynopsis().get(transaction, pcr);
		return new ElNode(locator, deweyID, type, content, psNode);
	}
	
	/*
	 * (non-Javadoc)
	 * @see xtc.server.accessSvc.record.IndexEncoder#encodeKey(xtc.server.taSvc.XTCtransaction, java.lang.Object)
	 */
	@Override
    public byte[] encodeKey(XTCtransaction transaction, ElNode node) 
    		throws DocumentException {
		String content = node.getValue(transaction);	
        // Numeric key types parse the node text, so text that is not a valid number throws
        // NumberFormatException.
        switch(this.keyType) {
		case INTEGER: 
			return XTCcalc.getBytes(Integer.parseInt(content));
		case DOUBLE: 
			return XTCcalc.getBytes(Double.parseDouble(content));
		case LONG: 
			return XTCcalc.getBytes(Long.parseLong(content));
		default:
            // only 64 characters are allowed
            if (content.length() > 64) {
            	// decode treats every 64-character key as truncated. A value of exactly 64
            	// characters is therefore also reloaded from the document.
            	return XTCcalc.getBytes(content.substring(0, 64));
            }
            else {
        		return XTCcalc.getBytes(content);
            }
		}
	}

	/*
	 * (non-Javadoc)
	 * @see xtc.server.accessSvc.record.IndexEncoder#encodeValue(xtc.server.taSvc.XTCtransaction, java.lang.Object)
	 */
	@Override
    public byte[] encodeValue(XTCtransaction transaction, ElNode node) 
    		throws DocumentException {

		// the SPLID comes first (after the docID if collection), as decodeDeweyID reads it
		int deweyIDOffset = 0;
		boolean includeDocID = this.collection.getSingleLocator() == null;
        if (includeDocID) {
			deweyIDOffset += DocID.getSize();
        }
        
        // the path synopsis node reference
		byte[] pcrBytes = XTCcalc.getBytes(ElementlessEncoding.PCR_SIZE, node.getPCR());

		byte[] deweyIDBytes = node.getDeweyID().toBytes();
		// The PCR always fills the last four bytes. For example, a single document with a 6-byte
		// SPLID gives 6 + 4 = 10 bytes.
		byte[] valueBytes = new byte[deweyIDOffset + ElementlessEncoding.PCR_SIZE + deweyIDBytes.length];

		if (includeDocID) {
			node.getDeweyID().getDocID().toBytes(valueBytes, 0);
		}
		
		// SPLID
		System.arraycopy(deweyIDBytes, 0, valueBytes, deweyIDOffset, 
			deweyIDBytes.length);
		
		// PCR
		System.arraycopy(pcrBytes, 0, valueBytes, 
			valueBytes.length - ElementlessEncoding.PCR_SIZE, pcrBytes.length);
		
		return valueBytes;
	}
	
	/**
	 * The SPLID is every byte between the start offset and the trailing four PCR bytes. For
	 * example, a 14-byte value without a DocID yields a 10-byte SPLID read from offset 0.
	 */
	private static XTCdeweyID decodeDeweyID(boolean hasDocID, DocID docID, byte[] value) {
		int startOffset = hasDocID ? DocID.getSize() : 0;
		int deweyIDLength = value.length - ElementlessEncoding.PCR_SIZE - startOffset;
		byte[] deweyIDBytes = new byte[deweyIDLength];
		System.arraycopy(value, startOffset, deweyIDBytes, 0, deweyIDLength);
		return new XTCdeweyID(docID, deweyIDBytes);
	}
	
	private static int decodePCR(byte[] key, byte[] value) {
        // Big-endian int from the last four bytes; the key is not read. For example, 00 00 01 02
        // gives 258.
        int offset = value.length - ElementlessEncoding.PCR_SIZE;
        return ((value[offset + 0] & 0xFF) << 24)
              |  ((value[offset + 1] & 0xFF) << 16) 
              |  ((value[offset + 2] & 0xFF) <<  8) 
              |  (value[offset + 3] & 0xFF);
	}
	
	/**
	 * Numeric keys come back in canonical form. "007" as INTEGER reads as "7", and "1" as DOUBLE
	 * reads as "1.0", so the text can differ from the stored value.
	 */
	private String decodeContent(byte[] key, byte[] value) {
        switch(this.keyType) {
		case INTEGER: 
			return Integer.toString(XTCcalc.getInt(key));
		case DOUBLE: 
			return Double.toString(XTCcalc.getDouble(key));
		case LONG: 
			return Long.toString(XTCcalc.getLong(key));
		default:
			return XTCcalc.getString(key);
		}
	}
	
	/**
	 * Only for values that start with a DocID. The output looks like "splid(pcr)".
	 */
	public static String collectionValueToString(byte[] value) {
		int pcr = decodePCR(null, value);
		DocID docID = DocID.fromBytes(value, 0);
		XTCdeweyID deweyID = decodeDeweyID(true, docID, value);
		return String.format("%s(%s)", deweyID, pcr);
	}
	
	/**
	 * Only for values without a DocID; the SPLID is built with a null DocID.
	 */
	public static String valueToString(byte[] value) {
		int pcr = decodePCR(null, value);
		XTCdeweyID deweyID = decodeDeweyID(false, null, value);
		return String.format("%s(%s)", deweyID, pcr);
	}
	
	/*
	 * (non-Javadoc)
	 * @see xtc.server.accessSvc.record.IndexEncoder#getValueType()
	 */
	@Override
    public FieldType getValueType() {
		// The value type tells whether a DocID is embedded in each value. It must match the layout
		// encodeValue writes.
		return (this.collection.getSingleLocator() != null) ?
			FieldType.CAS_SPLIDCLUSTERING : FieldType.CAS_COLLECTION_SPLIDCLUSTERING;
	}
	
	/*
	 * (non-Javadoc)
	 * @see xtc.server.accessSvc.record.IndexEncoder#getKeyType()
	 */
	@Override
    public FieldType getKeyType() {
		return this.keyType;
	}
	
	/*
	 * (non-Javadoc)
	 * @see xtc.server.accessSvc.record.IndexEncoder#getUnitID()
	 */
	@Override
	public int getUnitID() {
		return collection.getID().value();
	}
	
	/*
	 * (non-Javadoc)
	 * @see xtc.server.accessSvc.record.IndexEncoder#sortKey()
	 */
	@Override
    public boolean sortKey() {
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see xtc.server.accessSvc.record.IndexEncoder#sortValue()
	 */
	@Override
    public boolean sortValue() {
		return false;
	}

}
