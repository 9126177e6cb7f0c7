package hu.garvotor.core.bam.tools;

import java.io.File;

import htsjdk.samtools.CigarElement;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import hu.garvotor.core.bam.BamTools;
import hu.garvotor.core.genome.Genome;

/** Drops reads with too many mismatches from a BAM. */
public class BAMMismatchCleaner {
	/**
	 * Writes beside the BAM the ".Cleared_&lt;maxMismatch&gt;mm.bam" copy holding the mapped reads that differ from the
	 * genome at no more than maxMismatch places (their NM tag, or counted against the genome when they have none), and
	 * prints name, file and kept/all counts.
	 */
	public static void clean(File bam, String genome, String name, int maxMismatch) {
		// For maxMismatch 2, "reads.bam" gives "reads.Cleared_2mm.bam" in the same folder.
		File out = new File(bam.getPath().replaceAll(".bam", ".Cleared_" + maxMismatch + "mm.bam"));
		BamTools in = new BamTools(bam);
		SAMFileWriter writer = in.copyFrom(out, in);
		// The genome is loaded only when the first mapped read without an NM tag turns up, so a
		// fully tagged BAM never loads it.
		Genome g = null;
		int kept = 0;
		int all = 0;
		SAMRecordIterator it = in.getAllReadIterator();
		while (it.hasNext()) {
			SAMRecord rec = it.next();
			// Unmapped records count in "all" too, so kept/all is measured against every record.
			all++;
			if (rec.getReadUnmappedFlag()) continue;
			Object nm = rec.getAttribute("NM");
			int mismatch;
			if (nm != null) {
				// Parsing the text accepts NM whatever integer type it was stored as.
				mismatch = Integer.parseInt(nm.toString());
			} else {
				if (g == null) g = new Genome(genome);
				mismatch = mismatches(rec, g);
			}
			if (mismatch <= maxMismatch) {
				writer.addAlignment(rec);
				kept++;
			}
		}
		writer.close();
		System.out.println(name + "\t" + bam.getName() + "\t" + kept + "/" + all);
	}

	/** Edit distance to the reference, as NM counts it: differing aligned bases plus inserted and deleted ones. */
	private static int mismatches(SAMRecord rec, Genome g) {
		int mismatch = 0;
		int read = 0;
		// 1-based alignment start, handed to getReference as it is.
		int ref = rec.getAlignmentStart();
		String bases = rec.getReadString().toUpperCase();
		for (CigarElement e : rec.getCigar().getCigarElements()) {
			switch (e.getOperator()) {
			case M:
				for (int i = 0; i < e.getLength(); i++) {
					// Read bases are upper-cased first, so lower-case bases match; a read N counts
					// against every reference letter but N.
					if (bases.charAt(read + i) != g.getReference(rec.getReferenceName(), ref + i).toChar()) mismatch++;
				}
				break;
			case X:
			case I:
			case D:
				mismatch += e.getLength();
				break;
			// S, H, N, P and = add nothing.
			default:
				break;
			}
			// Example: for 3S5M the read index starts at 3 while ref stays at the alignment start,
			// because S consumes only read bases.
			if (e.getOperator().consumesReadBases()) read += e.getLength();
			if (e.getOperator().consumesReferenceBases()) ref += e.getLength();
		}
		return mismatch;
	}
}
