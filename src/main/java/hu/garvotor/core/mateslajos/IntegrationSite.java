/*
 * Holds a chromosome, start position, strand string and count, each set by the constructor.
 */
package hu.garvotor.core.mateslajos;

public class IntegrationSite {
	String chr; 
	int start;
	String strand; 
	int count;
	
	public IntegrationSite(String chr, int start, String strand, int count) {
		super();
		this.chr = chr;
		this.start = start;
		this.strand = strand;
		this.count = count;
	}
	

}
