package xtc.driver.xquery;

import java.io.Reader;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import xtc.driver.InfoObject;
import xtc.driver.XTCconnectionID;
import xtc.driver.XTCxqueryResult;
import xtc.driver.api.XTCapiRmi;
import xtc.driver.dom.XTCdomRmi;
import xtc.server.xmlSvc.external.ExternalItem;
import xtc.server.xmlSvc.external.ExternalItemType;
import xtc.server.xmlSvc.external.ExternalSequence;

/**
 * Runs XQuery strings over the XTC remote API and turns the reply into a Sequence. Each Sequence
 * holds both the items and an XML stream reader over the wrapped result text.
 */
final class ExpressionImpl implements Expression {

  /**
   * Closing tag of the wrapper root that joins all result values into one XML text for the stream
   * reader.
   */
  private static final String END_RESULT_ELEMENT = "</result_set>";

  /**
   * Opening tag of the wrapper root. Two items "a" and "b" give
   * "<result_set>\na\nb\n</result_set>".
   */
  private static final String START_RESULT_ELEMENT = "<result_set>\n";

  /** The query */
  private String query;

  /** Indicating if the expression is closed or not */
  private boolean closed = false;

  /** The connection used for this expression */
  private XQueryConnection connection;

  /** The connection id for the XTC connection */
  private XTCconnectionID connectionID = null;

  /** The rmi connection to the XTC api */
  private XTCapiRmi apiRmi = null;

  /** RMI connection to the XTC DOM API */
  private XTCdomRmi domRmi = null;

  /**
   * Default ctor
   * 
   * @param connection
   *        the connection to the data source
   * @param connectionID
   *        the connection id to the XTC DB
   * @param apiRmi
   *        the remote handle to the XTC API
   * @param domRmi
   *        the remote handle to the XTC DOM API
   * @throws XQueryException
   *         if the connection could not be established
   */
  ExpressionImpl(final XQueryConnection connection,
      final XTCconnectionID connectionID, final XTCapiRmi apiRmi,
      final XTCdomRmi domRmi) throws XQueryException {
    // The connection is checked and stored first. If a remote handle is missing, the exception
    // still aborts construction, so no half-built expression escapes.
    if (connection == null) {
      throw new XQueryException("Could not create the XQuery expression "
          + "due to missing connection object");
    }
    this.connection = connection;

    // Check if the we have a valid connection
    if ((apiRmi == null) || (connectionID == null)
        || (domRmi == null)) {
      // All three remote handles and the connection id are required, because every query goes
      // through them.
      throw new XQueryException("Could nto establish a connection "
          + "to the XTC API");
    } else {
      this.apiRmi = apiRmi;
      this.connectionID = connectionID;
      this.domRmi = domRmi;
    }
  }

  /**
   * @see xtc.driver.xquery.Expression#executeQuery(java.lang.String,
   *      xtc.driver.xquery.SequenceType)
   */
  public Sequence executeQuery(final String query,
      final SequenceType resultType) throws XQueryException {
    Sequence resultSequence = null;
    // Check if we have a valid connection
    if (closed) {
      throw new XQueryException("Cannot execute the query due "
          + "to closed connection.");
    }

    // The closed flag is only checked here. Other methods still work after close().
    if (!isValid(query)) {
      throw new XQueryException("Plase provide a valid query string.");
    }
    // Set the query
    this.query = query;

    // Check the given result type
    if (resultType == null) {
      // The query is already stored in the field when this check fails on a null result type.
      throw new XQueryException("Please choose a valid result type");
    }
    try {
      // Execute the query
      resultSequence = new SequenceImpl(SequenceType.ITEMTYPE_STRING);
      XTCxqueryResult result = null;

      // Map the result types
      switch (resultType) {
      case ITEMTYPE_STRING:
        result = this.apiRmi.executeXQuery(this.connectionID, query,
            XTCxqueryResult.ResultType.STRING_SEQUENCE, false);
        resultSequence = getStringSequence(result);
        break;
      case ITEMTYPE_TYPED_ITEM:
        result = this.apiRmi.executeXQuery(this.connectionID, query,
            XTCxqueryResult.ResultType.SEQUENCE, false);
        resultSequence = getSequenceResult(result);
        break;
      // DOM results are fetched as a plain string sequence and parsed into documents on the
      // client.
      case ITEMTYPE_DOM:
        result = this.apiRmi.executeXQuery(this.connectionID, query,
            XTCxqueryResult.ResultType.STRING_SEQUENCE, false);
        resultSequence = getDomResult(result);
        break;
      // An unmapped result type never contacts the server. It returns the empty string-typed
      // sequence created above.
      default:
        break;
      }

    } catch (final RemoteException exception) {
      exception.printStackTrace();
      // Any remote failure, including one thrown inside the conversion methods' remote calls, is
      // reported as a connection error.
      throw new XQueryException("Could not execute the query due "
          + "to connection error");
    }

    // Return the resulting sequence
    return resultSequence;
  }

  /**
   * Transforms the result of a string query into a sequence
   * 
   * @param result
   *        the xqueryResult from the XTC system
   * @return the Sequence object representing the xquery result
   * @throws XQueryException
   *         if the transformation process fails
   */
  private SequenceImpl getStringSequence(final XTCxqueryResult result)
      throws XQueryException {
    final SequenceImpl seq = new SequenceImpl(SequenceType.ITEMTYPE_STRING);

    final StringBuffer buf = new StringBuffer();

    // Values are appended unescaped, so each one is read as XML markup inside the wrapper root,
    // not as text.
    buf.append(START_RESULT_ELEMENT);

    // Only ExternalSequence info objects contribute items. Any other info object is skipped.
    for (InfoObject obj : result.getInfoObjects()) {
      // Check for ExternalSequence
      if (obj instanceof ExternalSequence) {
        final ExternalSequence exSeq = (ExternalSequence) obj;

        final Iterator<ExternalItem> it = exSeq.iterator();
        while (it.hasNext()) {
          final ExternalItem item = it.next();
          final String value = item.getValue();
          // ItemImpl rejects null or empty values, so a single empty result value makes the whole
          // conversion throw.
          seq.add(new ItemImpl(value, ItemType.ANY_ATOMIC_TYPE_STRING));
          buf.append(value);
          buf.append("\n");
        }
      }
    }

    // Create a XML Stream reader for the result
    buf.append(END_RESULT_ELEMENT);

    final XMLStreamReader reader = createXMLReaderFromString(buf);
    seq.setXMLStreamReader(reader);

    return seq;
  }

  /**
   * Creates an XML stream reader over the content of the given buffer
   * 
   * @param buf
   *        the buffer holding the XML text
   * @return the XML stream reader
   * @throws FactoryConfigurationError
   *         if no XML input factory is available
   * @throws XQueryException
   *         if the reader could not be created
   */
  private XMLStreamReader createXMLReaderFromString(final StringBuffer buf)
      throws FactoryConfigurationError, XQueryException {
    final Reader reader = new StringReader(buf.toString());

    // create the xml reader
    XMLStreamReader xmlReader = null;
    try {
      // FactoryConfigurationError is an Error, not an Exception. It passes the catch below and
      // reaches the caller unwrapped.
      final XMLInputFactory factory = XMLInputFactory.newInstance();
      // do not resolve external entities
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,
          Boolean.FALSE);
      // External entities are switched off before creation, so markup in the result text cannot
      // pull in outside resources.
      xmlReader = factory.createXMLStreamReader(reader);
    } catch (final Exception e) {
      e.printStackTrace();

      // Rethrow exception
      throw new XQueryException(
          "An internal error occured while creating the string sequence");
    }
    return xmlReader;

  }

  /**
   * Transforms the result of a query with the type SEQUENCE into a Sequence
   * object
   * 
   * @param result
   *        the xquery result from the XTC system
   * @return the Sequence object representing the result
   * @throws XQueryException
   *         if the transformation of the result fails
   */
  private SequenceImpl getSequenceResult(final XTCxqueryResult result)
      throws XQueryException {
    final SequenceImpl resultSequence = new SequenceImpl(
        SequenceType.ITEMTYPE_TYPED_ITEM);

    // Get all info objects from result
    for (InfoObject infoObj : result.getInfoObjects()) {
      if (infoObj instanceof ExternalSequence) {
        final ExternalSequence seq = (ExternalSequence) infoObj;
        ItemType type = null;

        // Iterate over the items
        final Iterator<ExternalItem> it = seq.iterator();
        while (it.hasNext()) {
          final ExternalItem item = it.next();

          // Determine the type
          final ExternalItemType typeEx = item.getType();
          type = null;

          // The server item type is mapped one to one onto ItemType. Only these eight kinds are
          // accepted.
          switch (typeEx) {
          case ATTRIBUTE:
            type = ItemType.NODETYPE_ATTRIBUTE;
            break;
          case BOOLEAN:
            type = ItemType.ANY_ATOMIC_TYPE_BOOLEAN;
            break;
          case DECIMAL:
            type = ItemType.ANY_ATOMIC_TYPE_DECIMAL;
            break;
          case DOCUMENT:
            type = ItemType.NODETYPE_DOCUMENT;
            break;
          case DOUBLE:
            type = ItemType.ANY_ATOMIC_TYPE_DOUBLE;
            break;
          case ELEMENT:
            type = ItemType.NODETYPE_ELEMENT;
            break;
          case INTEGER:
            type = ItemType.ANY_ATOMIC_TYPE_INTEGER;
            break;
          case STRING:
            type = ItemType.ANY_ATOMIC_TYPE_STRING;
            break;
          default:
            break;
          }

          if (type == null) {
            throw new XQueryException("Cannot create result sequence "
                + "due to typing error");
          } else {
            // in case of attribute return a attribute item
            if (type == ItemType.NODETYPE_ATTRIBUTE) {
              // Attribute items also keep the attribute name, so getName and getAsString can
              // render name="value".
              resultSequence.add(new ItemImpl(item.getName(), item.getValue(),
                  type));
            } else {
              resultSequence.add(new ItemImpl(item.getValue(), type));
            }
          }

        } // item loop
      } // External Sequence check
    } // Info objects iterator

    // Construct a XML Stream for the resulting sequence

    if (isValid(result.getStringResult())) {
      // The stream reader is built from the server's string result, not from the items. It is only
      // set when that string is non-null and non-empty.
      final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

      try {
        dbf.newDocumentBuilder();
      } catch (final ParserConfigurationException e) {
        throw new XQueryException("An internal error occured "
            + "while creating the query result");
      }
      final StringBuffer buf = new StringBuffer();
      buf.append(START_RESULT_ELEMENT);
      buf.append(result.getStringResult());
      buf.append(END_RESULT_ELEMENT);

      final XMLStreamReader reader = createXMLReaderFromString(buf);
      resultSequence.setXMLStreamReader(reader);
    }

    return resultSequence;
  }

  /**
   * Transforms the result of a query into a DOM result
   * 
   * @param result
   *        the resultset received from the XTC system
   * @return a sequence object containing the DOM trees
   * @throws XQueryException
   *         if the transformation of the result fails
   */
  private SequenceImpl getDomResult(final XTCxqueryResult result)
      throws XQueryException {
    // Create the string sequence first
    final SequenceImpl stringResult = getStringSequence(result);

    // Every string value must be a complete well-formed XML document on its own, because each one
    // is parsed separately below.
    final SequenceImpl domResult = new SequenceImpl(SequenceType.ITEMTYPE_DOM);
    final StringBuffer buf = new StringBuffer();
    buf.append(START_RESULT_ELEMENT);

    final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

    DocumentBuilder db = null;
    // DocumentBuilderFactory.setFeature throws ParserConfigurationException for a feature the
    // parser does not know. The catch below turns that into an XQueryException, so no document is
    // built.
    try {
      // do not resolve external entities or DTDs
      dbf.setFeature("http://xml.org/sax/features/external-general-entities",
          false);
      dbf.setFeature(
          "http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature(
          "http://apache.org/xml/features/nonvalidating/load-external-dtd",
          false);
      db = dbf.newDocumentBuilder();

      // The string items are typed ANY_ATOMIC_TYPE_STRING, so getAsString returns the raw value
      // unchanged.
      for (Item item : stringResult) {
        final String value = item.getAsString();

        // only parse valid values
        if (isValid(value)) {
          // One malformed value aborts the whole DOM sequence. Partial results are never returned.
          final Document doc = db.parse(new InputSource(new StringReader(value)));

          // Add a doc object
          domResult.add(new ItemImpl(doc));
          buf.append(value);
          buf.append("\n");
        }
      }

    } catch (final Exception e) {
      e.printStackTrace();

      // Rethrow exception
      throw new XQueryException("An internal error occured "
          + "while creating the DOM result sequence");
    }
    buf.append(END_RESULT_ELEMENT);

    final XMLStreamReader reader = createXMLReaderFromString(buf);
    domResult.setXMLStreamReader(reader);

    return domResult;
  }

  /**
   * @see xtc.driver.xquery.Expression#close()
   */
  public void close() throws XQueryException {
    // Closing twice throws instead of being ignored.
    if (closed) {
      throw new XQueryException("Cannot close closed Expression");
    }
    closed = true;
  }

  /**
   * @see xtc.driver.xquery.Expression#getConnection()
   */
  public XQueryConnection getConnection() {
    return this.connection;
  }

  /**
   * Check if a given string is non <code>null</code> and a non empty string
   * 
   * @param query
   *        the string to check
   * @return <code>true</code> if the string is non <code>null</code> and
   *         non-empty, <code>false</code> else
   */
  private boolean isValid(final String query) {
    if ((query == null) || (query.equals(""))) {
      return false;
    }
    return true;
  }

}
