package xtc.server.util;

/**
 * Configurable parameters of XTC server.
 */
public class XTCsvrCfg {

	/** Release version counter. */
	public static final int releaseVersion=0;
	
	/**
	 * The major and minor counters are the second and third fields of version: with releaseVersion
	 * 0 they give "R0.12.4". Raising any of them changes only that string, and versionCode has to
	 * be raised on its own.
	 */
	public static final int majorReleaseVersion=12;
	public static final int minorReleaseVersion=4;

	/** Version counter for the API. */
	public static final int versionCode=1;
	
	/**
	 * Version as string, e.g. "R0.12.4".
	 */
	public static final String version="R"+releaseVersion+"."+majorReleaseVersion+"."+minorReleaseVersion;
	
	/** system option to enable/disable query/data distributing mode */
	public static final boolean compile_for_release=false;
	
	//for nodeSvc and index
	public static final byte AXIS_ANCESTOR=2;
	/**
	 * Axis codes are plain byte constants, so every axis needs its own value. The numbering starts
	 * at 2, and no axis here uses 0 or 1.
	 */
	public static final byte AXIS_PARENT=3;
	public static final byte AXIS_SELF=4;
	public static final byte AXIS_CHILD=5;
	public static final byte AXIS_DESCENDANT_OR_SELF=6;
	public static final byte AXIS_DESCENDANT = 7;
	/**
	 * The attribute axis takes 8. Code 9 is not assigned to any axis here, and the sequence
	 * resumes at 10.
	 */
	public static final byte AXIS_ATTRIBUTE = 8;
	/**
	 * The sibling and document-order axes take 10 to 13, with each preceding axis one below its
	 * following counterpart.
	 */
	public static final byte AXIS_PRECEDING_SIBLING=10;
	public static final byte AXIS_PRECEDING=11;
	public static final byte AXIS_FOLLOWING_SIBLING=12;
	public static final byte AXIS_FOLLOWING=13;
	public static final byte AXIS_ANCESTOR_OR_SELF=14;
	/**
	 * 15 is the highest code in use. A new axis needs a value not listed here that fits a signed
	 * byte, so at most 127.
	 */
	public static final byte AXIS_DESCENDANT_ATTRIBUTE=15;
	
	//for index
	/**
	 * Whether index keys are stored with prefix compression.
	 */
	public static final boolean usePrefixCompression=true;
	/**
	 * These are two length limits for index keys, set next to usePrefixCompression. The first
	 * limit (64) is half of the second (128).
	 */
	public static final int maxIndexDiffKeyLength=64;
	public static final int maxIndexPrefixLength=128;
	/** Set to reasonable value (value has to be smaller than the size of a page) */
	public static final int maxIndexValueLength=65000;
	
	/** Parsing-related configuration settings. */
	public static final String DEFAULT_PARSER_NAME="org.apache.xerces.parsers.SAXParser";

	/**
	 * Max number of containers to be used by this instance of XTCserver.
	 */
	public static final int maxContainers=250;
	
	/**
	 * Number of system container being used by the engine itself.
	 */
	public static final int systemContainerNo=0;
	
	
	//static definitions of the master document
	/**
	 * The top-level tag the master document.
	 */
	public static final String masterDocumentRootTagname="xtc";
	/**
	 * The user list in the master document.
	 */
	public static final String masterDocumentUserRootTagname="users";
	/**
	 * A document entry in the document directory.
	 */
	public static final String masterDocumentDocumentTagname="doc";
	/**
	 * The name attribute of an entry in the master document.
	 */
	public static final String masterDocumentDocumentNameAttribute="name";
	/**
	 * The ID of a document managed by the master document.
	 */
	public static final String masterDocumentDocumentIDAttribute="id";
	/**
	 * The elementless entry of a document in the master document.
	 */
	public static final String masterDocumentDocumentElementless="path-oriented";
	/**
	 * The path synopsis of a document in the master document.
	 */
	public static final String masterDocumentDocumentPathSynopsis="pathsynopsis";
	/**
	 * The compression dictionaries of a document in the master document.
	 */
	public static final String masterDocumentDocumentCompression="compression";
	/**
	 * The index of compression dictionaries of a document in the master document
	 */
	public static final String masterDocumentDocumentCompressionIndex="compressionIdx";
	/**
	 * The type of compression a document uses.
	 */
	public static final String masterDocumentDocumentCompressionType="type";
	
	/**
	 * The statistics index of a document in the master document.
	 */
	public static final String masterDocumentDocumentStatisticsIndex="statistics";
	/**
	 * The format for a directory entry.
	 */
	public static final String masterDocumentDocumentDirectoryTagname="dir";
	/**
	 * The attribute containing the name of the directory.
	 */
	public static final String masterDocumentDocumentDirectoryNameAttribute="name";
	/**
	 * The utility root containing indexes and utility documents.
	 */
	public static final String masterDocumentUtilRootTagname="util";
	
	/**
	 * The compression dictionary root.
	 */
	public static final String masterDocumentUtilCompressionTagname = "compressionDictionary";
	
	/**
	 * The compression entry root.
	 */
	public static final String masterDocumentUtilCompressionEntryTagName = "compression";
	
	/**
	 * The ID attribute of a dictionary.
	 */
	public static final String masterDocumentUtilCompressionIDAttribute = "id";
	
	/**
	 * The type attribute of a dictionary.
	 */
	public static final String masterDocumentUtilCompressionTypeAttribute = "type";
	
	/**
	 * The subroot indexes.
	 */
	public static final String masterDocumentIndexSubTypeTagname = "indexes";
	
	/**
	 * Index entry.
	 */
	public static final String masterDocumentIndexTagname = "index";
	
	/**
	 * Type attribute of index.
	 */
	public static final String masterDocumentIndexTypeAttribute = "type";
	
	/**
	 * KeyType attribute of index.
	 */
	public static final String masterDocumentIndexTypeKeyTypeAttribute = "keyType";
	
	/**
	 * ID attribute of index.
	 */
	public static final String masterDocumentIndexIDAttribute = "id";
	
	/**
	 * Index path definition.
	 */
	public static final String masterDocumentIndexDefinition = "definition";
	
	/**
	 * Clustering attribute of index.
	 */
	public static final String masterDocumentIndexClusterAttribute = "clustering";
	
	/**
	 * Collection of index entries.
	 */
	public static final String masterDocumentIndexCollectionIDAttribute = "collectionID";
	
	/**
	 * Unique attribute of index.
	 */
	public static final String masterDocumentIndexUniqueAttribute = "unique";
	
	/**
	 * ContentMode attribute of index.
	 */
	public static final String masterDocumentIndexContentModeAttribute = "contentMode";
	
	/**
	 * IsAttibuteIndex attribute of index
	 */
	public static final String masterdocumentIndexIsAttributeIdxAttribute = "isAttributeIndex";
	
	/**
	 * Path definition of an index entry.
	 */
	public static final String masterDocumentIndexPathTagname = "path";
	
	/**
	 * Expression attribute of index path.
	 */
	public static final String masterDocumentIndexPathExpressionAttribute = "expression";
	
	/**
	 * Descendants root of a index path.
	 */
	public static final String masterDocumentIndexPathPCRsTagname = "pcrs";
	
	/**
	 * Excluding element of an index path.
	 */
	public static final String masterDocumentIndexElementExcludingTagname = "excluding";
	
	/**
	 * Including element of an index path.
	 */
	public static final String masterDocumentIndexElementIncludingTagname = "including";
	
	/**
	 * Leaf vocabulary ids of a path operator node.
	 */
	public static final String masterDocumentIndexLeafVocIDsTagName = "leafVocIDs";
	
	/************************************
	 * Index statistic definition		*
	 ************************************/
	public static final String masterDocumentIndexStatTagName = "statistics";
	/**
	 * Indicates the number of bytes occupied by this index in the container, i.e. the space of disk allocated.
	 */
	public static final String masterDocumentIndexStatSize = "size";
	/**
	 * Indicates the number of entry the index is made up of.
	 */
	public static final String masterDocumentIndexStatCard = "card";
	/**
	 * Indicates the number of nodes on the longest way from the root to a leaf node.
	 */
	public static final String masterDocumentIndexStatHeight = "height";
	/**
	 * Indicates the amounts of leaf nodes making up the index.
	 */
	public static final String masterDocumentIndexStatLeaves = "leaves";
	/**
	 * Indicates the amount of pages allocated for the index.
	 */
	public static final String masterDocumentIndexStatPages = "pages";
	/**
	 * Indicates the amount of pointers either to another page or the values of the index.
	 */
	public static final String masterDocumentIndexStatPointers = "pointers";
	/**
	 * Indicates the smallest key in the index.
	 */
	public static final String masterDocumentIndexStatMinKey = "minKey";
	/**
	 * Indicates the largest key in the index.
	 */
	public static final String masterDocumentIndexStatMaxKey = "maxKey";
	
	/************************************
	 * Auto-Index definition			*
	 ************************************/
	/**
	 * Definition of an auto index.
	 */
	public static final String masterDocumentAutoIndexTagname = "ai";
	
	/**
	 * Name of the auto-index.
	 */
	public static final String masterDocumentAutoIndexNoAttribute = "id";
	
	/**
	 * Attributes present in auto-index definition.
	 */
	public static final String masterDocumentAutoIndexStatTagname = "aistats";
	/**
	 * Attribute names for auto-index statistics. Since they are written as XML attribute names,
	 * each must stay a valid XML name, with no spaces and no leading digit.
	 */
	public static final String masterDocumentAutoIndexBenefitAttribute = "benefit";
	public static final String masterDocumentAutoIndexCostAttribute = "cost";
	public static final String masterDocumentAutoIndexQgmAttribute = "qgmusage";
	public static final String masterDocumentAutoIndexPalAttribute = "palusage";
	public static final String masterDocumentAutoIndexSequenceAttribute = "sequence";
	/**
	 * The updates, inserts and deletes counters are kept as three separate attributes rather than
	 * one combined count.
	 */
	public static final String masterDocumentAutoIndexUpdateAttribute = "updates";
	public static final String masterDocumentAutoIndexInsertAttribute = "inserts";
	public static final String masterDocumentAutoIndexDeleteAttribute = "deletes";
	/**
	 * Kept apart from the size attribute used for index statistics, even though both concern size.
	 */
	public static final String masterDocumentAutoIndexSizeChangeAttribute = "sizechange";
	public static final String masterDocumentAutoIndexReadAttribute = "reads";
	public static final String masterDocumentAutoIndexQueriesAttribute = "queries";
	
	/**
	 * Virtual ID to store auto-index configuration.
	 */
	public static final String masterDocumentAutoIndexVirtualIDDocument = "_autoindex.xml";
	
	
	/*****************************************
	 * standard XML headers and such things.
	 *****************************************/
	/**
	 * Standard XML header.
	 */
	public static final String xmlDocumentHeader="<?xml version=\"1.0\"?>";
	
	/**
	 * Name of the attribute containing element IDs.
	 */
	public static String idAttributeName="id";
	
	/**
	 * Default master document name.
	 */
	public static final String defaultMasterDocumentName="_master.xml";
	/**
	 * Default contents of the master document.
	 */
	public static final String defaultMasterDocument = xmlDocumentHeader+
		"<"+masterDocumentRootTagname+
		"><"+masterDocumentUserRootTagname+"/>"+
		  "<"+masterDocumentDocumentDirectoryTagname+" "+masterDocumentDocumentDirectoryNameAttribute+"=\"/\"/>"+
		"</"+masterDocumentRootTagname+
		">";

	/**
	 * Contents of the sample document used by the system tests.
	 */
	public static final String defaultSampleDocument = 
		xmlDocumentHeader+"<bib><book "+idAttributeName+"=\"book1\"><title>Book1</title><author>Author1</author>"+
		"<price>1.99</price></book><book "+idAttributeName+"=\"book2\"><title>Book2</title><publisher>Publisher2</publisher>"+
		"<price>2.99</price></book><book "+idAttributeName+"=\"book3\"><title>Book3</title><author>Author3</author>"+
		"<price>3.99</price></book></bib>";
	
	/**
	 * Default contents of the index document.
	 */
	public static final String defaultIndexDocument = xmlDocumentHeader+
		"<html><header><title>Welcome to the XTCserver</title></header><body><h2>Welcome to the XTCserver web interface!</h2></body></html>";
	
	/**
	 * Standard charset to be used to import XML data.
	 */
	public static final String defaultCharset="utf-8";
}
