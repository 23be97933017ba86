package xtc.server.util.compression;

import xtc.driver.PutInfoObject;
import xtc.server.metaData.materialize.Materializable;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.parser.FragmentHelper;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Compression dictionary wrapper.
 *
 */
public class Compression implements Materializable {
	/**
	 * Tagname of the compressions root.
	 */
	public static final String COMPRESSION_TAG="compression";
	
	/**
	 * Compression ID attribute.
	 */
	public static final String COMPRESSIONID_ATTRIBUTE = "compressorID";
	
	/**
	 * Compression type attribute.
	 */
	public static final String COMPRESSORTYPE_ATTRIBUTE = "compressorType";
	
	/**
	 * Compressions used freestanding attribute.
	 */
	public static final String LOCALCOMPRESSOR_ATTRIBUTE = "local";
	
	/**
	 * Physical ID of the compression.
	 */
	private PageID compressorID;
	
	/**
	 * Type of the compression.
	 */
	private PutInfoObject.COMPRESSION_TYPE compressorType;
	
	/**
	 * Flag whether or not this compressor is used by this document only.
	 */
	private boolean local;
	
	/**
	 * Constructor.
	 */
	public Compression() {}
	
	/**
	 * Constructor initializing all available fields.
	 * 
	 * @param compressorID	The physical ID of the compressor.
	 * @param compressorType The type of compression it uses.
	 * @param local				Flag whether it is stored local.	
	 */
	public Compression(PageID compressorID, PutInfoObject.COMPRESSION_TYPE compressorType, boolean local) {
		// No value is checked here. A null compressorID or compressorType is only noticed later,
		// when materialize calls toString on it.
		this.compressorID = compressorID;
		this.compressorType = compressorType;
		this.local = local;
	}

	/* (non-Javadoc)
	 * @see xtc.server.metaData.materialize.Materializable#init(xtc.server.taSvc.XTCtransaction, xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode)
	 */
	@Override
	public void init(XTCtransaction t, PalNode<?> master) throws DocumentException {
		// This must read the same three attribute names that materialize writes, so the two
		// round-trip. A type string naming no COMPRESSION_TYPE constant makes valueOf throw
		// IllegalArgumentException, not DocumentException.
		this.compressorID = PageID.fromString(master.getAttributeValue(t, COMPRESSIONID_ATTRIBUTE));
		this.compressorType = PutInfoObject.COMPRESSION_TYPE.valueOf(master.getAttributeValue(t, COMPRESSORTYPE_ATTRIBUTE));
		// Boolean.valueOf yields true only for "true" in any letter case. A missing or other value
		// reads as false, meaning not local.
		this.local = Boolean.valueOf(master.getAttributeValue(t, LOCALCOMPRESSOR_ATTRIBUTE));
	}
	
	/* (non-Javadoc)
	 * @see xtc.server.metaData.materialize.Materializable#materialize(xtc.server.taSvc.XTCtransaction)
	 */
	@Override
	public PalNode<?> materialize(XTCtransaction t) throws DocumentException {
		FragmentHelper h = new FragmentHelper(t);
		
		// This needs compressorID and compressorType to be set, either through the three-argument
		// constructor or through init. On a no-argument instance it fails on null.
		h.openElement(COMPRESSION_TAG).attribute(COMPRESSIONID_ATTRIBUTE,this.compressorID.toString())
			.attribute(COMPRESSORTYPE_ATTRIBUTE,this.compressorType.toString())
			.attribute(LOCALCOMPRESSOR_ATTRIBUTE,Boolean.toString(this.local))
			.closeElement();
		
		return h.getRoot();
	}
	
	public PageID getCompressorID() {
		return this.compressorID;
	}
	
	public PutInfoObject.COMPRESSION_TYPE getCompressorType() {
		return this.compressorType;
	}
	
	public boolean isLocal() {
		return this.local;
	}

}
