/*
 * Collects the reads in a fixed window that carry the DA attribute and whose value ends with a
 * given suffix. It prints each matching value and then their count, and hands the collected list
 * to BAM_Utils.getConsensus.
 */
package hu.garvotor.variantcaller;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.bam.BAM_Utils;
import hu.garvotor.core.bam.BamTools;
import hu.garvotor.core.fastq.FastqRead;

import java.util.ArrayList;

public class CreateConsensusOfSAMRecords {

	public static void main(String[] args) {
		BamTools bam = new BamTools("d:\\NGS eXplorer source\\NGS eXplorer GUI\\workspace\\2020-03-10\\SPEX-mutplazma-15.bam");

		ArrayList<SAMRecord> temp = new ArrayList<SAMRecord>();

		SAMRecordIterator it = bam.getSequencesIterator("17", 7674180, 7674680);
		for (SAMRecord rec : it.toList()) {

			// The return value is unused, and the call leaves the record unchanged.
			Core_Utils.getIlluminaCasava18dot2StyleLoci(rec);

			if (rec.hasAttribute(FastqRead.FASTQ_READ_ATTRIBUTE_DA)) {

				String DA = rec.getAttribute(FastqRead.FASTQ_READ_ATTRIBUTE_DA).toString();

				// The suffix test is an exact, case-sensitive match on the end of the attribute
				// text.
				if (DA.endsWith("TGCGTAGATTAA")) {
					temp.add(rec);

					System.out.println(DA);
				}
			}
		}
		System.out.println(temp.size());

		/*
		 * Creating consensus
		 */
		BAM_Utils.getConsensus(temp);
	}
}
