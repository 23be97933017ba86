package xtc.server.store;

/**
 * Holds property key names only, never values. Each key is this class's package name plus a fixed
 * suffix, so moving or renaming the package changes every key that existing configurations must
 * use. FILE_POSTFIX and META_POSTFIX map to keys ending in ".suffix", not ".postfix".
 */
public class StoreProperties {

	// Prefix for all property names below, e.g. STORE_ROOT is interpreted
	// as xtc.server.store.store.root
	public static final String PACKAGE_NAME = StoreProperties.class
			.getPackage().getName();

	// String: stores the root dir under which all data (incl. meta data and
	// versions) will be stored.
	public static final String STORE_ROOT = PACKAGE_NAME + ".store.root";

	// String: Prefix of the main file used as persistence.
	public static final String FILE_PREFIX = PACKAGE_NAME + ".file.prefix";

	// String: Post fix of the main file used as persistence.
	public static final String FILE_POSTFIX = PACKAGE_NAME + ".file.suffix";

	// String: Post fix of the meta-dat file used as persistence.
	public static final String META_POSTFIX = PACKAGE_NAME + ".meta.suffix";

	// Double: the ratio between #meta pages and data pages.
	public static final String EXT_RATIO = PACKAGE_NAME + ".ext.ratio";

	//Integer: The size (in bytes) that the disk space should be initialized with.
	public static final String INIT_SIZE = PACKAGE_NAME + ".init.size";

	//Boolean: may be set to "true" in order to use before-images for
	//rolling back changes.
	public static final String LEGACY_BIMAGE = PACKAGE_NAME + ".beforeImage";

	// Boolean: Defines if direct IO should be used instead of RandomAccessFile.
	// See also CLUSTER_SIZE: The files have to be opened with the right number
	// of clusters
	public static final String DIRECT_IO = PACKAGE_NAME + ".directIO";

	// (optional) When direct IO is used, the file system (=logical partition)
	// should be used with the given clusterSize.
	public static final String CLUSTER_SIZE = PACKAGE_NAME + ".cluster.size";

	// (optional) Used for direct IO only. Do prefetching on read access, by
	// trying to read a large chunk of contiguous pages.
	public static final String PREFETCH = PACKAGE_NAME + ".prefetch";

}
