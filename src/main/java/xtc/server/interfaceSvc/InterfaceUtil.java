package xtc.server.interfaceSvc;

import java.util.ArrayList;
import java.util.List;

import xtc.driver.XTCdeweyID;
import xtc.driver.XTCnode;
import xtc.driver.XTCxqueryResult;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Stateless static helpers that convert between server objects and driver objects in both
 * directions.
 */
public final class InterfaceUtil {

  /**
   * Transforms a Server {@link PalNode} object into a client side {@link XTCnode Object}.
   * If serverNode is null, also null is returned.
   *
   * @return the corresponding client side {@link XTCnode}
   * @throws DocumentException
   */
  public static XTCnode buildDriverNode(final XTCtransaction transaction, final PalNode<?> serverNode) throws DocumentException {
    // A null node maps to a null node, so list conversion can pass nulls through.
    if(serverNode == null) {
      return null;
    }

    final byte type = serverNode.getType();
    // only node types 0 and 1 carry a name, only types 1 and 2 carry a value
    final String name = type == 1 || type == 0 ? serverNode.getName(transaction) : null;
    final String value = type == 1 || type == 2 ? serverNode.getValue(transaction) : null;

    // Node types outside 0 to 2 get both name and value as null. The Dewey ID is converted
    // separately and may itself be null.
    return new XTCnode(buildDriverXTCdeweyID(serverNode.getDeweyID()), type, value, name);
  }

  /**
   * Transforms a server {@link XTCdeweyID} object into a client side {@link XTCdeweyID} object.
   * If serverXTCdeweyID is null, also null is returned.
   *
   * @return the corresponding client side {@link XTCdeweyID}
   */
  public static XTCdeweyID buildDriverXTCdeweyID(
      final xtc.server.nodeSvc.XTCdeweyID serverXTCdeweyID) {
    // A null server ID stays null, which lets node conversion pass a missing ID straight through.
    if(serverXTCdeweyID == null) {
      return null;
    }
    return new XTCdeweyID(serverXTCdeweyID.docID, serverXTCdeweyID.divisionValues);
  }

  /**
   * Transforms a client side {@link XTCdeweyID} object into a Server {@link xtc.server.nodeSvc.XTCdeweyID} object.
   * If clientXTCdeweyID is null, also null is returned.
   *
   * @return the corresponding server side {@link xtc.server.nodeSvc.XTCdeweyID}
   */
  public static xtc.server.nodeSvc.XTCdeweyID buildServerXTCdeweyID(final XTCdeweyID clientXTCdeweyID){
    if (clientXTCdeweyID == null){
      return null;
    }
    // The length argument is the full array length, so every division value is carried over; an
    // empty array yields a zero-length ID.
    return new xtc.server.nodeSvc.XTCdeweyID(clientXTCdeweyID.getDocID(),
                                                            clientXTCdeweyID.getDivisionValues(),
                                                            clientXTCdeweyID.getDivisionValues().length);
  }

  /**
   * Transforms a list of server side {@link PalNode} objects into a client side list of {@link XTCnode} objects.
   *
   * @return the corresponding client side list of{@link XTCnode}s, or null if the serverNodes list is null.
   * @throws DocumentException
   */
  public static List<XTCnode> buildDriverNodes(
      final XTCtransaction transaction, final List<? extends PalNode<?>> serverNodes) throws DocumentException {
    // A null list gives null, not an empty list, so callers can still tell the two apart.
    if (serverNodes == null) {
      return null;
    }
    final List<XTCnode> clientNodes = new ArrayList<XTCnode>(serverNodes.size());
    // A null element maps to a null entry, so the output keeps the input's size and order, one
    // entry per server node.
    for (PalNode<?> sn : serverNodes) {
      clientNodes.add(buildDriverNode(transaction, sn));
    }
    return clientNodes;
  }

  /**
   * Builds a new instance of {@link XTCxqueryResult} based on an {@link XQueryResult}
   *
   * @throws DocumentException
   */
  public static XTCxqueryResult buildDriverXqueryResult(XTCtransaction transaction, XQueryResult xqueryResult) throws DocumentException {

    // xqueryResult must not be null; its getters are called before any check. Every field is
    // copied unconditionally, so unset server fields stay null on the client.
    XTCxqueryResult result = new XTCxqueryResult(xqueryResult.getStringResult());

    // copy document if if set
    result.setDocumentResult(xqueryResult.getDocumentResult());

    // copy node list if set
    result.setNodeListResult(buildDriverNodes(transaction, xqueryResult.getNodeListResult()));

    // copy node if set
    result.setNodeResult(buildDriverNode(transaction, xqueryResult.getNodeResult()));

    // copy time
    result.setProcessingTime(xqueryResult.getProcessingTime());

    // copy result type
    switch (xqueryResult.getResultType()) {
    case STRING:
      result.setResultType(xtc.driver.XTCxqueryResult.ResultType.STRING);
      break;
    case NODE:
      result.setResultType(xtc.driver.XTCxqueryResult.ResultType.NODE);
      break;
    case DOCUMENT:
      result.setResultType(xtc.driver.XTCxqueryResult.ResultType.DOCUMENT);
      break;
    case ELEMENT_NODES:
      result.setResultType(xtc.driver.XTCxqueryResult.ResultType.ELEMENT_NODES);
      break;
    case SEQUENCE:
      result.setResultType(xtc.driver.XTCxqueryResult.ResultType.SEQUENCE);
      break;
    case STRING_SEQUENCE:
      result.setResultType(xtc.driver.XTCxqueryResult.ResultType.STRING_SEQUENCE);
      break;
    case STATISTICS_ONLY:
      result.setResultType(xtc.driver.XTCxqueryResult.ResultType.STATISTICS_ONLY);
      break;
    // Any other server result type leaves the result type untouched here, so a new enum constant
    // must get its own case.
    default:
      break;
    }

    //copy infoObject
    result.setInfoObject(xqueryResult.getInfoObjects());

    //copy processing time
    result.setProcessingTime(xqueryResult.getProcessingTime());

    return result;
  }

  /**
   * Builds a new instance of {@link XTCxqueryResult} based on an {@link XQueryResult} and an given {@link ResultType}.
   * The given {@link ResultType} overrides the result-type of the {@link XQueryResult}.
   *
   * @throws DocumentException
   */
  public static XTCxqueryResult buildDriverXqueryResult(XTCtransaction transaction, XQueryResult xqueryResult, xtc.driver.XTCxqueryResult.ResultType resultType)
      throws DocumentException {

	// Same copy as the two-argument overload, except the result type comes from the parameter.
	XTCxqueryResult result = new XTCxqueryResult(xqueryResult.getStringResult());

    // copy document if if set
    result.setDocumentResult(xqueryResult.getDocumentResult());

    // copy node list if set
    result.setNodeListResult(buildDriverNodes(transaction, xqueryResult.getNodeListResult()));

    // copy node if set
    result.setNodeResult(buildDriverNode(transaction, xqueryResult.getNodeResult()));

    // copy time
    result.setProcessingTime(xqueryResult.getProcessingTime());

    // in this method the result-type is copied from the given resultType parameter instead of the XQueryResults resultType
    switch (resultType) {
    case STRING:
      result.setResultType(xtc.driver.XTCxqueryResult.ResultType.STRING);
      break;
    case NODE:
      result.setResultType(xtc.driver.XTCxqueryResult.ResultType.NODE);
      break;
    case DOCUMENT:
      result.setResultType(xtc.driver.XTCxqueryResult.ResultType.DOCUMENT);
      break;
    case ELEMENT_NODES:
      result.setResultType(xtc.driver.XTCxqueryResult.ResultType.ELEMENT_NODES);
      break;
    case SEQUENCE:
      result.setResultType(xtc.driver.XTCxqueryResult.ResultType.SEQUENCE);
      break;
    case STRING_SEQUENCE:
      result.setResultType(xtc.driver.XTCxqueryResult.ResultType.STRING_SEQUENCE);
      break;
    case STATISTICS_ONLY:
      result.setResultType(xtc.driver.XTCxqueryResult.ResultType.STATISTICS_ONLY);
      break;
    // Any other value leaves the result type untouched; a null resultType throws
    // NullPointerException at the switch.
    default:
      break;
    }

    //copy infoObject
    result.setInfoObject(xqueryResult.getInfoObjects());

    return result;
  }

  /**
   * Return the corresponding Server {@link xtc.server.xmlSvc2.XQueryResult.ResultType} to the
   * given {@link xtc.driver.XTCxqueryResult.ResultType}
   *
   * @param resultType the given result type
   * @return the corresponding server result type
   */
  public static xtc.server.xmlSvc2.XQueryResult.ResultType buildServerResultType(final xtc.driver.XTCxqueryResult.ResultType resultType) {
    // A null resultType throws NullPointerException here; a constant with no case falls through to
    // the null return below.
    switch (resultType) {
    case STRING:
      return xtc.server.xmlSvc2.XQueryResult.ResultType.STRING;
    case NODE:
      return xtc.server.xmlSvc2.XQueryResult.ResultType.NODE;
    case DOCUMENT:
      return xtc.server.xmlSvc2.XQueryResult.ResultType.DOCUMENT;
    case ELEMENT_NODES:
      return xtc.server.xmlSvc2.XQueryResult.ResultType.ELEMENT_NODES;
    case SEQUENCE:
      return xtc.server.xmlSvc2.XQueryResult.ResultType.SEQUENCE;
    case STRING_SEQUENCE:
      return xtc.server.xmlSvc2.XQueryResult.ResultType.STRING_SEQUENCE;
    case STATISTICS_ONLY:
      return xtc.server.xmlSvc2.XQueryResult.ResultType.STATISTICS_ONLY;
    }

    return null;
  }
}
