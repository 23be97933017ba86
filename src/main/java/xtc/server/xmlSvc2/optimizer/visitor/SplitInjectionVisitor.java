/*
 * Groups plan nodes that share a split QGM id and rewrites the tree so the first of them sits
 * under a new Split node and each other one is replaced by a Reference with the same id.
 * visit(Plan) must run over the tree first: it records the root and fills splitIds. injectSplit
 * then edits the tree through each node's parent and returns a clone of the root.
 */
package xtc.server.xmlSvc2.optimizer.visitor;

import java.util.ArrayList;
import java.util.HashMap;

import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.DistinctDocOrder;
import xtc.server.xmlSvc2.optimizer.plans.GroupBy;
import xtc.server.xmlSvc2.optimizer.plans.IndexAccess;
import xtc.server.xmlSvc2.optimizer.plans.Merge;
import xtc.server.xmlSvc2.optimizer.plans.PathJoin;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.PlanCreationException;
import xtc.server.xmlSvc2.optimizer.plans.PlanFactory;
import xtc.server.xmlSvc2.optimizer.plans.Project;
import xtc.server.xmlSvc2.optimizer.plans.Quantified;
import xtc.server.xmlSvc2.optimizer.plans.Reference;
import xtc.server.xmlSvc2.optimizer.plans.Select;
import xtc.server.xmlSvc2.optimizer.plans.Set;
import xtc.server.xmlSvc2.optimizer.plans.Sort;
import xtc.server.xmlSvc2.optimizer.plans.Split;
import xtc.server.xmlSvc2.optimizer.plans.SplitRef;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.optimizer.plans.TwigJoin;
import xtc.server.xmlSvc2.optimizer.plans.Unnest;

public class SplitInjectionVisitor implements PlanVisitor{
 	/**
 	 * Maps a non-zero split or split-ref id to the plans carrying it, in the order visit(Plan)
 	 * finished them, so children come before their parents.
 	 */
 	private HashMap<Integer, ArrayList<Plan>> splitIds; 
 	/**
 	 * Only the first visit(Plan) call sets this, so one instance serves one tree. If no tree was
 	 * visited, root.clone() in injectSplit throws NullPointerException.
 	 */
 	private Plan root = null; 
 	
 public SplitInjectionVisitor() {
 
 	splitIds = new HashMap<Integer, ArrayList<xtc.server.xmlSvc2.optimizer.plans.Plan>>();
 	 
 }
 	 	
	/**
	 * The type-specific overloads do nothing; all collection happens in visit(Plan).
	 */
	public void visit(Access a) throws VisitorException {
			
	}
		
	public void visit(IndexAccess a) throws VisitorException {
			
	}
	
	public void visit(PathJoin pj) throws VisitorException {
			
	}
	
	public void visit(StructuralJoin sj) throws VisitorException {
			
	}
	
	public void visit(GroupBy gb) throws VisitorException {
			
	}
	
	public void visit(Merge m) throws VisitorException {
			
	}
	
	public void visit(Quantified q) throws VisitorException {
			
	}
	
	public void visit(Reference r) throws VisitorException {
			
	}
	
	public void visit(Select s) throws VisitorException {
			
	}
	
	public void visit(Set s) throws VisitorException {
			
	}
	
	public void visit(Sort s) throws VisitorException {
			
	}
	
	public void visit(Project p) throws VisitorException {
			
	}
	
	public void visit(DistinctDocOrder ddo) throws VisitorException {
			
	}
	
	public void visit(Split s) throws VisitorException {
				
	}
	
	public void visit(SplitRef sr) throws VisitorException {
			
	}
	
	public void visit(TwigJoin tj) throws VisitorException {
			
	}
	
	public void visit(Unnest u) throws VisitorException {
			
	}
	
	public void visit(Plan p) throws VisitorException {
		if(root == null) root = p; 
		// Children are recorded before this node, so each list follows a post-order walk, and
		// injectSplit wraps whichever match that walk reached first.
		for(Plan child: p.getChildren()) {
			visit(child);
		}
		p.accept(this);
		
		int id;
		
		// A split id wins over a split-ref id, and zero means the id is unset. A plan with split
		// id 0 and split-ref id 7 is filed under 7, and one with both at 0 is not recorded.
		if(p.getSplitQgmID() != 0) {
			id = p.getSplitQgmID(); 
		} else if(p.getSplitRefQgmID() != 0){ 
			id = p.getSplitRefQgmID();
		} else {
			return; 
		}
			
		if(splitIds.containsKey(id)) {
			ArrayList<Plan> plans = splitIds.get(id);
			plans.add(p);
			splitIds.put(id, plans);
		} else {
			ArrayList<Plan> plans = new ArrayList<Plan>(); 
			plans.add(p);
			splitIds.put(id, plans);
		}
						
	}
	
	public Plan injectSplit() throws PlanCreationException {
		
		for(int key : splitIds.keySet()) {
			
			ArrayList<Plan> plans = splitIds.get(key);
			
			// Ids seen on only one plan are left alone; keys come in unspecified HashMap order.
			if(plans.size() > 1) {
				Plan p = plans.get(0);
				Plan pPatrent = p.getParent(); 
				
				//inject Split
				Plan split = PlanFactory.createSplit(key);
				split.addChild(p);
				split.setParent(pPatrent);
								
				pPatrent.replaceChild(p, split);
				
				//replace the other occurrences by references
				for(int i =1; i < plans.size(); i++) {
					
					Plan refPlan = plans.get(i);
					Plan refParent = refPlan.getParent();
					
					Plan ref = PlanFactory.createReference(key);
					
					refParent.replaceChild(refPlan, ref);
					
					ref.setParent(refParent);
					 
				}

			}
		}
		return root.clone(); 
	}
}
