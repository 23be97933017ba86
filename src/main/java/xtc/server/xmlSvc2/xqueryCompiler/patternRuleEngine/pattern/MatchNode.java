/*
 * A tree node that pairs one PatternNodeHit with the match nodes found beneath it. Children are
 * appended in order and queried by the simple class name of each child's hit matchable, and
 * toString renders the subtree with two more spaces of indent per level.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;

public class MatchNode {
	private PatternNodeHit nodeHit;
	private ArrayList<MatchNode> childMatchNodes;

	public MatchNode(PatternNodeHit nodeHit) {
		this.nodeHit = nodeHit;
		childMatchNodes = new ArrayList<MatchNode>();
	}

	public void addChildMatchNode(MatchNode matchNode) {
		childMatchNodes.add(matchNode);
	}

	public void addChildMatchNodes(ArrayList<MatchNode> childMatchNodes) {
		this.childMatchNodes.addAll(childMatchNodes);
	}

	public PatternNodeHit getHit() {
		return nodeHit;
	}

	public ArrayList<MatchNode> getChildMatchNodes() {
		return childMatchNodes;
	}

	/**
	 * The index counts only children whose matchable's simple class name equals matchableClazz;
	 * for children [A, B, A], index 1 with "A" returns the third child. Returns null instead of
	 * throwing when too few match.
	 */
	public MatchNode getMatchNode(int index, String matchableClazz) throws XQueryException {
		int i = 0;
		for (MatchNode child : childMatchNodes) {
			if (child.getHit().getHitMatchable().getClass().getSimpleName().equals(matchableClazz)) {
				if (index == i) {
					return child;
				}
				i++;
			}
		}
		return null;
	}

	/**
	 * Searches direct children only, keeping their order; gives an empty list when none match.
	 */
	public ArrayList<MatchNode> getMatchNodes(String matchableClazz) throws XQueryException {
		ArrayList<MatchNode> result = new ArrayList<MatchNode>(2);

		for (MatchNode child : childMatchNodes) {
			if (child.getHit().getHitMatchable().getClass().getSimpleName().equals(matchableClazz)) {
				result.add(child);
			}
		}
		return result;
	}

	public String toString() {
		return toString("");
	}

	private String toString(String indent) {
		String result = indent + nodeHit.toString() + "\n";
		for (MatchNode child : childMatchNodes) {
			result += child.toString(indent + "  ");
		}
		return result;
	}
}
