/*
 * For every BAM file in a folder, copies into a same-named BAM in a subfolder only those records
 * fetched for contig 19 at 55115710–55115711 whose CIGAR length without deletions exceeds 430.
 * Every fetched record, kept or not, is counted by that length, and the counts are printed in
 * ascending length order.
 */
package hu.garvotor.core.fastqtools;

import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;

import hu.garvotor.core.Counter;
import hu.garvotor.core.bam.BamTools;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;

public class SzandiPCRTargetCleaner {
	public static void main(String[] args) {
		File[] files=new File("d:\\NGS eXplorer source\\NGS eXplorer GUI\\workspace\\2020-02-05\\").listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".bam");
			}
		});
		
		
		for(File file:files) {
			System.out.println(file);
			
			BamTools bam=new BamTools(file);
			
			SAMFileWriter writer=bam.copyFrom(new File("d:\\NGS eXplorer source\\NGS eXplorer GUI\\workspace\\2020-02-05\\BoriCleared\\"+file.getName()),bam);
			
			SAMRecordIterator it=bam.getSequencesIterator("19", 55115710, 55115711);
			
			Counter<Integer> counts=new Counter<Integer>();
			
			while(it.hasNext()) {
				SAMRecord rec=it.next();
				
				// length covered by all CIGAR operations except deletions
				int notdel=0;
				
				Cigar cigar=rec.getCigar();
				
				// Soft clips, insertions and all other non-deletion operations count, e.g.
				// 20S200M5D230M gives 450 and is kept, while 400M10D25M gives 425 and is dropped.
				for(CigarElement c:cigar.getCigarElements()) {
					if (c.getOperator()!=CigarOperator.DELETION) {
						notdel+=c.getLength();
					}
					
				}
				
				if (notdel>430) {
					writer.addAlignment(rec);
				}
				
				
				counts.increment(notdel);
			}
			
			ArrayList<Integer> keys=new ArrayList<Integer>(counts.keySet());
			Collections.sort(keys);
			
			for(Integer key:keys) {
				System.out.println(key+"\t"+counts.value0(key));
			}
			
			// The writer is closed before the source BAM it was created from.
			writer.close();
			bam.close();
			
			
		}
		
		
	}
}
