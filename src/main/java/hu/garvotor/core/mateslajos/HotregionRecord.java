/*
 * Adds an intSites count to the interval record; its constructor takes chr first.
 */
package hu.garvotor.core.mateslajos;

public class HotregionRecord extends BEDRecord {
	int intSites;
	
	public HotregionRecord(String chr, int from, int to, int intSites) {
		super(from, to, chr);
		this.intSites = intSites;
	}

}
