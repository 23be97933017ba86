/*
 * Walks a path synopsis depth-first in pre-order, returning each node before its children,
 * starting from the array the synopsis gives as its roots. An explicit stack holds one sibling
 * array per level plus the index of the next unread entry on that level, so no recursion is used.
 * hasNext looks one node ahead and caches it in next, and next hands out and clears that cached
 * node.
 */
package xtc.server.metaData.pathSynopsis.manager;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class PathSynopsisIterator implements Iterator<PathSynopsisNode>{		
	private PathSynopsis ps;
	/**
	 * One sibling array per traversal level; only the first stackSize entries are live.
	 */
	private PathSynopsisNode[][] stack; 
	/**
	 * Index of the next unvisited node in the matching level, equal to that array's length once
	 * the level is used up.
	 */
	private int[] stackPositions;
	int stackSize = 0;
	private PathSynopsisNode next;
	
	public PathSynopsisIterator(PathSynopsis ps){
		this.ps = ps;
		this.stack = new PathSynopsisNode[8][];
		this.stackPositions = new int[8];
		reset();
	}
	/**
	 * Restarts from the roots by pushing only the root level, at position 0.
	 */
	public void reset(){
		stackSize = 0;
		Arrays.fill(stackPositions, 0);
		stack[stackSize++] = ps.getRoots();
	}
	public boolean hasNext(){
		if (next==null){
			next = toNext();
		}
		if (next !=null) return true;
		return false;
	}
	
	private PathSynopsisNode toNext() {
		// drop exhausted levels
		while (stackSize > 0 && stackPositions[stackSize-1] == stack[stackSize-1].length){
			stackSize--;				
		}
		if (stackSize == 0) return null;

		// take the next unvisited node of the top level
		PathSynopsisNode node = stack[stackSize-1][stackPositions[stackSize-1]];
		stackPositions[stackSize-1]++;
		// grow the stack if full
		if (stackSize == stack.length){
			PathSynopsisNode[][] newStack = new PathSynopsisNode[stack.length*3/2+1][];
			int[] newStackPositions = new int[stack.length*3/2+1];
			System.arraycopy(stack, 0, newStack, 0, stack.length);
			System.arraycopy(stackPositions, 0, newStackPositions, 0, stack.length);
			stack = newStack;
			stackPositions = newStackPositions;
		}
		// descend into the children of the delivered node
		stack[stackSize] = node.getChildren();
		stackPositions[stackSize] = 0;
		stackSize++;
		return node;		
	}
	/**
	 * hasNext is called only when nothing is cached, so hasNext followed by next delivers one node
	 * without advancing twice.
	 */
	public PathSynopsisNode next(){
		if (next == null)
			if (hasNext() == false)
				throw new NoSuchElementException();
		PathSynopsisNode toDeliver = next;
		next = null;
		return toDeliver;
		
	}
  	public void remove()
    {
    	throw new UnsupportedOperationException();
    }
}
