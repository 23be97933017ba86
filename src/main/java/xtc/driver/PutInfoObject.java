package xtc.driver;

import java.io.Serializable;

/**
 * This class allows to set all parameters used for storing xml documents.
 * <p>
 * <b>Possible parameters are: </b>
 * <p>
 * <ul>
 * <li>Compression:<br>
 * No Compression (=<CODE>PutInfoObject.NO_COMPRESSION</CODE>)<br>
 * Automatic Storage Decision (=<CODE>PutInfoObject.AUTOMATIC_STORAGE</CODE>)<br>
 * Table Compression (<CODE>>=0</CODE>)</li>
 * <li>Key Compression:<br>
 * FULL Compression (= <CODE>PutInfoObject.STORAGE_MODE.FULL </CODE>)<br>
 * Elementless Compression (= <CODE>PutInfoObject.STORAGE_MODE.ELEMENTLESS</CODE>
 * )</li>
 * <li>Source:<br>
 * Local or Client machine (= <CODE>PutInfoObject.DOCUMENT_SOURCE.CLIENT</CODE>
 * )<br>
 * Server machine (= <CODE>PutInfoObject.DOCUMENT_SOURCE.SERVER</CODE>)</li>
 * <li>Entropy Coding algorithm: <br>
 * Huffman coding (= <CODE>PutInfoObject.COMPRESSION_TYPE.HUFFMAN</CODE>)<br>
 * Wordbook deflate algorithm (=
 * <CODE>PutInfoObject.COMPRESSION_TYPE.WORDBOOK</CODE>)
 * </li>
 * </ul>
 * <p>
 * <b>Default Settings are for the PutInfoObject:</b>
 * <ul>
 * <li>Compression: <CODE>PutInfoObject.AUTOMATIC_STORAGE</CODE></li>
 * <li>Source: <CODE>PutInfoObject.DOCUMENT_SOURCE.CLIENT</CODE></li>
 * </ul>
 */
public class PutInfoObject implements Serializable {

	/**
	 * Changing this value makes objects serialized with the old value unreadable.
	 */
	static final long serialVersionUID = 23L;

	/**
	 * Enum to set whether the source of the put command is stored on the server.
	 * Possible values are:
	 * <ul>
	 * <li> {@link #SERVER}</li>
	 * <li> {@link #CLIENT}</li>
	 * </ul>
	 */
	public enum DOCUMENT_SOURCE {
		SERVER, CLIENT
	}

	/**
	 * Enum to set the compression type.
	 */
	public enum COMPRESSION_TYPE {
		/**
		 * Java serialization writes enum constants by name, so renaming a constant here breaks
		 * exchange of serialized objects.
		 */
		NONE, HUFFMAN, WORDBOOK, WORDBOOKES, HUF01, HUF03, HUF04, HUF05, HUF06
	}

	/**
	 * Enum to set the storage mode.
	 */
	public enum STORAGE_MODE {
		/**
		 * Only ELEMENTLESS and FULL count as key compression; see isKeyCompression.
		 */
		ELEMENTLESS, FULL, ELEMENTLESS_UNCOMPRESSED, FULL_UNCOMRESSED, TEMP
	}

	/**
	 * Enum to set the collection mode.
	 */
	public enum COLLECTION_MODE {
		SINGLE, COLLECTION
	}

	/** The Constant NEW_COMPRESSION. */
	public static final int NEW_COMPRESSION = 0;

	/** The Constant NO_COMPRESSION. */
	public static final int NO_COMPRESSION = -1;

	/** The Constant AUTOMATIC_STORAGE. */
	public static final int AUTOMATIC_STORAGE = -1;

	/* Default settings */
	/** The cnt no. */
	private int cntNo = AUTOMATIC_STORAGE;

	/** The compression. */
	private int compression = NO_COMPRESSION;

	/** The compression type. */
	private COMPRESSION_TYPE compressionType = COMPRESSION_TYPE.NONE;

	/** The collection mode. */
	private COLLECTION_MODE collectionMode = COLLECTION_MODE.SINGLE;

	/**
	 * Specifies whether the source is stored on the server or on the client. See
	 * {@link DOCUMENT_SOURCE} for further information.
	 */
	private DOCUMENT_SOURCE documentSource = DOCUMENT_SOURCE.CLIENT;

	/** The storage mode (elementless or full) of the document. */
	private STORAGE_MODE storageMode = STORAGE_MODE.ELEMENTLESS;

	/** Parameter to store the name of the source. */
	private String source;

	/** Parameter to store the name of the target. */
	private String target;

	/**
	 * Constructs a <code>PutInfoObject</code> object with the possibility to set
	 * every possible parameter.
	 * 
	 * @param source           the source
	 * @param target           the target
	 * @param documentSource   the document source
	 * @param storageMode      the storage mode
	 * @param collectionMode   the collection mode
	 * @param cntNo            the cnt no
	 * @param compression      the compression
	 * @param compressionType  the compression type
	 */
	public PutInfoObject(final String source, final String target, final DOCUMENT_SOURCE documentSource,
			final STORAGE_MODE storageMode, final COLLECTION_MODE collectionMode, final int cntNo,
			final int compression, final COMPRESSION_TYPE compressionType) {

		// Nothing is checked or defaulted here. A null passed in replaces the field default
		// (CLIENT, ELEMENTLESS, SINGLE or NONE).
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
	 * Constructs a <code>PutInfoObject</code> object with the possibility to set
	 * the source,target and information object.
	 * 
	 * @param source         the source
	 * @param target         the target; the source is used if it is null or empty
	 * @param documentSource the document source
	 */
	public PutInfoObject(final String source, final String target, final DOCUMENT_SOURCE documentSource) {

		this.source = source;
		// A null or empty target falls back to the source. For example, source "a.xml" with target
		// "" stores target "a.xml".
		this.target = (target != null && !target.isEmpty()) ? target : source;
		// All other settings keep their field defaults: automatic table, no compression, type
		// NONE, single collection mode, elementless storage.
		this.documentSource = documentSource;
	}

	/**
	 * Constructs a new <code>PutInfoObject</code> object.
	 */
	public PutInfoObject() {
	}

	/**
	 * Gets a value indicating whether automatic compression is set or the number of
	 * a compression table.
	 * 
	 * @return the value of the compression cntNo
	 */
	public int getCntNo() {
		// AUTOMATIC_STORAGE (-1) selects automatic storage; values of 0 or more name a compression
		// table.
		return this.cntNo;
	}

	/**
	 * Sets the compression table number. See the {@link PutInfoObject} for
	 * available values.
	 * 
	 * @param compressionValue the value of the compression cntNo
	 */
	public void setCntNo(final int compressionValue) {

		// Not validated; any int is stored as given.
		this.cntNo = compressionValue;
	}

	/**
	 * Gets a value indicating whether a compression is set or the value of
	 * {@link PutInfoObject#NO_COMPRESSION}.
	 * 
	 * @return the value of the compression
	 */
	public int getCompression() {
		// NO_COMPRESSION and AUTOMATIC_STORAGE are both -1, so compression and cntNo must be read
		// as separate fields.
		return this.compression;
	}

	/**
	 * Sets the compression. ({@link PutInfoObject#NO_COMPRESSION} or
	 * {@link PutInfoObject#NEW_COMPRESSION}). See the {@link PutInfoObject} for
	 * available values.
	 * 
	 * @param compressionValue the value of the compression
	 */
	public void setCompression(final int compressionValue) {
		// The documented values are NO_COMPRESSION (-1) and NEW_COMPRESSION (0), but the argument
		// is not checked.
		this.compression = compressionValue;
	}

	/**
	 * Gets the compression type.
	 * 
	 * @return the compression type
	 */
	public COMPRESSION_TYPE getCompressionType() {
		return this.compressionType;
	}

	/**
	 * Sets the compression type.
	 * 
	 * @param compressionType the new compression type
	 */
	public void setCompressionType(final COMPRESSION_TYPE compressionType) {
		this.compressionType = compressionType;
	}

	/**
	 * Gets the collection mode.
	 * 
	 * @return the collection mode
	 */
	public COLLECTION_MODE getCollectionMode() {
		return this.collectionMode;
	}

	/**
	 * Sets the collection mode.
	 * 
	 * @param collectionMode the new collection mode
	 */
	public void setCollectionMode(final COLLECTION_MODE collectionMode) {
		this.collectionMode = collectionMode;
	}

	/**
	 * Gets a value indicating whether the source is stored on the server or on the
	 * client. See {@link DOCUMENT_SOURCE} for further information.
	 * 
	 * @return the document source
	 */
	public DOCUMENT_SOURCE getDocumentSource() {
		return this.documentSource;
	}

	/**
	 * Sets a value indicating whether the source is stored on the server or on the
	 * client. See {@link DOCUMENT_SOURCE} for further information.
	 * 
	 * @param documentSource a value indicating whether the source is stored on the
	 *                       server or on the client
	 */
	public void setDocumentSource(final DOCUMENT_SOURCE documentSource) {
		this.documentSource = documentSource;
	}

	/**
	 * Gets the storage mode of the document. See {@link STORAGE_MODE} for further
	 * information.
	 * 
	 * @return the storage mode
	 */
	public STORAGE_MODE getStorageMode() {
		return this.storageMode;
	}

	/**
	 * Checks if is elementless.
	 * 
	 * @return true, if is elementless
	 */
	public boolean isElementless() {
		// Both elementless variants count here, compressed or not. A null storage mode gives
		// false.
		return this.storageMode == STORAGE_MODE.ELEMENTLESS
				|| this.storageMode == STORAGE_MODE.ELEMENTLESS_UNCOMPRESSED;
	}

	/**
	 * Sets the storage mode of the document. See {@link STORAGE_MODE} for further
	 * information.
	 * 
	 * @param storageMode the new storage mode
	 */
	public void setStorageMode(final STORAGE_MODE storageMode) {
		this.storageMode = storageMode;
	}

	/**
	 * Gets the source path\filename of the file.
	 * 
	 * @return the source
	 */
	public String getSource() {
		return this.source;
	}

	/**
	 * Gets the target path\filename of the file.
	 * 
	 * @return the target
	 */
	public String getTarget() {
		return this.target;
	}

	/**
	 * Sets the source path\filename of the file.
	 * 
	 * @param string the new source
	 */
	public void setSource(final String string) {
		this.source = string;

	}

	/**
	 * Sets the target path\filename of the file.
	 * 
	 * @param target the new target
	 */
	public void setTarget(final String target) {
		// Unlike the three-argument constructor, no fallback to the source is applied; null or
		// empty is stored as given.
		this.target = target;

	}

	/**
	 * Checks if is key compression.
	 *
	 * @return true, if is key compression
	 */
	public boolean isKeyCompression() {
		// Only the two compressed modes count. TEMP, both uncompressed modes and null give false.
		return this.getStorageMode() == STORAGE_MODE.ELEMENTLESS || this.getStorageMode() == STORAGE_MODE.FULL;
	}

}
