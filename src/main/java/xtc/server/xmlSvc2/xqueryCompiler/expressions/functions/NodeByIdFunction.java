/*
 * Resolves a node from a Dewey ID string. The string is parsed into an XTCdeweyID, and the ID's
 * document number selects a Locator from the context's MetaDataMgr. The node is then looked up
 * from that document's root node inside the query's transaction. Document errors are rethrown as
 * XQueryException.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.metaData.Locator;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalString;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class NodeByIdFunction extends AbstractBuiltInFunction implements
		Function
{

	XTCxqueryType returnType;

	public NodeByIdFunction()
	{
		super();
		functionName = "fn:node-by-id";
		numberOfParameters = 1;
		returnType = null;
	}

	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext ctx)
			throws XQueryException
	{
			if (argumentTypes.length > 1)
			{
				throw new XQueryException("Static error: Call to function "
						+ functionName + " with wrong number of arguments ("
						+ argumentTypes.length + ")");
			}

			// node item type
			return new XTCxqueryItemType(7);
		
	}

	@Override
	public PalItem evaluate(XTCxqueryContext iCtx) throws XQueryException
	{
		// Without an argument there is no ID to resolve.
		if (palArguments.length == 0)
		{
			throw new XQueryException(
					"NodeByIdFunction [evaluate] no ID given.");
		}
		PalItem arg = palArguments[0];
		// Only a PalString is accepted; other atomic types are rejected even when their text would
		// form an ID.
		if(!(arg instanceof PalString)) {
			throw new XQueryException(
			"NodeByIdFunction [evaluate] ID has to be passed as a string");
		}
		PalString arg_ = (PalString) arg;
		PalNode<?> node;
		try
		{
			XTCtransaction taCtx = iCtx.getTransaction();
			MetaDataMgr dbMeta = iCtx.getMetaDataMgr();
			String deweyDepth = arg_.toString();
			XTCdeweyID id = new XTCdeweyID(deweyDepth);
			// The same transaction is used for the locator, the root node and the final lookup.
			Locator<?> locator = dbMeta.getLocator(taCtx,
					id.getDocID());
			node = (PalNode<?>) locator.getRootNode(taCtx);

			// The full ID is handed to the root node, which performs the lookup of the target
			// node.
			return (PalItem)node.getNode(taCtx, id);
		}
		catch (DocumentException e)
		{
			throw new XQueryException(e);
		}
	}

}
