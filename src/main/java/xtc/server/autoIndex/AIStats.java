package xtc.server.autoIndex;

import java.io.Serializable;

import xtc.server.metaData.materialize.Materializable;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.parser.FragmentHelper;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * AutoIndex statistics. 
 */
public class AIStats implements Materializable, Cloneable, Serializable {
  /**
   * This value has to stay the same for previously serialized statistics to deserialize.
   */
  private static final long serialVersionUID = 1L;
  
  /** Name for the XML statistics tag */
  public static final String AUTOINDEX_STATS_TAG = "aistats";
  
  /** Benefit for this index */
  private int benefit = 0;
  
  /** Cost for this index */
  private int cost = 0;
  
  /** Flag if this index is useful for sequential access */
  private boolean sequence = false;
  
  /** Number of index hits in qgm */
  private int qgmUsage = 0; 
  
  /** Number of index hits in pal */
  private int palUsage = 0;
  
  /** Number of index updates (an entry has been updated) */
  private int updateCnt = 0;
  
  /** Number of index deletions (an entry has been deleted) */
  private int deleteCnt = 0;
  
  /** Number of index insertions (a new entry has been inserted) */
  private int insertCnt = 0;
  
  /** Index size change (size of insertions and updates minus size of deleted entries) */
  private long sizeChg = 0;
  
  /** The number of reads using this index */
  private long reads = 0;
  
  /** The number of queries using this index */
  private long queries = 0;
  
  /**
   * Default constructor. 
   */
  public AIStats() {

  }
  
  /**
   * Constructs the statistics.
   * 
   * @param benefit for this index
   * @param cost for this index
   */
  public AIStats(int benefit, int cost) {
    // All counters other than benefit and cost start at zero.
    this.benefit = benefit;
    this.cost = cost;
  }

  /**
   * Constructs the statistics.
   * 
   * @param qgmUsage number of hits in qgm for this index
   * @param sequence flag if this index is useful for sequential access
   */
  public AIStats(int qgmUsage, boolean sequence) {
    // Benefit and cost stay zero here, so the net benefit is qgmUsage / 5 until they are set.
    this.qgmUsage = qgmUsage;
    this.sequence = sequence;
  }
  
  /**
   * Initializes the statistics from the provided xml tree.
   * 
   * @param transaction the XTC-transaction context
   * @param root the tree to initialize from
   * @throws DocumentException if the tree cannot be initialized
   */
  @Override
  public void init(XTCtransaction transaction, PalNode<?> root) throws DocumentException {
    // The root must be the aistats element, otherwise DocumentException is thrown before any field
    // changes.
    String name = root.getName(transaction);
    if (!name.equals(AUTOINDEX_STATS_TAG)) {
      throw new DocumentException("Expected tag '%s' but found '%s'",
          new Object[] { AUTOINDEX_STATS_TAG, name });
    }
    
    // A missing attribute leaves the current value as it is rather than resetting it. Malformed
    // numbers throw NumberFormatException from valueOf, not DocumentException.
    PalNode<?> attribute = root.getAttribute(transaction, "benefit");
    if (attribute != null)
      setBenefit(Integer.valueOf(attribute.getValue(transaction)));
    
    attribute = root.getAttribute(transaction, "cost");
    if (attribute != null)
      setCost(Integer.valueOf(attribute.getValue(transaction)));

    // Boolean.valueOf yields true only for "true" in any letter case; any other text becomes
    // false.
    attribute = root.getAttribute(transaction, "sequence");
    if (attribute != null)
      setSequence(Boolean.valueOf(attribute.getValue(transaction)));
    
    attribute = root.getAttribute(transaction, "qgmusage");
    if (attribute != null)
      setQgmUsage(Integer.valueOf(attribute.getValue(transaction)));
    
    attribute = root.getAttribute(transaction, "palusage");
    if (attribute != null)
      setPalUsage(Integer.valueOf(attribute.getValue(transaction)));
    
    attribute = root.getAttribute(transaction, "inserts");
    if (attribute != null)
      setInsertCnt(Integer.valueOf(attribute.getValue(transaction)));
    
    attribute = root.getAttribute(transaction, "updates");
    if (attribute != null)
      setUpdateCnt(Integer.valueOf(attribute.getValue(transaction)));
    
    attribute = root.getAttribute(transaction, "deletes");
    if (attribute != null)
      setDeleteCnt(Integer.valueOf(attribute.getValue(transaction)));
    
    attribute = root.getAttribute(transaction, "sizechange");
    if (attribute != null)
      setSizeChg(Long.valueOf(attribute.getValue(transaction)));
    
    attribute = root.getAttribute(transaction, "reads");
    if (attribute != null)
      setReads(Long.valueOf(attribute.getValue(transaction)));
    
    attribute = root.getAttribute(transaction, "queries");
    if (attribute != null)
      setQueries(Long.valueOf(attribute.getValue(transaction)));
  }
  
  @Override
  public PalNode<?> materialize(XTCtransaction transaction) throws DocumentException {
    // The attribute names written here must match those read by init and those printed by
    // toStringIndent, or stored statistics will not read back.
    FragmentHelper tmp = new FragmentHelper(transaction);
    tmp.openElement(AUTOINDEX_STATS_TAG);
    tmp.attribute("benefit", String.valueOf(benefit));
    tmp.attribute("cost", String.valueOf(cost));
    tmp.attribute("sequence", String.valueOf(sequence));
    tmp.attribute("qgmusage", String.valueOf(qgmUsage));
    tmp.attribute("palusage", String.valueOf(palUsage));
    
    tmp.attribute("inserts", String.valueOf(insertCnt));
    tmp.attribute("updates", String.valueOf(updateCnt));
    tmp.attribute("deletes", String.valueOf(deleteCnt));
    tmp.attribute("sizechange", String.valueOf(sizeChg));
    tmp.attribute("reads", String.valueOf(reads));
    tmp.attribute("queries", String.valueOf(queries));
    
    tmp.closeElement();
    return tmp.getRoot();
  }

  /**
   * Gets the benefit for this entry.
   * 
   * @return the benefit
   */
  public int getBenefit() {
    return benefit;
  }

  /**
   * Sets the benefit for this entry.
   * 
   * @param benefit to set
   */
  public void setBenefit(int benefit) {
    this.benefit = benefit;
  }

  /**
   * Gets the cost for this entry.
   * 
   * @return the cost
   */
  public int getCost() {
    return cost;
  }

  /**
   * Sets the cost for this entry.
   * 
   * @param cost to set
   */
  public void setCost(int cost) {
    this.cost = cost;
  }
  
  /**
   * Gets the flag if this index is useful for sequential access.
   * 
   * @return true if this index is useful for sequential access
   */
  public boolean isSequence() {
    return sequence;
  }
  
  /**
   * Sets if this index is useful for sequential access.
   * 
   * @param sequence flag
   */
  public void setSequence(boolean sequence) {
    this.sequence = sequence;
  }

  /**
   * Gets the number of index hits in qgm.
   * 
   * @return qgm usage
   */
  public int getQgmUsage() {
    return qgmUsage;
  }

  /**
   * Sets the number of index hits in qgm.
   * 
   * @param usage to set
   */
  public void setQgmUsage(int usage) {
    this.qgmUsage = usage;
  }
  
  /**
   * Gets the number of index hits in pal.
   * 
   * @return pal usage
   */
  public int getPalUsage() {
    return palUsage;
  }

  /**
   * Sets the number of index hits in pal.
   * 
   * @param usage to set
   */
  public void setPalUsage(int usage) {
    this.palUsage = usage;
  }
  
  /**
   * Increases the index usage in pal.
   */
  public void incrementPalUsage() {
    // Each increment adds one to the net benefit, since palUsage has weight 1 there.
    palUsage++;
  }
  
  /**
   * Calculates the net benefit for this entry
   * Net Benefit = NB + QC/5 + PC/1 - Cost
   * 
   * @return netBenefit 
   */
  public int getNetBenefit() {
    // Integer arithmetic, so qgmUsage/5 truncates and palUsage/1 is palUsage itself. For example,
    // benefit 10, palUsage 3, qgmUsage 12 and cost 4 give 10 + 3 + 2 - 4 = 11; qgmUsage below 5
    // adds nothing.
    return benefit + (palUsage / 1) + (qgmUsage / 5) - cost;
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#clone()
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    // The copy is shallow, but every field is a primitive, so the clone's counters change
    // independently of the original.
    return super.clone();
  }
  
  /**
   * Adds the provided statistics to the current statistics 
   * 
   * @param stat to merge with current statistics
   */
  public synchronized void add(AIStats stat) {
    // Only this object's monitor is held, and stat's fields are read without taking its lock.
    // Every counter is summed, while sequence becomes true if either side is true.
    benefit += stat.benefit;
    cost += stat.cost;
    sequence = sequence || stat.sequence;
    qgmUsage += stat.qgmUsage;
    palUsage += stat.palUsage;
    insertCnt += stat.insertCnt;
    updateCnt += stat.updateCnt;
    deleteCnt += stat.deleteCnt;
    sizeChg += stat.sizeChg;
    reads += stat.reads;
    queries += stat.queries;
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Only benefit, cost, sequence and the two usage counters are listed, ending in a newline. The
    // update counters, size change, reads and queries appear only in toStringIndent and
    // materialize.
    String text = "benefit:" + String.valueOf(benefit);
    text += " cost:" + String.valueOf(cost);
    text += " sequence:" + String.valueOf(sequence);
    text += " qgm usage:" + String.valueOf(qgmUsage);
    text += " pal usage:" + String.valueOf(palUsage);
    text += "\n";
    return text;
  }
  
  /**
   * Returns a string representation.
   * 
   * @param indent Current indent level (spaces)
   * @return String representation
   */
  public String toStringIndent(int indent) {
    StringBuilder ret = new StringBuilder();

    // An indent of zero or less gives no leading spaces.
    String fill = "";
    for (int i = 0; i < indent; i++) {
      fill += " ";
    }

    // tag header and attributes
    ret.append(fill + "<" + AUTOINDEX_STATS_TAG);
    // Values are numbers or booleans, so they are placed in the attribute quotes without escaping.
    ret.append(" benefit=\"" + String.valueOf(benefit) + "\"");
    ret.append(" cost=\"" + String.valueOf(cost) + "\"");
    ret.append(" sequence=\"" + String.valueOf(sequence) + "\"");
    ret.append(" qgmusage=\"" + String.valueOf(qgmUsage) + "\"");
    ret.append(" palusage=\"" + String.valueOf(palUsage) + "\"");
    
    ret.append(" inserts=\"" + String.valueOf(insertCnt) + "\"");
    ret.append(" updates=\"" + String.valueOf(updateCnt) + "\"");
    ret.append(" deletes=\"" + String.valueOf(deleteCnt) + "\"");
    ret.append(" sizechange=\"" + String.valueOf(sizeChg) + "\"");
    ret.append(" reads=\"" + String.valueOf(reads) + "\"");
    ret.append(" queries=\"" + String.valueOf(queries) + "\"");
    
    ret.append(" />\n");

    return ret.toString();
  }

  /**
   * Gets the index update counter.
   * 
   * @return the updateCnt
   */
  public int getUpdateCnt() {
    return updateCnt;
  }

  /**
   * Sets the index update counter.
   * 
   * @param updateCnt to set
   */
  public void setUpdateCnt(int updateCnt) {
    this.updateCnt = updateCnt;
  }

  /**
   * Gets the index entry deletion counter.
   * 
   * @return the deleteCnt
   */
  public int getDeleteCnt() {
    return deleteCnt;
  }

  /**
   * Sets the index entry deletion counter.
   * 
   * @param deleteCnt to set
   */
  public void setDeleteCnt(int deleteCnt) {
    this.deleteCnt = deleteCnt;
  }

  /**
   * Gets the index insertion counter.
   * 
   * @return the insertCnt
   */
  public int getInsertCnt() {
    return insertCnt;
  }

  /**
   * Sets the index insertion counter.
   * 
   * @param insertCnt to set
   */
  public void setInsertCnt(int insertCnt) {
    this.insertCnt = insertCnt;
  }

  /**
   * Gets the index size change.
   * 
   * @return the sizeChg
   */
  public long getSizeChg() {
    return sizeChg;
  }

  /**
   * Sets the index size change.
   * 
   * @param sizeChg to set
   */
  public void setSizeChg(long sizeChg) {
    this.sizeChg = sizeChg;
  }

  /**
   * Deletes an index entry and updates the statistics.
   * @param keyLength
   * @param valueLength
   */
  public void deleteEntry(int keyLength, int valueLength) {
    deleteCnt++;
    // Removes both key and value length, mirroring insertEntry, so an insert followed by a delete
    // of the same entry leaves sizeChg unchanged.
    sizeChg -= keyLength + valueLength;
  }
  
  /**
   * Inserts an index entry and updates the statistics.
   * @param keyLength
   * @param valueLength
   */
  public void insertEntry(int keyLength, int valueLength) {
    insertCnt++;
    sizeChg += keyLength + valueLength;
  }
  
  /**
   * Updates an index entry and updates the statistics.
   * @param valueLengthOld The old value length
   * @param valueLengthNew The new value length
   */
  public void updateEntry(int valueLengthOld, int valueLengthNew) {
    updateCnt++;
    // Only value lengths count here, because an update keeps the key. A value growing from 20 to
    // 35 bytes adds 15 to sizeChg, and shrinking gives a negative change.
    sizeChg += (valueLengthNew - valueLengthOld);
  }
  
  /**
   * Updates the counter to reflect recent index reads
   * @param numReads
   */
  public void updateRead(long numReads) {
    // Each call counts as one query even when numReads is 0, so queries counts calls and reads
    // counts the total read.
    reads += numReads;
    queries++;
  }

  /**
   * Gets the number of index reads
   * @return the reads
   */
  public long getReads() {
    return reads;
  }

  /**
   * Sets the number of index reads
   * @param reads to set
   */
  public void setReads(long reads) {
    this.reads = reads;
  }

  /**
   * Gets the number of queries that used this index
   * @return the number of queries that used this index
   */
  public long getQueries() {
    return queries;
  }

  /**
   * Sets the number of queries that used this index
   * @param queries to set
   */
  public void setQueries(long queries) {
    this.queries = queries;
  }
}
