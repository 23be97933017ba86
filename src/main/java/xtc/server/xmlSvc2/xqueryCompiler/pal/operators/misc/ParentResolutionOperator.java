package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleImpl;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

/**
 * Maps each input node to its parent and emits each distinct parent once, or in full-join mode
 * the pair (node, parent) for every input node. The result is built eagerly in open(), so open()
 * must run before next().
 */
public class ParentResolutionOperator extends PalAbstractOperator{
	
	private PalOperator input;
	private boolean fullJoin;
	private ArrayList<PalTuple> output = new ArrayList<PalTuple>();
	/**
	 * Holds the DeweyIDs of parents already emitted and is used to drop duplicates.
	 */
	private HashSet<XTCdeweyID> map = new HashSet<XTCdeweyID>();
	private Iterator<PalTuple> outputIt;
	public ParentResolutionOperator(PalOperator input, XTCxqueryContext context, boolean fullJoin) {
		super(context);
		this.input = input;
		this.fullJoin = fullJoin;
	}

	@Override
	public void close() {
		input.close();
	}

	@Override
	public PalTuple next() throws XQueryException {
		if(outputIt.hasNext()){
			return outputIt.next();
		}
		return null;
	}

	@Override
	public void open() throws XQueryException {
		input.open();
		PalTuple next = null;
		while((next=input.next())!=null){
			// Precondition: every input tuple is a PalNode; any other tuple fails this cast.
			PalNode<?> node = (PalNode<?>)next;
			PalNode<?> parent;
			try {
				parent = node.getNode(context.getTransaction(),
						node.getDeweyID().getParentDeweyID());
			} catch (DocumentException e) {
				throw new XQueryException(e);
			}
			// Without full join only the first child seen for a parent produces output, and later
			// siblings are skipped. Output keeps the order in which each parent was first reached.
			if(fullJoin || !map.contains(parent.getDeweyID())){
				map.add(parent.getDeweyID());
				if(fullJoin){
					// In full-join mode, emits the pair (child, parent).
					PalTupleImpl palTuple = new PalTupleImpl(new PalItem[]{node,parent});
					output.add(palTuple);
				}else{
					output.add(parent);
				}				
			}			
		}
		outputIt = output.iterator();
	}
	@Override
	public String toDotString() throws XQueryException {
		String result = "";
		String dotId;
		if (DotHelper.getDotSupressIDs()) {
			dotId = "";
		} else {
			dotId = " (" + id + ")";
		}
		String[] row = new String[] {(fullJoin?"Full-Join":"")+"Parent Resolution" + dotId};
		String label = getDotTableStart() + getDotTableRow(2, row);
		label += getDotTableEnd();

		result = "node" + id + " [shape=\"box\",label=<" + label + ">,color=\"" +
		DotColorManager.getColor("PalAbstractTupleGenerator")
		+ "\"];\n";

		result += input.toDotString();
		String inputCountString = (inputCount != 0
					? ("[label=\" #Input: " + inputCount + "\"]")
					: "");
		result += "node" + id + " -> node" + input.getId() + inputCountString + ";\n";
		return result;		
	}
}
