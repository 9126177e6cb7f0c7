/*
 * Copies alignments from a BAM into a new BAM when their CIGAR has at most 5 bases in non-M
 * operations. Every element other than M adds its length, so insertions, deletions and clips all
 * count, but mismatches inside M do not. For example, 95M3S2I scores 5 and is kept, while 94M6S
 * scores 6 and is dropped.
 */
package hu.garvotor.core.io.metagenome;

import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;

import hu.garvotor.core.bam.BamTools;

import java.io.File;

public class ReadSelector
{

	public static void main(String[] args)
	{

		BamTools bam = new BamTools("y:\\Dummy Workspace\\Bacteriatemp\\onlyMapped0.bam");
		bam.setTemp("D:\\5\\");
		SAMFileWriter wGood = bam.copyFrom(new File("y:\\Dummy Workspace\\Bacteriatemp\\onlyMapped0.good.bam"), bam);
		SAMRecordIterator it = bam.getAllReadIterator();
		while (it.hasNext())
		{
			SAMRecord rec = it.next();
			int ed = 0;
			Cigar c = rec.getCigar();
			for (CigarElement e : c.getCigarElements())
			{
				if (e.getOperator() == CigarOperator.M)
				{
					continue;
				}
				ed = ed + e.getLength();
			}
			if (ed > 5)
			{
				continue;
			}
			wGood.addAlignment(rec);
		}

		wGood.close();
	}
}
