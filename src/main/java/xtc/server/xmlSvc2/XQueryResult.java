package xtc.server.xmlSvc2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;

import xtc.driver.InfoObject;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Holds the result of an XQuery evaluation together with its processing information.
 */
public class XQueryResult implements Serializable {
  /**
   * Kept fixed so serialized results stay readable across builds of this class; change it only
   * when the serialized form is meant to break.
   */
  static final long serialVersionUID = 33344;
  
  /** indicates the result type */
  public enum ResultType {
    STRING, NODE, DOCUMENT, ELEMENT_NODES, SEQUENCE, STRING_SEQUENCE, STATISTICS_ONLY, INTERNAL_PLAN
  }
  
  /** string result */
  private String stringResult = null;
  /** sequence of tuples */
  private PalTupleSequence sequence = null;
  /** document result */
  private Document documentResult = null;
  /** xml node result */
  private PalNode<?> nodeResult = null;
  /** list of node results */
  private List<? extends PalNode<?>> nodeListResult = null;
  /** query processing error message */
  private String errorMessage;
  /** query processing time */
  private long processingTime;
  /** indicates result type */
  private ResultType type = ResultType.STRING;

  /** list of infoObjects */
  private List<InfoObject> infoObjects;
  
  /**
   * Constructs a new XQueryResult object.
   * 
   * @param stringResult the result
   */
  public XQueryResult(String stringResult) {
    // Each value constructor fills only its own field; the other results stay null and the type
    // stays STRING until setResultType is called.
    this.stringResult = stringResult;
  }

  /**
   * Constructs a new XQueryResult object.
   * 
   * @param nodeResult the result
   */
  public XQueryResult(PalNode<?> nodeResult) {
    // The type stays STRING here as well, so callers set the matching type separately.
    this.nodeResult = nodeResult;
  }
  
  /**
   * Constructs a new XQueryResult object.
   * 
   * @param nodeListResult the result
   */
  public XQueryResult(List<? extends PalNode<?>> nodeListResult) {
    this.nodeListResult = nodeListResult;
  }

  /**
   * Constructs a new XQueryResult object.
   * 
   * @param resultType the result type
   */
  public XQueryResult(ResultType resultType) {
    // Only the type is set; every result field stays null.
    this.type = resultType;
  }
  
  /** Returns the string result */
  public String getStringResult() {
    return stringResult;
  }
  
  /** Returns the document result */
  public Document getDocumentResult() {
    return documentResult;
  }

  /**
   * Sets the document result.
   * 
   * @param documentResult the document result
   */
  public void setDocumentResult(Document documentResult) {
    this.documentResult = documentResult;
  }
  
  /** Returns the node result */
  public PalNode<?> getNodeResult() {
    return nodeResult;
  }
  
  /**
   * Sets the node result.
   * 
   * @param nodeResult the node result
   */
  public void setNodeResult(PalNode<?> nodeResult) {
    this.nodeResult = nodeResult;
  }

  /** Returns the node list result */
  public List<? extends PalNode<?>> getNodeListResult() {
    return nodeListResult;
  }
  
  /**
   * Sets the node list result.
   * 
   * @param nodeListResult the node list result
   */
  public void setNodeListResult(List<? extends PalNode<?>> nodeListResult) {
    this.nodeListResult = nodeListResult;
  }

  /** Returns the tuple sequence */
  public PalTupleSequence getSequence() {
    return sequence;
  }
  
  /**
   * Sets the tuple sequence.
   * 
   * @param sequence the tuple sequence
   */
  public void setSequence(PalTupleSequence sequence) {
    this.sequence = sequence;
  }
  
  /**
   * Adds an infoObject.
   * 
   * @param info the object to add
   */
  public void addInfoObject(InfoObject info) {
    // The list is created on the first add, so getInfoObjects returns null until then. Several
    // objects of the same class are all kept.
    if (infoObjects == null) {
      infoObjects = new ArrayList<InfoObject>();
    }
    infoObjects.add(info);
  }
  
  /**
   * Returns the given InfoObject.
   * 
   * @param clazz the class of the requested object
   * @return the requested object, or <b>null</b> if it was not found
   */
  public InfoObject getInfoObject(Class clazz) {
    if (infoObjects == null) {
      return null;
    }
    for (InfoObject io : infoObjects) {
      // Exact class comparison: a subclass of clazz does not match. With several objects of one
      // class, the one added first is returned.
      if (io.getClass().equals(clazz)) {
        return io;
      }
    }
    return null;
  }
  
  /** Returns all enqueued infoObjects */
  public List<InfoObject> getInfoObjects() {
    return infoObjects;
  }
    
  /** Returns the processing time. */
  public long getProcessingTime() {
    return processingTime;
  }
  
  /**
   * Sets the processing time.
   * 
   * @param processingTime the processing time
   */
  public void setProcessingTime(long processingTime) {
    this.processingTime = processingTime;
  }
  
  /**
   * Sets the result type.
   * 
   * @param type the result type
   */
  public void setResultType(ResultType type) {
    this.type = type;
  }
  
  /** Returns the result type */
  public ResultType getResultType() {
    return type;
  }
}
