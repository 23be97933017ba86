package xtc.server.xmlSvc.external;

/**
 * Types of the items of an {@link ExternalSequence}: atomic values, and nodes (document, element,
 * attribute).
 */
public enum ExternalItemType {
  /**
   * Five atomic value types come first, then the three node kinds.
   */
  STRING, BOOLEAN, DECIMAL, DOUBLE, INTEGER, DOCUMENT, ELEMENT, ATTRIBUTE
}
