/*
 * Tallies the base observed at one fixed reference position, split by the length of the read or
 * fragment. A caller fills an insertion-ordered map of half-open length bins and passes it with a
 * record iterator to singleReads or pairedEndReads. Each method deduplicates records by read name,
 * keeps those carrying the DA attribute and puts each one in the first bin that contains its
 * length. It then prints one A/C/G/T count row per bin. The bin lists are filled in place, so
 * reusing the map across calls adds to them.
 */
package hu.garvotor.variantcaller;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.Counter;
import hu.garvotor.core.bam.BamTools;
import hu.garvotor.core.fastq.FastqRead;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class CallVariantsAtPositionBylength {

	public static void main(String[] args) {
		BamTools bam = new BamTools(
				"w:\\OneDrive\\NGS Explorer New\\workspace\\-=2020=-\\2020-02-28\\SPEX\\SPEX-kevplazma-15.SEDUMI.bam");

		// Array keys hash by identity, so a bin can only be found with the very arrays returned by
		// keySet. The linked order keeps the bins ascending.
		HashMap<Integer[], ArrayList<SAMRecord[]>> sizes = new LinkedHashMap<Integer[], ArrayList<SAMRecord[]>>();
		sizes.put(new Integer[] { 0, 40 }, new ArrayList<SAMRecord[]>());
		sizes.put(new Integer[] { 40, 60 }, new ArrayList<SAMRecord[]>());
		sizes.put(new Integer[] { 60, 80 }, new ArrayList<SAMRecord[]>());
		sizes.put(new Integer[] { 80, 100 }, new ArrayList<SAMRecord[]>());
		sizes.put(new Integer[] { 100, 120 }, new ArrayList<SAMRecord[]>());
		sizes.put(new Integer[] { 120, 140 }, new ArrayList<SAMRecord[]>());
		sizes.put(new Integer[] { 140, 160 }, new ArrayList<SAMRecord[]>());
		sizes.put(new Integer[] { 160, 180 }, new ArrayList<SAMRecord[]>());
		sizes.put(new Integer[] { 180, 200 }, new ArrayList<SAMRecord[]>());
		sizes.put(new Integer[] { 200, 220 }, new ArrayList<SAMRecord[]>());
		sizes.put(new Integer[] { 220, 240 }, new ArrayList<SAMRecord[]>());
		sizes.put(new Integer[] { 240, 260 }, new ArrayList<SAMRecord[]>());
		sizes.put(new Integer[] { 260, 100000 }, new ArrayList<SAMRecord[]>());

		SAMRecordIterator it;

		it = bam.getSequencesIterator("17", 7674180, 7674680);
		singleReads(it, sizes);
	}

	public static void singleReads(SAMRecordIterator it, HashMap<Integer[], ArrayList<SAMRecord[]>> sizes) {

		// Only the first record seen for each read name is kept, so its mate with the same name is
		// dropped.
		HashMap<String, SAMRecord> samrecords = new HashMap<String, SAMRecord>();
		for (SAMRecord rec : it.toList()) {
			String[] ids = Core_Utils.getIlluminaCasava18dot2StyleLoci(rec);
			if (!samrecords.containsKey(ids[0]))
				samrecords.put(ids[0], rec);
		}

		System.out.println(samrecords.size());

		for (SAMRecord curr : samrecords.values()) {

			if (curr == null)
				continue;

			if (!curr.hasAttribute(FastqRead.FASTQ_READ_ATTRIBUTE_DA)) {
				continue;
			}

			// This is the reference span of the alignment: start 100 and end 149 give 50, which
			// falls in [40;60). A span of 100000 or more fits no bin.
			int size = curr.getAlignmentEnd() - curr.getAlignmentStart() + 1;

			for (Integer[] interval : sizes.keySet()) {
				if (interval[0] <= size && size < interval[1]) {
					sizes.get(interval).add(new SAMRecord[] { curr });
					break;
				}
			}
		}

		System.out.println("interval\tA\tC\tG\tT");

		for (Integer[] interval : sizes.keySet()) {

			Counter<String> stat = new Counter<>();

			for (SAMRecord[] curr : sizes.get(interval)) {

				// The read position is 1-based and is 0 when the read does not cover the position,
				// so after subtracting 1, a value of -1 means there is no base to count.
				int pos1 = curr[0].getReadPositionAtReferencePosition(7674229) - 1;

				if (pos1 != -1) {
					// Any character is counted, but only A, C, G and T are printed, so bases such
					// as N are left out of the table.
					stat.increment("" + curr[0].getReadString().charAt(pos1));
				}
			}

			System.out.println("[" + interval[0] + ";" + interval[1] + ")" + "\t" + stat.value0("A") + "\t" + stat.value0("C") + "\t"
					+ stat.value0("G") + "\t" + stat.value0("T"));
		}
	}

	public static void pairedEndReads(SAMRecordIterator it, HashMap<Integer[], ArrayList<SAMRecord[]>> sizes) {

		HashMap<String, SAMRecord[]> samrecords = new HashMap<String, SAMRecord[]>();
		for (SAMRecord rec : it.toList()) {
			String[] ids = Core_Utils.getIlluminaCasava18dot2StyleLoci(rec);
			// The second name field picks the mate slot: 1 goes to index 0 and 2 goes to index 1.
			int index = Integer.parseInt(ids[1]) - 1;

			if (!samrecords.containsKey(ids[0]))
				samrecords.put(ids[0], new SAMRecord[2]);

			samrecords.get(ids[0])[index] = rec;
		}

		System.out.println(samrecords.size());

		for (SAMRecord[] curr : samrecords.values()) {

			if (curr[0] == null || curr[1] == null)
				continue;

			if (!curr[0].hasAttribute(FastqRead.FASTQ_READ_ATTRIBUTE_DA)) {
				continue;
			}

			// The inferred insert size is negative on one mate of a pair, so its absolute value is
			// used; only the first mate's attribute and size are consulted.
			int size = Math.abs(curr[0].getInferredInsertSize());

			for (Integer[] interval : sizes.keySet()) {
				if (interval[0] <= size && size < interval[1]) {
					sizes.get(interval).add(curr);
					break;
				}
			}
		}

		System.out.println("intervall\tA\tC\tG\tT");

		for (Integer[] interval : sizes.keySet()) {

			Counter<String> stat = new Counter<>();

			for (SAMRecord[] curr : sizes.get(interval)) {

				int pos1 = curr[0].getReadPositionAtReferencePosition(7674229) - 1;
				int pos2 = curr[1].getReadPositionAtReferencePosition(7674229) - 1;

				if (pos1 != -1) {
					stat.increment("" + curr[0].getReadString().charAt(pos1));
				}
				if (pos2 != -1) {
					stat.increment("" + curr[1].getReadString().charAt(pos2));
				}
			}

			System.out.println("[" + interval[0] + ";" + interval[1] + ")" + "\t" + stat.value0("A") + "\t" + stat.value0("C") + "\t"
					+ stat.value0("G") + "\t" + stat.value0("T"));
		}
	}
}
