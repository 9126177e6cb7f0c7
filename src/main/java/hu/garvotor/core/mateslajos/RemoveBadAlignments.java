/*
 * Copies the mapped reads of a BAM whose CIGAR has at most 5 bases in operators other than M into
 * a new BAM, and drops the rest.
 */
package hu.garvotor.core.mateslajos;

import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.bam.BamTools;

import java.io.File;

public class RemoveBadAlignments {
	
	public static void main(String[] args) {
		File f = new File("y:\\Dummy Workspace\\BWA mikrobiomok\\Bacterium\\1053636529_7.rebased.bam");
		
		BamTools bam = new BamTools(f.getPath());
		
		bam.setTemp("D:\\5\\");
		
		
		SAMFileWriter wGood = bam.copyFrom(new File("y:\\Dummy Workspace\\BWA mikrobiomok Clear\\" + Core_Utils.filenameWithoutExtension(f) + " bacterium mm5.temp.bam"), bam);	
		
		
		SAMRecordIterator it = bam.getAllReadIterator();
		while (it.hasNext()) {
			SAMRecord rec = it.next();
			int ed = 0;
			
			// Reads with reference "*" are unmapped and are dropped.
			if (rec.getReferenceName().equals("*")) continue;
			
			// every non-M CIGAR base counts as an edit
			for (CigarElement e : rec.getCigar().getCigarElements()) {
				if (e.getOperator() != CigarOperator.M)
					ed += e.getLength();
			}
			
			// Example: 3S90M2I sums to 5 and is kept, while 4S90M2D sums to 6 and is dropped;
			// mismatches inside M are not counted.
			if (ed > 5) continue;
			
			wGood.addAlignment(rec);
			
		}
		
		
		wGood.close();
		
	}

}
