/*
 * Tree node for the Huffman code: inner nodes have a one and a zero child and the summed frequency
 * of both, while leaves carry a table index in value.
 */
package xtc.server.util.compression.huffman;

public class HuffmanNode {
	protected HuffmanNode one;
	protected HuffmanNode zero;

	private double frequency;
	private int value;

	public HuffmanNode() {
	}

	public HuffmanNode(int Wert) {
		this.value = Wert;
	}


	/**
	 * child1 becomes the one branch and child2 the zero branch.
	 */
	public HuffmanNode(HuffmanNode child1, HuffmanNode child2) {
		this.one = child1;
		this.zero = child2;

		this.frequency = child1.frequency + child2.frequency;
	}

	public double getFrequency() {
		return this.frequency;
	}

	public int getValue() {
		return this.value;
	}

	public void increaseFrequency(double d) {
		this.frequency += d;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public void setOneChild(HuffmanNode node) {
		this.one = node;
	}

	public void setZeroChild(HuffmanNode node) {
		this.zero = node;
	}

}
