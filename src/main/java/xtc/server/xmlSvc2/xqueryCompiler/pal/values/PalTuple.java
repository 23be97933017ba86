package xtc.server.xmlSvc2.xqueryCompiler.pal.values;

/**
 * Root data interface for the PAL data model.
 *
 */
public  interface PalTuple {

 /**
  * Projects this tuple onto the fields which are specified in the
  * positions array.
  */

  public PalTuple project(int[] positions) throws PalException;


  /**
   * Extends this tuple with the given item.
   */
  public PalTuple addItemToTuple(PalItem item);

  /**
   * Adds the given tuple starting from the startIndex parameter
   */
  public PalTuple addItemToTuple(PalTuple tuple, int startIndex) throws PalException;

  /**
   * Copies a tuple
   */
  public PalTuple copy() throws PalException;

  /**
   * Extends a tuple.
   */
  public PalTuple extend(int size);

  /**
   * Positions are 0-based. Both PalTupleImpl and PalAbstractItem throw PalException for a position
   * outside their range instead of returning null.
   */
  public PalItem getTupleItemAtPos(int position) throws PalException;

  /**
   * PalTupleImpl stores the item in place and returns this. PalAbstractItem returns a new tuple
   * and leaves itself unchanged. Callers must keep the returned tuple, not the receiver.
   */
  public PalTuple setTupleItemAtPos (int position, PalItem item) throws PalException;

  /**
   * Returns the Effective Boolean-Value of this tuple.
   * <p>
   *   <a href="http://www.w3.org/TR/xquery/#dt-ebv">
   *   http://www.w3.org/TR/xquery/#dt-ebv
   *   </a>
   *   <blockquote>
   *     Some specific expressions within XQuery, <br/>
   *     such as conditional expressions and the fn:not function, process their <br/>
   *     arguments for their <i>effective boolean value</i> (EBV). When evaluating these <br/>
   *     expressions, the argument's EBV is computed as follows.
   * <ul>
   * <li> If its operand is the empty sequence, the EBV is "false"
   * <li> If its operand is a sequence whose first item is a node, the EBV is "true"
   * <li> If its operand is a singleton value of type <code>xsd:boolean</code>, <br/>
   *        the EBV is the value of the operand
   * <li> If its operand is a singleton value of type <code>xsd:string</code>, sdf:anyURI <br/>
   *      or any type derived from one of these, the EBV is "false" if the operand value <br/>
   *      has zero length; otherwise the EBV is "true".
   * <li> If its operand is a singleton value of any numeric type or any type derived from <br/>
   *      a numeric type then the EBV is "false" if the operand value is <code>NaN</code> or zero <br/>
   *      <div dir=".">(positive or negative); otherwise the EBV is "true".</div>
   * <li> In all other cases, the EBV is an error. If the operand is a sequence and its <br/>
   *      first item is a node, the EBV is "true"; otherwise, the operand must consist <br/>
   *      of an atomic value of a type for which effective boolean values are defined <br/>
   *      and has one of the following forms: a single atomic value, or an atomic value <br/>
   *      followed by zero or more items; if any of the items are atomic of one of the three <br/>
   *      following types <code>xsi:bolean, xsd:string, xsd:anyURI</code> any type derived from one of those <br/>
   *     types, an error is raised.
   * </ul>
   *
   * @return Returns the EBV.
   * @throws PalException - Throws an exception, if no EBV can be computed.
   */
  public boolean booleanValue() throws PalException;

  /**
   * Returns true, if the tuple is the EmptyExpr Instance.
   * @return true, if the tuple is the EmptyExpr Instance
   */
  public boolean isEmptySequence() throws PalException;


  /**
   * Counts filled fields, not array capacity. For PalTupleImpl this is pos + 1. A single item,
   * including a PalTupleSequence of any length, counts as one field.
   */
  public int tupleSize();

  /**
   * Test whether this tuple is a singleton tuple.
   * @return true, if this tuple is a singleton tuple.
   */
  public boolean isSingletonTuple();

  /**
   * Compares this tuple with other for equality.
   */
  public boolean equals(PalTuple other) throws PalException;

  /**
   * If this tuple represents a singleton tuple, the contained PalItem
   * is returned.
   */
  public PalItem getSingletonItemFromTuple() throws PalException;

  /**
   * PalTupleImpl drops its last field in place and refuses to go below one field. Items always
   * throw, because they have exactly one field.
   */
  public PalTuple removeLastField() throws PalException;


}
