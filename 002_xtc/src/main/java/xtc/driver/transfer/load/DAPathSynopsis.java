package xtc.driver.transfer.load;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class DAPathSynopsis implements Serializable {
    
    private static final long serialVersionUID = 5718163423228573832L;

    /**
     * this is the root of the PS
     */
    private ArrayList<DAPathSynopsisNode> rootNode = null;

    /**
     * This is our vocabulary
     */
    private DADictionary dictionary = null;
    
    /**
     * This holds the current PCR representation when inserting nodes
     */
    private DAPathSynopsisNode currentNode = null;
            
    /**
     * Greatest PCR we have in this PS. 
     */
    private int maxPCR = 0;

    /**
     * Byte data of our PS representation
     */
    private ArrayList<byte[]> byteNodes = null;

    /**
     * Array of all PS nodes ordered by PCR.
     */
    DAPathSynopsisNode[] nodeArray = null;
    
    /**
     * The pos pointer to keep the current position in the PS nodes array.
     */
    private int pos = 0;
    
    /**
     * Create a new Path Sysnopsis with vocabulary.
     * 
     * @param dictionary
     */
    public DAPathSynopsis(DADictionary dictionary) {
	this.dictionary = dictionary;
    }

    public void startDocument() {
	currentNode = null;
    }
    
    public DAPathSynopsisNode startElement(int vocabularyID) {
	// if we have no current node and no root we build the PS
	DAPathSynopsisNode newNode = null;
	if(currentNode == null) {
	    // if we have no root simply add the element node without iterating over the PS
	    if(rootNode == null) {
		rootNode = new ArrayList<DAPathSynopsisNode>();
		// PCRs come from ++maxPCR, so they start at 1 and rise densely; prepare depends on this to
		// index nodeArray by pcr-1.
		newNode = new DAPathSynopsisNode(vocabularyID, false, ++maxPCR);
		rootNode.add(newNode);
		currentNode = newNode;
	    } else {	// we have a root node but no current node
		// no node yet: check for existence or create one
		for(DAPathSynopsisNode node : rootNode) {
		     // A root with the same vocabulary id is reused and counted again instead of being
		     // duplicated.
		     if(node.getVocID() == vocabularyID) {
			 currentNode = node;
			 currentNode.addOccurrence();
			 return currentNode;
		     }
		}
		// not found - create it
		if(currentNode == null) {
		    newNode = new DAPathSynopsisNode(vocabularyID, false, ++maxPCR);
		    rootNode.add(newNode);
		    currentNode = newNode;
		}
	    }		
	} else {
	    // The child may be new with a pcr above maxPCR, so maxPCR is moved up after the call.
	    currentNode = currentNode.addChildElement(vocabularyID,maxPCR);
	    if(currentNode.getPCR() > maxPCR) {
		maxPCR = currentNode.getPCR();
	    }
	}		
	return currentNode;
    }
    
    public DAPathSynopsisNode endElement() {
	// goto parent PS element
	currentNode = currentNode.getParent();	
	return currentNode;
    }
    
    public DAPathSynopsisNode addAttribute(int vocabularyID, int lcaHeight) {
	// a new child!
	DAPathSynopsisNode childNode = currentNode.addChildAttribute(vocabularyID,lcaHeight,maxPCR);
	if(childNode.getPCR() > maxPCR) {
	    maxPCR = childNode.getPCR();
	}
	return childNode;
    }
    
    public void endDocument() {
	
    }
    
    public void addText(int lcaHeight, boolean mixed) {
	currentNode.add(lcaHeight,mixed);
    }

    /**
     * Run recursively through the tree.
     */
    public String toString() {
	StringBuilder result = new StringBuilder();
	if(rootNode != null) {
	    for(DAPathSynopsisNode node : rootNode) {
		result.append(printNode(node,0));
	    }
	} else {
	    result.append(" No nodes!");
	}
	return result.toString();
    }
    
    
    private String printNode(DAPathSynopsisNode node, int level) {
	StringBuilder result = new StringBuilder();
	DecimalFormat str = new DecimalFormat("#0.00");
	for(int i=0;i<level;i++) result.append(" ");
	if(node.isAttribute()) result.append("@");
	result.append("PCR=" + node.getPCR() + " under " + (node.getParent() != null ? Integer.valueOf(node.getParent().getPCR()) : "null"));
	result.append(" -->" + dictionary.getClientName(node.getVocID()) + "|" + node.getVocID());
	result.append(" [count="+node.getCount()+"+"+node.getMixedCount()+": "+str.format(node.getCntLength())+"] ->\n");
	if(node.getChildren() != null && node.getChildren().size()>0) {
	    for(DAPathSynopsisNode n : node.getChildren()) {
		result.append(printNode(n,level+2));
	    }
	}
	
	return result.toString();
    }
    
    /**
     * Get the number of PS elements
     * @return
     */
    public int length() {
	return maxPCR;
    }
    
    /**
     * Prepare the PS getting ready to transfer it.
     * @param vocIDWidth The width of the vocID.
     * @return The byte width for the PCR bytes
     */
    public int prepare(int vocIDWidth) {
	int pcrWidth = 1;
	// Same byte-width rule as the vocabulary ids: maxPCR 256 needs 2.
	if (maxPCR > 255) pcrWidth++;
	if (maxPCR > 65535) pcrWidth++;
	if (maxPCR > 16777215) pcrWidth++;
	
	byteNodes = new ArrayList<byte[]>(maxPCR);
	nodeArray = new DAPathSynopsisNode[maxPCR];
	
	for(DAPathSynopsisNode n : rootNode) {
	    // Every pcr from 1 to maxPCR has to belong to a reachable node, or the loop below meets a
	    // null slot.
	    nodeArray[n.getPCR() - 1] = n;
	    addOrderedPSNode(n.getChildren());
	}
	// Bytes are emitted in pcr order, not in tree order.
	for(int i=0;i<maxPCR;i++) {
	    byteNodes.add(nodeArray[i].getBytes(vocIDWidth, pcrWidth));
	}
	
	return pcrWidth;
    }
    
    /**
     * add ordered by PCR from smallest to biggest 
     * @param children
     */
    private void addOrderedPSNode(ArrayList<DAPathSynopsisNode> children) {
	if(children == null) {
	    return;
	}
	
	for(DAPathSynopsisNode n : children) {
	    nodeArray[n.getPCR() - 1] = n;
	    addOrderedPSNode(n.getChildren());
	}
    }
    
    /**
     * Add the children recursive to our data
     * @param node
     * @param vocIDWidth
     * @param posWidth
     */
    private void addChildrenBytes(DAPathSynopsisNode node, int vocIDWidth, int posWidth) {
	if(node.getChildren() != null) {
	    for(DAPathSynopsisNode n : node.getChildren()) {
		byteNodes.add(n.getBytes(vocIDWidth, posWidth));
		addChildrenBytes(n,vocIDWidth, posWidth);
	    }
	}
    }
    
    public byte[] getNext() {
	// Valid only after prepare(); the cursor never resets.
	if(pos < maxPCR) {
	    return byteNodes.get(pos++);
	} else {
	    return null;
	}
    }
    
}
