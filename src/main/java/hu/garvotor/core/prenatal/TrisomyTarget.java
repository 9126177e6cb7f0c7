/*
 * Holds a list of fragments, each pairing a chromosome interval from start to to with a reference
 * chromosome and a start position. TrisomyFragment is a non-static inner class, so creating one
 * needs an enclosing TrisomyTarget instance.
 */
package hu.garvotor.core.prenatal;

import java.util.ArrayList;

public class TrisomyTarget {

	
	public ArrayList<TrisomyFragment> fragments=new ArrayList<TrisomyTarget.TrisomyFragment>();
	
	public void addFragment(TrisomyFragment fragment)
	{
		
	}
	public class TrisomyFragment
	{
		
		public String chr;
		public int start;
		public int to;
		
		public String refChr;
		public int refFrom;
		public TrisomyFragment(String chr, int start, int to, String refChr, int refFrom) {
			super();
			this.chr = chr;
			this.start = start;
			this.to = to;
			this.refChr = refChr;
			this.refFrom = refFrom;
		}
		
		
	}
}
