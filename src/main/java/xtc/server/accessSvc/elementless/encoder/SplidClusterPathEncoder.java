package xtc.server.accessSvc.elementless.encoder;

import xtc.server.accessSvc.elementless.ElCollection;
import xtc.server.accessSvc.index.FieldType;

/**
 * Converts an element or attribute into the key of a path index and back. The keys are ordered
 * by DeweyID (SPLID clustering): document ID (in collections of documents), DeweyID, PCR. The value is empty.
 */
public class SplidClusterPathEncoder extends PCRClusterPathEncoder {

	public SplidClusterPathEncoder(final ElCollection collection) {
		// false puts the PCR at the end: document ID, DeweyID, PCR, so keys sort by document
		// position.
		super(collection, false);
	}

	/**
	 * For keys that hold a document ID: "DeweyID(PCR)".
	 */
	public static String collectionValueToString(final byte[] key) {
		return ElementlessEncoding.toString(false, true, key);
	}

	/**
	 * For keys without a document ID: "DeweyID(PCR)".
	 */
	public static String valueToString(final byte[] key) {
		return ElementlessEncoding.toString(false, false, key);
	}

	@Override
	public FieldType getKeyType() {
		// Key types differ from the PCR-first encoder to match the trailing PCR.
		return withDocID() ? FieldType.PATH_COLLECTION_SPLIDCLUSTERING : FieldType.PATH_SPLIDCLUSTERING;
	}
}
