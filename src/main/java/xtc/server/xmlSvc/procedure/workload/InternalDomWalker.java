/*
 * Walks a document's node tree from its root by single navigation calls and reports how many of
 * those calls came back empty. prepare resolves the document's locator and checks the order and
 * the step limit; execute fetches the root node in the context's transaction and runs domWalk.
 * With order pre the walk moves through first children and next siblings; with post it mirrors
 * this through last children and previous siblings. Each non-null node reached counts as a step
 * and each null result as a bad step, the only figure returned.
 */
package xtc.server.xmlSvc.procedure.workload;

import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.ServerException;
import xtc.server.xmlSvc.procedure.Procedure;
import xtc.server.xmlSvc.procedure.ProcedureException;
import xtc.server.xmlSvc.procedure.ProcedureUtil;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

public class InternalDomWalker implements Procedure {
	private static final String INFO = "Traverses document via DOM-navigation";
	private static final String[] PARAMETER = {
		"DOCUMENT - name of the document",
		"ORDER - navigation order (pre, post)",
		"STEPS - number of navigational operations (-1 for complete document)"
	};

	private XTCxqueryContext context = null;
	private Locator<?> locator = null;
	private String order = "";
	/**
	 * Maximum number of counted steps; -1 means no limit, because the step counter starts at one
	 * and so never equals it.
	 */
	private int steps = -1;
	
	@Override
	public void prepare(XTCxqueryContext context, String... params) throws ServerException {
		ProcedureUtil.checkParameterCount(params, 3, 3, PARAMETER);
		
		locator = context.getMetaDataMgr().getLocator(context.getTransaction(), params[0]);
		
		order = params[1].toLowerCase();
		if(order.compareTo("pre") != 0 && order.compareTo("post") != 0){
			throw new ProcedureException("Invalid ordering parameter: %s", new Object[] {params[1]});
		}
		
		try{
			this.steps = Integer.valueOf(params[2]);
		}catch(NumberFormatException e){
			throw new ProcedureException("Invalid step parameter: %s", new Object[] {params[2]});
		}
		// Only -1 or positive values pass, so the counter in domWalk either reaches the limit
		// exactly or never matches it.
		if(this.steps == 0 || this.steps < -1){
			throw new ProcedureException("Steps smaller -1 or 0 are not supported yet: %s", new Object[] {params[2]});
		}
		
		this.context = context;
	}

	@Override
	public XQueryResult execute() throws ServerException {
		XTCtransaction transaction = this.context.getTransaction();

		PalNode<?> rootNode = this.locator.getRootNode(transaction);
		
		int bad_steps = domWalk(transaction, rootNode, this.order, this.steps);
				
		return new XQueryResult(String.valueOf(bad_steps) + " bad steps");
	}
	
	/**
	 * last_step records the kind of the previous move and starts as DOWN. After a null, the walk
	 * backs off from lastNode, the last non-null node: a failed descent turns into a sibling move,
	 * and a failed sibling move turns into a climb to the parent. After a climb it moves to the
	 * parent's sibling. A parent reached by climbing is counted again. Example in pre order: the
	 * root has one leaf child A and no sibling or parent. Root, A and root again give 3 steps. A's
	 * missing child, A's missing sibling, root's missing sibling and root's missing parent give 4
	 * bad steps.
	 */
	private int domWalk(XTCtransaction transaction, final PalNode<?> rootNode, final String order, final int steps) throws DocumentException{
		int bad_steps = 0;
		int step = 0;
		boolean goon = true;
		final int DOWN = 0;
		final int SIBLING = 1;
		final int UP = 2;
		int last_step = 0;
		
		PalNode<?> worker = rootNode; 
		PalNode<?> lastNode = null;
		
				
		if(order.compareTo("pre") == 0){
			while(goon){
				if(worker != null) {
					lastNode = worker;
					step++;
				} else bad_steps++;
				// Reaching the limit only ends the loop after this pass, so one more navigation
				// call is still made below.
				if(step == steps) goon = false;

				switch (last_step){
					case DOWN:
						if(worker != null){
							worker = worker.getFirstChild(transaction);
						}else {
							worker = lastNode.getNextSibling(transaction);
							last_step = SIBLING;
						}
						break;
					case SIBLING:
						if(worker != null){
							worker = worker.getFirstChild(transaction);
							last_step = DOWN;
						}else {
							worker = lastNode.getParent(transaction);
							last_step = UP;
						}
						break;
					case UP:
						if(worker != null){
							worker = worker.getNextSibling(transaction);
							last_step = SIBLING;
						}else{
							// A null after a climb means there is no further ancestor to continue
							// from, which is the only normal end of an unlimited walk.
							goon = false;
						}
						break;
				}
			}
		} else{
			while(goon){
				if(worker != null) {
					lastNode = worker;
					step++;
				} else bad_steps++;
				if(step == steps) goon = false;

				switch (last_step){
					case DOWN:
						if(worker != null){
							worker = worker.getLastChild(transaction);
						}else {
							worker = lastNode.getPreviousSibling(transaction);
							last_step = SIBLING;
						}
						break;
					case SIBLING:
						if(worker != null){
							worker = worker.getLastChild(transaction);
							last_step = DOWN;
						}else {
							worker = lastNode.getParent(transaction);
							last_step = UP;
						}
						break;
					case UP:
						if(worker != null){
							worker = worker.getPreviousSibling(transaction);
							last_step = SIBLING;
						}else{
							goon = false;
						}
						break;				
				}
			}
		}
		
		return bad_steps;
	}
	
	@Override
	public String getInfo() {
		return INFO;
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	public String[] getParameter() {
		return PARAMETER;
	}

}
