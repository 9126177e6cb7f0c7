/*
 * Measures how far apart the DA tag strings are for reads fetched from one fixed region of
 * chromosome 17. Every ordered pair of distinct reads that both carry DA is compared position by
 * position. The mismatch count goes into a histogram, so each unordered pair is counted twice. The
 * histogram is printed sorted by distance.
 */
package hu.garvotor.core.sedumi;

import htsjdk.samtools.SAMRecord;

import hu.garvotor.core.Counter;
import hu.garvotor.core.bam.BamTools;

import java.util.ArrayList;
import java.util.Collections;

public class SEDUMI_Distance {

	public static void main(String[] args) {
		BamTools bam=new BamTools("w:\\OneDrive\\NGS Explorer New\\workspace\\-=2020=-\\2020-11-25\\Spex\\T2007-proszSPEX.SEDUMI.bam");
		
		
		ArrayList<SAMRecord> recs=bam.getSequences("17", 49619200, 49619350, true);
		
		Counter<Integer> distances=new Counter<>();
		System.out.println(recs.size());
		for(int i=0;i<recs.size();i++)
		{
			SAMRecord f=recs.get(i);
			
			String fDA="";
			if (f.hasAttribute("DA"))
			{
				fDA=f.getAttribute("DA").toString();
			}
			else
				continue;
			int sum=0;
			int oszt=0;
			for(int j=0;j<recs.size();j++)
			{
				if (i==j)
					continue;
				
				SAMRecord s=recs.get(j);
				
				
				
				if (s.hasAttribute("DA"))
				{
					String sDA=s.getAttribute("DA").toString();
					// Only the shorter length is compared, so "ACGT" against "ACG" checks 3
					// positions and the extra base adds nothing.
					int min=Math.min(fDA.length(), sDA.length());
					int mismatch=0;
				 
					for(int index=0;index<min;index++)
					{
						if (sDA.charAt(index)!=fDA.charAt(index))
							mismatch++;						
					}
					
					sum+=mismatch;
					
					distances.increment(mismatch);
					
					oszt++;
					
				}
				
					
			} 
		}
		ArrayList<Integer> keys=new ArrayList<Integer>(distances.keySet());
		Collections.sort(keys);
		
		for(int k:keys)
		{

			System.out.println(k+"\t"+distances.value0(k));
		}
		
	}

}
