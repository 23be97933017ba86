/*
 * Holds serializable settings for storing a document: source and target names, where the source
 * comes from, storage and collection mode, and compression parameters. Callers either pass every
 * setting to the full constructor or use a shorter one that keeps the field defaults: client
 * source, elementless storage, single mode, no compression type, and -1 for cntNo and compression.
 * Setters adjust values afterward. isElementless and isKeyCompression derive flags from the
 * storage mode alone.
 */
package xtc.driver;

import java.io.Serializable;

public class PutInfoObject implements Serializable {

	static final long serialVersionUID = 23L;
	

	/**
	 * NO_COMPRESSION and AUTOMATIC_STORAGE share the value -1, so a stored -1 cannot show by
	 * itself which meaning was intended.
	 */
	public static final int NEW_COMPRESSION = 0;
	public static final int NO_COMPRESSION = -1;
	public static final int AUTOMATIC_STORAGE = -1;
	
	public static enum COLLECTION_MODE {SINGLE, COLLECTION};

	public static enum DOCUMENT_SOURCE {SERVER, CLIENT};

	public static enum STORAGE_MODE {
		ELEMENTLESS, FULL, ELEMENTLESS_UNCOMPRESSED, FULL_UNCOMRESSED, TEMP
	}

	public static enum COMPRESSION_TYPE {NONE, HUFFMAN, WORDBOOK, WORDBOOKES, HUF01, HUF03, HUF04, HUF05, HUF06};

	private String source;	
	private String target;
	
	private int cntNo = NO_COMPRESSION;	
	private int compression = AUTOMATIC_STORAGE;
	
	private COMPRESSION_TYPE compressionType = COMPRESSION_TYPE.NONE;

	private COLLECTION_MODE collectionMode = COLLECTION_MODE.SINGLE;		
	private DOCUMENT_SOURCE documentSource = DOCUMENT_SOURCE.CLIENT;	
	private STORAGE_MODE storageMode = STORAGE_MODE.ELEMENTLESS;
	
	/**
	 * Stores each value as given, with no null or range checks, so a null enum here replaces the
	 * field default.
	 */
	public PutInfoObject (String source, String target, DOCUMENT_SOURCE documentSource, STORAGE_MODE storageMode, COLLECTION_MODE collectionMode, int cntNo, int compression, COMPRESSION_TYPE compressionType) {
		this.source = source;
		this.target = target;
		this.documentSource = documentSource;
		this.storageMode = storageMode;
		this.collectionMode = collectionMode;
		this.cntNo = cntNo;
		this.compression = compression;
		this.compressionType = compressionType;
	}
	
	/**
	 * A null or empty target falls back to the source: source "a.xml" with target "" gives target
	 * "a.xml". Storage, collection and compression fields keep their declared defaults.
	 */
	public PutInfoObject (String source, String target, DOCUMENT_SOURCE documentSource) {
		this.source = source;
		this.target = target == null || target.isEmpty() ? source : target;
		this.documentSource = documentSource;
	}	
	
	/**
	 * Keeps every declared default and leaves source and target null.
	 */
	public PutInfoObject () {
		
	}
	
	public int getCntNo() {
		return cntNo;
	}

	public void setCntNo(int cntNo) {
		this.cntNo = cntNo;
	}

	public int getCompression() {
		return compression;
	}

	public void setCompression(int compression) {
		this.compression = compression;
	}

	public COMPRESSION_TYPE getCompressionType() {
		return compressionType;
	}

	public void setCompressionType(COMPRESSION_TYPE compressionType) {
		this.compressionType = compressionType;
	}

	public COLLECTION_MODE getCollectionMode() {
		return collectionMode;
	}

	public void setCollectionMode(COLLECTION_MODE collectionMode) {
		this.collectionMode = collectionMode;
	}

	public DOCUMENT_SOURCE getDocumentSource() {
		return documentSource;
	}

	public void setDocumentSource(DOCUMENT_SOURCE documentSource) {
		this.documentSource = documentSource;
	}

	public STORAGE_MODE getStorageMode() {
		return storageMode;
	}
	
	/**
	 * True for both elementless modes, compressed or not; TEMP and the full modes give false.
	 */
	public boolean isElementless() {
		return storageMode==STORAGE_MODE.ELEMENTLESS || storageMode==STORAGE_MODE.ELEMENTLESS_UNCOMPRESSED;
	}

	public void setStorageMode(STORAGE_MODE storageMode) {
		this.storageMode = storageMode;
	}



	public String getSource() {
		return source;
	}

	public String getTarget() {
		return target;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setTarget(String target) {
		this.target = target;
	}
	
	/**
	 * Unlike isElementless, this is true only for ELEMENTLESS and FULL; ELEMENTLESS_UNCOMPRESSED,
	 * FULL_UNCOMRESSED and TEMP give false.
	 */
	public boolean isKeyCompression(){ 
		return getStorageMode() == STORAGE_MODE.ELEMENTLESS || getStorageMode() == STORAGE_MODE.FULL;
	}
	
	

	
}
