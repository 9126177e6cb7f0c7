/*
 * Adds a protein string to the range, gene and exon of ExonFeature.
 */
package hu.garvotor.core.integration;

public class CDSFeature extends ExonFeature {
	String protein;

	public CDSFeature(int from, int to, String gene, String protein, int exon) {
		super(from, to, gene, exon);
		this.protein = protein;
	}
}
