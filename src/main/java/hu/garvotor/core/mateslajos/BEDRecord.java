package hu.garvotor.core.mateslajos;

/**
 * A genomic interval on one chromosome; nothing checks that from is not greater than
 * to.
 */
public class BEDRecord {
	int from, to;
	String chr;
	
	public BEDRecord(int from, int to, String chr) {
		super();
		this.from = from;
		this.to = to;
		this.chr = chr;
	}
}
