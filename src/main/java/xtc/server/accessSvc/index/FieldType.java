/*
 * Defines the field types for index keys and values. Each constant carries a persisted ID, which
 * must equal its position in values() and is checked when the class loads, and a compareID that
 * the default compare passes to XTCcalc.compare. Most constants override valueToString so raw
 * bytes print through their own encoder or access class. The cluster and Dewey types override
 * compare instead. They compare non-null arrays by leading int fields (PCR, document ID or both),
 * then unsigned bytes, then length, and sort null after any non-null value. fromId turns a stored
 * ID back into its constant.
 */
package xtc.server.accessSvc.index;

import xtc.driver.DocID;
import xtc.server.accessSvc.elementless.ElementlessRecordAccess;
import xtc.server.accessSvc.elementless.encoder.PCRClusterPathEncoder;
import xtc.server.accessSvc.elementless.encoder.PCRClusteringEncoder;
import xtc.server.accessSvc.elementless.encoder.SplidClusterPathEncoder;
import xtc.server.accessSvc.elementless.encoder.SplidClusteringEncoder;
import xtc.server.accessSvc.full.FullRecordAccess;
import xtc.server.metaData.pathSynopsis.converter.PathSynopsisNodeRecordAccess;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.util.XTCcalc;

/**
 * This enumeration is used to define the type of key/value.
 * 
 */
public enum FieldType {
	/**
	 * The first argument is the persisted ID and must equal the constant's ordinal position. The
	 * second is handed to XTCcalc.compare by the default compare, so constants sharing a compareID
	 * order alike unless they override compare.
	 */
	NULL(0, 3)
	, INTEGER(1, 1) {
		@Override
		public String valueToString(byte[] value) {
			return Integer.toString(XTCcalc.getInt(value));
		}
	}, STRING(2, 2) {
		@Override
		public String valueToString(byte[] value) {
			return XTCcalc.getString(value);
		}
	}, BYTEARRAY(3, 3) {
		@Override
		public String valueToString(byte[] value) {
			return String.format("[%s bytes]", value.length);
		}
	}, DEWEYID(4, 4) {
		@Override
		public int compare(byte[] value1, byte[] value2) {
			// Keeps the same null rule as the default compare: a null argument sorts after any
			// non-null one, and two nulls are equal.
			if (value1 != null) {
				if (value2 != null) {
					return XTCdeweyID.compare(value1, value2);
				}
				// others are larger
				return -1;
			} else {
				// others are larger
				if (value2 != null)
					return 1;
				// same nulls
				return 0;
			}
		}

		@Override
		public int compareAsPrefix(byte[] value1, byte[] value2) {
			return XTCdeweyID.compareAsPrefix(value1, value2);
		}

		public String valueToString(byte[] value) {
			// Passes a null DocID, so only the given bytes are used as the Dewey ID.
			return new XTCdeweyID(null, value).toString();
		}

	}, PAGEID(5, 1) {
		@Override
		public String valueToString(byte[] value) {
			// fromBytes may yield null, and that null is returned as is rather than turned into
			// text.
			PageID pageID = PageID.fromBytes(value);
			return pageID != null ? pageID.toString() : null;
		}
	}, ELELMENTLESS_RECORD(6, 3) {
		@Override
		public String valueToString(byte[] value) {
			return ElementlessRecordAccess.toString(value);
		}
	}, PATHSYNOPSIS_RECORD(7, 3) {
		@Override
		public String valueToString(byte[] value) {
			return PathSynopsisNodeRecordAccess.valueToString(value);
		}
	}, CAS_SPLIDCLUSTERING(8, 3) {
		@Override
		public String valueToString(byte[] value) {
			return SplidClusteringEncoder.valueToString(value);
		}

		@Override
		public int compare(byte[] value1, byte[] value2) {
			if (value1 != null) {
				if (value2 != null) {
					// The last 4 bytes of each array are left out of the comparison. With lengths
					// 10 and 12, bytes 0 to 5 are compared, and if they match the result is 6 - 8
					// = -2.
					int length1 = value1.length - 4;
					int length2 = value2.length - 4;
					int v1, v2;
					int length = length1 <= length2 ? length1 : length2;
					int pos = -1;
					// pos starts at -1 so the pre-increment makes index 0 the first byte read.
					while (++pos < length) {
						// Masking with 0xff compares bytes as unsigned, so 0x80 (128) sorts after
						// 0x7F (127), not before it.
						v1 = value1[pos] & 0xff;
						v2 = value2[pos] & 0xff;
						if (v1 != v2) {
							// Both operands lie in 0..255, so the difference cannot overflow and
							// its sign gives the order.
							return v1 - v2;
						}
					}
					// same prefix
					return length1 - length2;
				}
				// others are larger
				return -1;
			} else {
				// others are larger
				if (value2 != null)
					return 1;
				// same nulls
				return 0;
			}
		}
	}, PATH_SPLIDCLUSTERING(9, 3) {
		@Override
		public String valueToString(byte[] value) {
			return SplidClusterPathEncoder.valueToString(value);
		}

		@Override
		public int compare(byte[] value1, byte[] value2) {
			if (value1 != null) {
				if (value2 != null) {
					// Same ordering as CAS_SPLIDCLUSTERING: the trailing 4 bytes are excluded,
					// then unsigned bytes, then length.
					int length1 = value1.length - 4;
					int length2 = value2.length - 4;
					int v1, v2;
					int length = length1 <= length2 ? length1 : length2;
					int pos = -1;
					while (++pos < length) {
						v1 = value1[pos] & 0xff;
						v2 = value2[pos] & 0xff;
						if (v1 != v2) {
							return v1 - v2;
						}
					}
					// same prefix
					return length1 - length2;
				}
				// others are larger
				return -1;
			} else {
				// others are larger
				if (value2 != null)
					return 1;
				// same nulls
				return 0;
			}
		}
	}, PATH_PCRCLUSTERING(10, 3) {
		public String valueToString(byte[] key) {
			return PCRClusterPathEncoder.valueToString(key);
		}

		@Override
		public int compare(byte[] value1, byte[] value2) {
			if (value1 != null) {
				if (value2 != null) {
					// The int at offset 0 decides first; only equal PCRs fall through to the byte
					// comparison.
					int pcr1 = XTCcalc.getIntAtOffset(value1, 0);
					int pcr2 = XTCcalc.getIntAtOffset(value2, 0);
					int diff = pcr1 - pcr2;
					if (diff != 0)
						return diff;
					int v1, v2;
					int length1 = value1.length;
					int length2 = value2.length;
					int length = length1 <= length2 ? length1 : length2;
					// Starting at 3 makes the loop begin at index 4, just past the int already
					// compared. Unlike the Splid types, the bytes run to the end with nothing
					// trimmed.
					int pos = 3;
					while (++pos < length) {
						v1 = value1[pos] & 0xff;
						v2 = value2[pos] & 0xff;
						if (v1 != v2) {
							return v1 - v2;
						}
					}
					// same prefix
					return length1 - length2;
				}
				// others are larger
				return -1;
			} else {
				// others are larger
				if (value2 != null)
					return 1;
				// same nulls
				return 0;
			}
		}
	}, CAS_PCRCLUSTERING(11, 3) {
		public String valueToString(byte[] key) {
			return PCRClusteringEncoder.valueToString(key);
		}

		@Override
		public int compare(byte[] value1, byte[] value2) {
			if (value1 != null) {
				if (value2 != null) {
					// Same ordering as PATH_PCRCLUSTERING: PCR int first, then unsigned bytes from
					// index 4, then length.
					int pcr1 = XTCcalc.getIntAtOffset(value1, 0);
					int pcr2 = XTCcalc.getIntAtOffset(value2, 0);
					int diff = pcr1 - pcr2;
					if (diff != 0)
						return diff;
					int v1, v2;
					int length1 = value1.length;
					int length2 = value2.length;
					int length = length1 <= length2 ? length1 : length2;
					int pos = 3;
					while (++pos < length) {
						v1 = value1[pos] & 0xff;
						v2 = value2[pos] & 0xff;
						if (v1 != v2) {
							return v1 - v2;
						}
					}
					// same prefix
					return length1 - length2;
				}
				// others are larger
				return -1;
			} else {
				// others are larger
				if (value2 != null)
					return 1;
				// same nulls
				return 0;
			}
		}

	}, FULL_RECORD(12, 3) {
		@Override
		public String valueToString(byte[] value) {
			return FullRecordAccess.toString(value);
		}

	}, DOUBLE(13, 5) {
		@Override
		public String valueToString(byte[] value) {
			return Double.toString(XTCcalc.getDouble(value));
		}
	}, LONG(14, 6) {
		@Override
		public String valueToString(byte[] value) {
			return Long.toString(XTCcalc.getLong(value));
		}
	}, CAS_COLLECTION_PCRCLUSTERING(15, 3) {
		@Override
		public String valueToString(byte[] value) {
			return PCRClusteringEncoder.collectionValueToString(value);
		}

		@Override
		public int compare(byte[] value1, byte[] value2) {
			if (value1 != null) {
				if (value2 != null) {
					// Three tiers: the PCR int at offset 0, the document ID int at offset 4, then
					// the remaining bytes.
					int pcr1 = XTCcalc.getIntAtOffset(value1, 0);
					int pcr2 = XTCcalc.getIntAtOffset(value2, 0);
					int diff = pcr1 - pcr2;
					if (diff != 0)
						return diff;
					int docID1 = XTCcalc.getIntAtOffset(value1, 4);
					int docID2 = XTCcalc.getIntAtOffset(value2, 4);
					diff = docID1 - docID2;
					if (diff != 0)
						return diff;
					int v1, v2;
					int length1 = value1.length;
					int length2 = value2.length;
					int length = length1 <= length2 ? length1 : length2;
					// The loop begins at index 8, after the two 4-byte ints.
					int pos = 7;
					while (++pos < length) {
						v1 = value1[pos] & 0xff;
						v2 = value2[pos] & 0xff;
						if (v1 != v2) {
							return v1 - v2;
						}
					}
					// same prefix
					return length1 - length2;
				}
				// others are larger

				return -1;
			} else {
				// others are larger
				if (value2 != null)
					return 1;
				// same nulls
				return 0;
			}
		}
	}, CAS_COLLECTION_SPLIDCLUSTERING(16, 3) {
		@Override
		public String valueToString(byte[] value) {
			return SplidClusteringEncoder.collectionValueToString(value);
		}

		@Override
		public int compare(byte[] value1, byte[] value2) {
			if (value1 != null) {
				if (value2 != null) {
					// The document ID int at offset 0 is compared first; the bytes after it are
					// compared without the trailing 4. With lengths 16 and 20, indices 4 to 11 are
					// compared, and a tie returns 12 - 16 = -4.
					int docID1 = XTCcalc.getIntAtOffset(value1, 0);
					int docID2 = XTCcalc.getIntAtOffset(value2, 0);
					int diff = docID1 - docID2;
					if (diff != 0)
						return diff;
					int v1, v2;
					int length1 = value1.length - 4;
					int length2 = value2.length - 4;
					int length = length1 <= length2 ? length1 : length2;
					int pos = 3;
					while (++pos < length) {
						v1 = value1[pos] & 0xff;
						v2 = value2[pos] & 0xff;
						if (v1 != v2) {
							return v1 - v2;
						}
					}
					// same prefix
					return length1 - length2;
				}
				// others are larger
				return -1;
			} else {
				// others are larger
				if (value2 != null)
					return 1;
				// same nulls
				return 0;
			}
		}
	}, PATH_COLLECTION_PCRCLUSTERING(17, 3) {
		public String valueToString(byte[] key) {
			return PCRClusterPathEncoder.collectionValueToString(key);
		}

		@Override
		public int compare(byte[] value1, byte[] value2) {
			if (value1 != null) {
				if (value2 != null) {
					// Same three-tier ordering as CAS_COLLECTION_PCRCLUSTERING.
					int pcr1 = XTCcalc.getIntAtOffset(value1, 0);
					int pcr2 = XTCcalc.getIntAtOffset(value2, 0);
					int diff = pcr1 - pcr2;
					if (diff != 0)
						return diff;
					int docID1 = XTCcalc.getIntAtOffset(value1, 4);
					int docID2 = XTCcalc.getIntAtOffset(value2, 4);
					diff = docID1 - docID2;
					if (diff != 0)
						return diff;
					int v1, v2;
					int length1 = value1.length;
					int length2 = value2.length;
					int length = length1 <= length2 ? length1 : length2;
					int pos = 7;
					while (++pos < length) {
						v1 = value1[pos] & 0xff;
						v2 = value2[pos] & 0xff;
						if (v1 != v2) {
							return v1 - v2;
						}
					}
					// same prefix
					return length1 - length2;
				}
				// others are larger
				return -1;
			} else {
				// others are larger
				if (value2 != null)
					return 1;
				// same nulls
				return 0;
			}
		}
	}, PATH_COLLECTION_SPLIDCLUSTERING(18, 3) {
		public String valueToString(byte[] key) {
			return SplidClusterPathEncoder.collectionValueToString(key);
		}

		@Override
		public int compare(byte[] value1, byte[] value2) {
			if (value1 != null) {
				if (value2 != null) {
					// Same ordering as CAS_COLLECTION_SPLIDCLUSTERING: document ID, then bytes
					// from index 4 up to the trailing 4.
					int docID1 = XTCcalc.getIntAtOffset(value1, 0);
					int docID2 = XTCcalc.getIntAtOffset(value2, 0);
					int diff = docID1 - docID2;
					if (diff != 0)
						return diff;
					int v1, v2;
					int length1 = value1.length - 4;
					int length2 = value2.length - 4;
					int length = length1 <= length2 ? length1 : length2;
					int pos = 3;
					while (++pos < length) {
						v1 = value1[pos] & 0xff;
						v2 = value2[pos] & 0xff;
						if (v1 != v2) {
							return v1 - v2;
						}
					}
					// same prefix
					return length1 - length2;
				}
				// others are larger
				return -1;
			} else {
				// others are larger
				if (value2 != null)
					return 1;
				// same nulls
				return 0;
			}
		}
	}, FULLDEWEYID(19, 4) {
		@Override
		public int compare(byte[] value1, byte[] value2) {
			if (value1 != null) {
				if (value2 != null) {
					// The document ID int at offset 0 orders first. Only on a tie are the Dewey
					// parts, cut off after DocID.getSize() bytes, compared by XTCdeweyID.
					int docID1 = XTCcalc.getIntAtOffset(value1, 0);
					int docID2 = XTCcalc.getIntAtOffset(value2, 0);
					int diff = docID1 - docID2;
					if (diff != 0)
						return diff;
					return XTCdeweyID.compare(extractDeweyID(value1),
							extractDeweyID(value2));
				}
				// others are larger
				return -1;
			} else {
				// others are larger
				if (value2 != null)
					return 1;
				// same nulls
				return 0;
			}
		}

		@Override
		public int compareAsPrefix(byte[] value1, byte[] value2) {
			// Like compare, the DocID decides first and only the Dewey ID parts are compared.
			int docID1 = XTCcalc.getIntAtOffset(value1, 0);
			// Unlike compare there is no null branch here, so both arguments must be non-null.
			int docID2 = XTCcalc.getIntAtOffset(value2, 0);
			int diff = docID1 - docID2;
			if (diff != 0)
				return diff;
			return XTCdeweyID.compareAsPrefix(extractDeweyID(value1),
					extractDeweyID(value2));
		}

		private byte[] extractDeweyID(byte[] value) {
			// Copies everything after the DocID bytes. The value must be at least DocID.getSize()
			// bytes long, or the array size is negative and allocation throws.
			int docIDSize = DocID.getSize();
			byte[] extracted = new byte[value.length - docIDSize];
			System.arraycopy(value, docIDSize, extracted, 0, extracted.length);
			return extracted;
		}

		public String valueToString(byte[] value) {
			// Reads the DocID from the head of the same array whose tail extractDeweyID returns,
			// so both parts come from one value.
			DocID docID = DocID.fromBytes(value, 0);
			return new XTCdeweyID(docID, extractDeweyID(value)).toString();
		}
	};

	/**
	 * values() returns a fresh copy on each call, so the array is cached once for fromId to index
	 * directly.
	 */
	private static FieldType mapping[];
	public final int ID;
	/**
	 * Selector passed to XTCcalc.compare by the default compare. Overriding constants ignore it in
	 * compare.
	 */
	public final int compareID;

	static {
		// Enum constants exist before this static block runs, so values() is complete here.
		// Reordering constants or leaving a gap in IDs makes the check throw, which fails class
		// initialization.
		mapping = FieldType.values();
		// IMPORTANT: IDs must be continuous and correct index numbers
		for (int i = 0; i < mapping.length; i++) {
			if (mapping[i].ID != i)
				throw new RuntimeException("FieldType: " + mapping[i]
						+ " has wrong position");
		}
	}

	private FieldType(int id, int compareID) {
		ID = id;
		this.compareID = compareID;
	}

	/**
	 * @return The FieldType with this ID.
	 */
	public static FieldType fromId(int id) {
		// Rejects IDs outside 0..19 with a readable message instead of an array index error; for
		// example, fromId(20) throws.
		if (id < 0 || id >= mapping.length)
			throw new RuntimeException(String.format(
					"There is no key type with id %s", id));

		return mapping[id];
	}

	/**
	 * Default rendering of the raw bytes; override for specific types.
	 * 
	 */
	public String valueToString(byte[] value) {
		// Starts as null, so an empty array yields null rather than an empty string. Each byte is
		// printed signed with a leading space, so {1, -2} gives " 1 -2".
		String keyString = null;

		for (int i = 0; i < value.length; i++) {
			keyString = (keyString != null ? keyString : "") + " " + value[i];
		}

		return keyString;
	}

	/**
	 * Nulls sort after any non-null value. Two non-null arrays are ordered by XTCcalc.compare
	 * under this constant's compareID.
	 */
	public int compare(byte[] value1, byte[] value2) {
		if (value1 != null) {
			if (value2 != null) {
				return XTCcalc.compare(value1, value2, compareID);
			}
			// others are larger
			return -1;
		} else {
			// others are larger
			if (value2 != null)
				return 1;
			// same nulls
			return 0;
		}
	}

	public int compareAsPrefix(byte[] value1, byte[] value2) {
		// Delegates without compareID, so every type that keeps this default uses the same prefix
		// test.
		return XTCcalc.compareAsPrefix(value1, value2);
	}

}
