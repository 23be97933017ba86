/*
 * Holds the options for storing one document. Its name and dictionary are fixed at construction.
 * Container, key compression, statistics, load mode and compression settings are mutable
 * properties with defaults. Setters store values as given, without checks.
 */
package xtc.server.accessSvc.record;

import xtc.driver.PutInfoObject;
import xtc.server.metaData.vocabulary.DictionaryMgr;

public class StorageSpecification {
    private final String documentName;
    private final DictionaryMgr dictionary;
    /**
     * Defaults to container 0 unless setContainerID is called.
     */
    private int containerID = 0;
    /**
     * Key compression is on by default, while statistics collection and load mode start off.
     */
    private boolean keyCompression = true;
    private boolean collectStatistics = false;
    private boolean load = false;

    /**
     * The compression type defaults to NONE, independent of the numeric compression field below.
     */
    private PutInfoObject.COMPRESSION_TYPE compressionType = PutInfoObject.COMPRESSION_TYPE.NONE;

    /**
     * Starts at -1 and stays there until setCompression is called. No method here relates it to
     * compressionType.
     */
    private int compression = -1;
    /**
     * Starts as an empty string rather than null, so getSourceForcompression returns a non-null
     * value unless null is set explicitly.
     */
    private String sourceForcompression = "";

    public StorageSpecification(final String documentName, final DictionaryMgr dictionary) {
        this.documentName = documentName;
        this.dictionary = dictionary;
    }

    public int getContainerID() {
        return containerID;
    }

    public void setContainerID(final int containerID) {
        this.containerID = containerID;
    }

    public boolean isKeyCompression() {
        return keyCompression;
    }

    public void setKeyCompression(final boolean keyCompression) {
        this.keyCompression = keyCompression;
    }

    public boolean isCollectStatistics() {
        return collectStatistics;
    }

    public void setCollectStatistics(final boolean collectStatistics) {
        this.collectStatistics = collectStatistics;
    }

    public String getDocumentName() {
        return documentName;
    }

    public DictionaryMgr getDictionary() {
        return dictionary;
    }

    public boolean isLoad() {
        return load;
    }

    public void setLoad(final boolean load) {
        this.load = load;
    }

    public PutInfoObject.COMPRESSION_TYPE getCompressionType() {
        return compressionType;
    }

    public void setCompressionType(final PutInfoObject.COMPRESSION_TYPE compressionType) {
        this.compressionType = compressionType;
    }

    public int getCompression() {
        return compression;
    }

    public void setCompression(final int compression) {
        this.compression = compression;
    }

    public String getSourceForcompression() {
        return sourceForcompression;
    }

    public void setSourceForcompression(final String sourceForcompression) {
        this.sourceForcompression = sourceForcompression;
    }
}
