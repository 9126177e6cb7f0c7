/*
 * Holds one annotation feature's start, end, type label and gene id.
 */
package hu.garvotor.core.mateslajos;

public class GTFFeature {
	int from, to;
	String type, gene;
	
	public GTFFeature(int from, int to, String type, String gene) {
		super();
		this.from = from;
		this.to = to;
		this.type = type;
		this.gene = gene;
	}

	
}
