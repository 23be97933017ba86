package xtc.driver.transfer.load;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Class representing the Path Synopsis and ist corresponding nodes.
 */
public class DAPathSynopsis implements Serializable {
  private static final long serialVersionUID = 5718163423228573832L;
  /**
   * Holds one root node per distinct root vocID. PCRs are numbered from 1, and maxPCR is the
   * highest assigned so far.
   */
  private ArrayList<DAPathSynopsisNode> rootNode = null;
  private DADictionary dictionary = null;
  private DAPathSynopsisNode currentNode = null;
  private int maxPCR = 0;
  private ArrayList<byte[]> byteNodes = null;
  DAPathSynopsisNode[] nodeArray = null;
  private int pos = 0;

  public DAPathSynopsis(DADictionary dictionary) {
    this.dictionary = dictionary;
  }

  /**
   * Method to prepare the Path Synopsis for a new document, so the next element is a "root" node.
   */
  public void startDocument() {
    currentNode = null;
  }

  /**
   * Adds the given value, as child to the current Node and sets the vocID and its depth and maybe its parent.</br>
   * If there is no current Node, it is a "root" Node.
   *
   * @param vocID the vocID of the fetched value.
   * @return the newly added node.
   */
  public DAPathSynopsisNode startElement(int vocID) {
    // With no open element the vocID names a root. An existing root with that vocID is reused and
    // counted; otherwise a new root takes the next PCR.
    if (currentNode == null) {
      if (rootNode == null) {
        rootNode = new ArrayList<>();
        DAPathSynopsisNode rn = new DAPathSynopsisNode(vocID, false, ++maxPCR);
        rootNode.add(rn);
        currentNode = rn;
        return currentNode;
      } else {                                    //check for existing rootNode
        for (DAPathSynopsisNode rNode : rootNode) {
          if (rNode.getVocID() == vocID) {
            currentNode = rNode;
            currentNode.addOccurrence();
            return currentNode;
          }
        }                    //no existing rootNode --> add it
        // Whenever the loop found no match, currentNode is still null here, so this branch always
        // adds the new root.
        if (currentNode == null) {
          DAPathSynopsisNode rn = new DAPathSynopsisNode(vocID, false, ++maxPCR);
          rootNode.add(rn);
          currentNode = rn;
        }
        return currentNode;
      }
    } else {
      // maxPCR is raised whenever the returned node carries a higher PCR, keeping it the highest
      // PCR seen.
      currentNode = currentNode.addChildElement(vocID, maxPCR);
      if (currentNode.getPCR() > maxPCR) {
        maxPCR = currentNode.getPCR();
      }
      return currentNode;
    }
  }

  /**
   * Method to End an element and so sets the currentNode to its parent.
   */
  public DAPathSynopsisNode endElement() {
    // Must follow a matching startElement, because currentNode must not be null here.
    currentNode = currentNode.getParent();
    return currentNode;
  }

  /**
   * Adds an attribute-node as child of the current Node.
   *
   * @param vocID        the vocID of the given attribute.
   * @param valueLength the byte-length of the value of the attribute.
   * @return the newly added DAPathSynopsisNode.
   */
  public DAPathSynopsisNode addAttribute(int vocID, int valueLength) {
    // Attributes also take PCRs, so maxPCR is tracked the same way as for child elements.
    DAPathSynopsisNode child = currentNode.addChildAttribute(vocID, valueLength, maxPCR);
    if (child.getPCR() > maxPCR) {
      maxPCR = child.getPCR();
    }
    return child;
  }

  /**
   * Ends the document; currently does nothing.
   */
  public void endDocument() {
    //TODO if currentNode != null --> close all sub-endElements
  }

  /**
   * Add text to Path Synopsis Node.
   *
   * @param length the length of the text to add.
   */
  public void addText(int length, boolean contentSeen) {
    currentNode.add(length, contentSeen);
  }

  /**
   * Prints the PathSynopsis in a readable way.
   */
  @Override
  public String toString() {
    StringBuilder out = new StringBuilder();
    if (rootNode != null) {
      for (DAPathSynopsisNode rNode : rootNode) {
        out.append(printNode(rNode, 0));
      }
    } else {
      out.append(" No nodes!");
    }
    return out.toString();
  }

  private String printNode(DAPathSynopsisNode node, int intend) {
    StringBuilder out = new StringBuilder();
    DecimalFormat f = new DecimalFormat("#0.00");
    for (int i = 0; i < intend; i++) {
      out.append(" ");
    }
    if (node.isAttribute()) {
      out.append("@");
    }
    out.append("PCR=" + node.getPCR() + " under " + (node.getParent() != null ? node.getParent().getPCR() : "null")
        + " -->" + dictionary.getClientName(node.getVocID()) + "|" + node.getVocID() + " [count=" + node.getCount()
        + "+" + node.getMixedCount() + ": " + f.format(node.getCntLength()) + "] ->\n");
    if (node.getChildren() != null && node.getChildren().size() > 0) {
      for (DAPathSynopsisNode child : node.getChildren()) {
        out.append(printNode(child, intend + 2));
      }
    }
    return out.toString();
  }

  public int length() {
    return maxPCR;
  }

  /**
   * Method to prepare the Path Synopsis, adding all nodes as byte-array in a ArrayList ordered by PCR.
   *
   * @param vocIDLength the vocIDLength to use.
   * @return the PCR byte-length used for the nodes.
   */
  public int prepare(int vocIDLength) {
    // pcrLength is the fewest bytes that hold maxPCR as an unsigned value. For example, maxPCR 256
    // needs 2 bytes.
    int pcrLength = 1;              //unsigned
    if (maxPCR > 0xFF) pcrLength++;
    if (maxPCR > 0xFFFF) pcrLength++;
    if (maxPCR > 0xFFFFFF) pcrLength++;

    byteNodes = new ArrayList<>(maxPCR);

    // Slot PCR-1 holds the node with that PCR, so byteNodes comes out in PCR order whatever the
    // tree shape. Every PCR from 1 to maxPCR must belong to a node reachable from a root, or the
    // loop below meets a null slot.
    nodeArray = new DAPathSynopsisNode[maxPCR];

    for (DAPathSynopsisNode rootNd : rootNode) {
      nodeArray[rootNd.getPCR() - 1] = rootNd;
      addOrderedPSNode(rootNd.getChildren());
    }
    for (int i = 0; i < maxPCR; i++) {
      byteNodes.add(nodeArray[i].getBytes(vocIDLength, pcrLength));
    }
    return pcrLength;
  }

  private void addOrderedPSNode(ArrayList<DAPathSynopsisNode> children) {
    if (children != null) {
      for (DAPathSynopsisNode child : children) {
        nodeArray[child.getPCR() - 1] = child;
        addOrderedPSNode(child.getChildren());
      }
    }
  }

  private void addChildrenBytes(DAPathSynopsisNode parent, int vocIDLength, int pcrLength) {
    if (parent.getChildren() != null) {
      for (DAPathSynopsisNode child : parent.getChildren()) {
        byteNodes.add(child.getBytes(vocIDLength, pcrLength));
        addChildrenBytes(child, vocIDLength, pcrLength);
      }
    }
  }

  /**
   * Returns the next Path Synopsis Node in its byte representation.
   *
   * @return the next node as bytes, or null if there are none left.
   */
  public byte[] getNext() {
    // Only valid after prepare. Yields nodes by ascending PCR, then null.
    if (pos < maxPCR) {
      return byteNodes.get(pos++);
    } else {
      return null;
    }
  }

}
