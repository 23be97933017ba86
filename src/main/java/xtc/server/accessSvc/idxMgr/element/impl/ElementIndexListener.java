/*
 * Keeps an element index in step with a document. The parser calls startElement for each element,
 * and the mode chosen at construction decides whether that element is added or removed. Each
 * element is first checked against the include and exclude sets of the definition. Its name's
 * index is then found through the directory, a lookup from the 4-byte vocabulary ID to the root
 * page of that name's own B+ index. An insert creates the directory entry and the index for a name
 * the first time that name appears. A delete never creates them.
 */
package xtc.server.accessSvc.idxMgr.element.impl;

import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.accessSvc.record.IndexEncoder;
import xtc.server.accessSvc.record.IndexEncoderHelper;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.TXNode;
import xtc.server.nodeSvc.parser.SubtreeListener;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;

/**
 * Applies inserted or deleted elements to an element index: the name directory (the root page
 * is the index number of the definition) leads from the vocabulary ID of the element's name to
 * the index of the elements with that name, which is created with the first such element. Only
 * names included and not excluded by the definition are indexed.
 */
public class ElementIndexListener<E extends TXNode<E>> implements SubtreeListener<E> {

	/** Directory entries: key vocabulary ID, value root page of the index of that name. */
	static final NameDirectoryEncoder DIRECTORY = new NameDirectoryEncoder() {
		public byte[] encodeKey(final int vocID) {
			// Big-endian, most significant byte first: vocID 258 (0x00000102) becomes {0, 0, 1,
			// 2}.
			return new byte[] { (byte) (vocID >>> 24), (byte) (vocID >>> 16), (byte) (vocID >>> 8), (byte) vocID };
		}

		public byte[] encodeValue(final PageID pageID) {
			return pageID.getBytes();
		}

		public int decodeVocID(final byte[] value) {
			// This is the inverse of encodeKey. The & 0xFF keeps bytes of 0x80 and above from
			// sign-extending, so {0, 0, 1, 2} decodes back to 258.
			return ((value[0] & 0xFF) << 24) | ((value[1] & 0xFF) << 16) | ((value[2] & 0xFF) << 8)
					| (value[3] & 0xFF);
		}

		public PageID decodePageID(final byte[] value) {
			return PageID.fromBytes(value);
		}

		public FieldType getKeyType() {
			return FieldType.INTEGER;
		}

		public FieldType getValueType() {
			return FieldType.PAGEID;
		}

		public boolean sortRequired() {
			return false;
		}
	};

	protected final Index index;

	protected final IndexEncoderHelper<E> helper;

	protected final SingleIdxDefinition indexDef;

	protected final ListenMode mode;

	protected final boolean hasIncludes;

	protected final boolean hasExcludes;

	public ElementIndexListener(final Index index, final IndexEncoderHelper<E> helper,
			final SingleIdxDefinition indexDef, final ListenMode mode) {
		this.index = index;
		this.helper = helper;
		this.indexDef = indexDef;
		this.mode = mode;
		// A null include set and an empty one are treated alike, as no restriction: every name is
		// then included unless it is excluded.
		this.hasIncludes = indexDef.getIncludingVocIDs() != null && !indexDef.getIncludingVocIDs().isEmpty();
		this.hasExcludes = indexDef.getExcludingVocIDs() != null && !indexDef.getExcludingVocIDs().isEmpty();
	}

	/**
	 * @return whether elements with the name are indexed
	 */
	protected boolean isIndexed(final int vocID) {
		// The include set is looked up with containsKey and the exclude set with contains. If a
		// name is in both, exclusion wins: with includes {5} and excludes {5}, vocID 5 is not
		// indexed.
		final boolean included = hasIncludes ? indexDef.getIncludingVocIDs().containsKey(vocID) : true;
		final boolean excluded = hasExcludes ? indexDef.getExcludingVocIDs().contains(vocID) : false;
		return included && !excluded;
	}

	/**
	 * @return the root page of the index of the elements with the name, null if there is none
	 *         (and create is false)
	 */
	protected PageID getNameIndex(final XTCtransaction transaction, final int vocID, final IndexEncoder<E> encoder,
			final boolean create) throws IndexAccessException {
		// The definition's ID is the page number of the directory's root, so every name of this
		// definition shares one directory.
		final PageID directory = new PageID(indexDef.getID());
		final byte[] key = DIRECTORY.encodeKey(vocID);
		// A null result means no element of this name has been indexed yet.
		final byte[] value = index.read(transaction, directory, key);
		if (value != null)
			return DIRECTORY.decodePageID(value);
		if (!create)
			return null;
		// The name index is placed in the directory's container and takes its key and value types
		// from the encoder for this name. It is created first, so that its root page is known
		// before it is registered in the directory.
		final PageID root = index.createIndex(transaction, directory.getContainerNo(), encoder.getKeyType(), encoder
				.getValueType(), true, true, encoder.getUnitID());
		index.insert(transaction, directory, key, DIRECTORY.encodeValue(root));
		return root;
	}

	/**
	 * Adds an element to the index.
	 */
	protected <T extends E> void insertElement(final XTCtransaction transaction, final T element)
			throws DocumentException {
		final int vocID = element.getVocID();
		if (!isIndexed(vocID))
			return;
		try {
			// The encoder depends on the name, so keys and values are built per vocabulary ID.
			final IndexEncoder<E> encoder = helper.getElementIndexEncoder(transaction, vocID);
			// create is true here, so the first element of a name creates that name's index and
			// directory entry.
			final PageID root = getNameIndex(transaction, vocID, encoder, true);
			index.insert(transaction, root, encoder.encodeKey(transaction, element), encoder.encodeValue(transaction,
					element));
		} catch (final IndexAccessException e) {
			// Wrapped because the listener callbacks may only throw DocumentException.
			throw new DocumentException(e);
		}
	}

	/**
	 * Removes an element from the index.
	 */
	protected <T extends E> void deleteElement(final XTCtransaction transaction, final T element)
			throws DocumentException {
		final int vocID = element.getVocID();
		if (!isIndexed(vocID))
			return;
		try {
			final IndexEncoder<E> encoder = helper.getElementIndexEncoder(transaction, vocID);
			// create is false here. If the name was never indexed there is nothing to remove, and
			// no empty index is created just to delete from it.
			final PageID root = getNameIndex(transaction, vocID, encoder, false);
			if (root != null)
				index.delete(transaction, root, encoder.encodeKey(transaction, element), encoder.encodeValue(
						transaction, element));
		} catch (final IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	@Override
	public <T extends E> void startElement(final XTCtransaction transaction, final T node) throws DocumentException {
		// Any mode other than INSERT and DELETE leaves the index unchanged.
		if (mode == ListenMode.INSERT)
			insertElement(transaction, node);
		else if (mode == ListenMode.DELETE)
			deleteElement(transaction, node);
	}

	/**
	 * This callback and the ones below do nothing. Each element is handled only once, when it
	 * starts, and attributes, text, comments and processing instructions do not go into this
	 * index.
	 */
	@Override
	public void begin(final XTCtransaction transaction) throws DocumentException {
	}

	@Override
	public void end(final XTCtransaction transaction) throws DocumentException {
	}

	@Override
	public void fail(final XTCtransaction transaction) throws DocumentException {
	}

	@Override
	public void beginSubtree(final XTCtransaction transaction) throws DocumentException {
	}

	@Override
	public void endSubtree(final XTCtransaction transaction) throws DocumentException {
	}

	@Override
	public <T extends E> void endElement(final XTCtransaction transaction, final T node) throws DocumentException {
	}

	@Override
	public <T extends E> void attribute(final XTCtransaction transaction, final T node) throws DocumentException {
	}

	@Override
	public <T extends E> void text(final XTCtransaction transaction, final T node) throws DocumentException {
	}

	@Override
	public <T extends E> void comment(final XTCtransaction transaction, final T node) throws DocumentException {
	}

	@Override
	public <T extends E> void processingInstruction(final XTCtransaction transaction, final T node)
			throws DocumentException {
	}
}
