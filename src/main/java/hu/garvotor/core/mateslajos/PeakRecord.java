/*
 * An interval record with nothing added; its constructor takes chr before from and to.
 */
package hu.garvotor.core.mateslajos;

public class PeakRecord extends BEDRecord {

	public PeakRecord(String chr, int from, int to) {
		super(from, to, chr);

	}
	
}
