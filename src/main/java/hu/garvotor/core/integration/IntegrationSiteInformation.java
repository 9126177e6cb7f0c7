/*
 * Holds an accepted site hit's overlap, mismatch count and ORF size, printed as
 * semicolon-separated values for a read header.
 */
package hu.garvotor.core.integration;

public class IntegrationSiteInformation {

	int overlap;
	int editdistance;
	int ORFsize;

	public IntegrationSiteInformation(int overlap, int editdistance, int ORFsize) {
		super();
		this.overlap = overlap;
		this.editdistance = editdistance;
		this.ORFsize = ORFsize;
	}

	@Override
	public String toString() {
		return overlap + ";" + editdistance + ";" + ORFsize;
	}

}
