/*
 * Plain record of a feature's from and to positions, gene name and exon number.
 */
package hu.garvotor.core.integration;

public class ExonFeature {
	int from;
	int to;
	String gene;
	int exon;

	public ExonFeature(int from, int to, String gene, int exon) {
		super();
		this.from = from;
		this.to = to;
		this.gene = gene;
		this.exon = exon;
	}
}
