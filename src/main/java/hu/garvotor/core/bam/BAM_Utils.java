/*
 * Builds one consensus SAM record from a group of reads by voting at each position. Records are
 * placed on one reference window, or on read offsets when none is mapped. Each base or deletion
 * adds to a count, a quality sum and a quality maximum for its column. Each column then takes its
 * most voted value, and aligned bases become the read while deletion and uncovered columns become
 * D and N CIGAR runs. The tag overload first picks the records whose tag value is near the most
 * frequent one, then runs the same vote.
 */
package hu.garvotor.core.bam;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;

/** Helpers for SAM records: majority consensus of a read group. */
public class BAM_Utils {
	/**
	 * A character's index in this string is its vote code; any byte not found here counts as N
	 * (4), and slot 5 holds deletions.
	 */
	private static final String VOTES = "ACGTN";
	/** Vote index of a deleted base. */
	private static final int DEL = 5;

	/**
	 * One record holding, at each reference position the records cover, the base most of them show (a deletion when most
	 * skip it); its quality is the best one among the agreeing reads. Mapped records are taken on the first mapped record's
	 * contig; unmapped ones are lined up by read position. Null for no records.
	 */
	public static SAMRecord getConsensus(ArrayList<SAMRecord> records) {
		if (records.isEmpty()) return null;
		// first stays null only when every record is unmapped, which switches all later steps to
		// lining up by read offset.
		SAMRecord first = null;
		for (SAMRecord rec : records) {
			if (!rec.getReadUnmappedFlag()) {
				first = rec;
				break;
			}
		}
		ArrayList<SAMRecord> used = new ArrayList<>();
		int start = Integer.MAX_VALUE;
		int end = 0;
		for (SAMRecord rec : records) {
			// With nothing mapped, start is 1 and end is the longest read length, so column p is
			// read offset p-1. Otherwise records on other contigs are dropped.
			if (first == null) {
				start = 1;
				end = Math.max(end, rec.getReadLength());
				used.add(rec);
			} else if (!rec.getReadUnmappedFlag() && rec.getReferenceName().equals(first.getReferenceName())) {
				start = Math.min(start, rec.getAlignmentStart());
				end = Math.max(end, rec.getAlignmentEnd());
				used.add(rec);
			}
		}
		// One row per window position, e.g. start 100 and end 149 give 50 rows, each with six vote
		// slots.
		int[][] count = new int[end - start + 1][6];
		int[][] qualSum = new int[end - start + 1][6];
		int[][] qualMax = new int[end - start + 1][6];
		int mapq = 0;
		for (SAMRecord rec : used) {
			byte[] bases = rec.getReadBases();
			byte[] quals = rec.getBaseQualities();
			mapq = Math.max(mapq, rec.getMappingQuality());
			// A record without bases still raises mapq but casts no votes.
			if (bases.length == 0) continue;
			if (first == null) {
				for (int i = 0; i < bases.length; i++) vote(count, qualSum, qualMax, i, code(bases[i]), quals, i);
				continue;
			}
			int read = 0;
			// The record's offset in the window; the CIGAR walk moves read and ref per operator,
			// so soft clips and insertions use read bases without voting and skipped regions move
			// ref without a vote.
			int ref = rec.getAlignmentStart() - start;
			for (CigarElement e : rec.getCigar().getCigarElements()) {
				CigarOperator op = e.getOperator();
				for (int i = 0; i < e.getLength(); i++) {
					if (op == CigarOperator.DELETION) vote(count, qualSum, qualMax, ref, DEL, null, 0);
					else if (op.consumesReadBases() && op.consumesReferenceBases()) vote(count, qualSum, qualMax, ref, code(bases[read]), quals, read);
					if (op.consumesReadBases()) read++;
					if (op.consumesReferenceBases()) ref++;
				}
			}
		}
		StringBuilder seq = new StringBuilder();
		byte[] qual = new byte[count.length];
		ArrayList<CigarElement> cigar = new ArrayList<>();
		for (int p = 0; p < count.length; p++) {
			int best = -1;
			for (int v = 0; v < 6; v++) {
				if (count[p][v] == 0) continue;
				// Equal counts go to the higher quality sum; if that ties too, the lower code
				// stays, since only a strictly greater value replaces.
				if (best < 0 || count[p][v] > count[p][best] || (count[p][v] == count[p][best] && qualSum[p][v] > qualSum[p][best])) best = v;
			}
			CigarOperator op = best < 0 ? CigarOperator.SKIPPED_REGION : best == DEL ? CigarOperator.DELETION : CigarOperator.MATCH_OR_MISMATCH;
			if (op == CigarOperator.MATCH_OR_MISMATCH) {
				// qual is indexed by the emitted base count, so deletion and uncovered columns
				// leave no slot; the copy at 696 trims it.
				qual[seq.length()] = (byte) qualMax[p][best];
				seq.append(VOTES.charAt(best));
			}
			int last = cigar.size() - 1;
			// A repeated operator lengthens the last element, so columns M, M, D, M give 2M1D1M.
			if (last >= 0 && cigar.get(last).getOperator() == op) cigar.set(last, new CigarElement(cigar.get(last).getLength() + 1, op));
			else cigar.add(new CigarElement(1, op));
		}
		SAMRecord ret = new SAMRecord(used.get(0).getHeader());
		ret.setReadName(used.get(0).getReadName());
		ret.setReadString(seq.toString());
		byte[] q = new byte[seq.length()];
		System.arraycopy(qual, 0, q, 0, q.length);
		ret.setBaseQualities(q);
		ret.setReadNegativeStrandFlag(used.get(0).getReadNegativeStrandFlag());
		if (first == null) {
			ret.setReadUnmappedFlag(true);
		} else {
			ret.setReferenceName(first.getReferenceName());
			ret.setAlignmentStart(start);
			ret.setCigar(new Cigar(cigar));
			ret.setMappingQuality(mapq);
		}
		return ret;
	}

	private static int code(byte base) {
		// Lowercase bases vote with their uppercase form.
		int i = VOTES.indexOf(Character.toUpperCase((char) base));
		return i < 0 ? 4 : i;
	}

	private static void vote(int[][] count, int[][] qualSum, int[][] qualMax, int pos, int base, byte[] quals, int read) {
		// Deletion votes, and reads whose qualities are shorter than the read, add quality 0.
		int q = quals == null || quals.length <= read ? 0 : quals[read];
		count[pos][base]++;
		qualSum[pos][base] += q;
		qualMax[pos][base] = Math.max(qualMax[pos][base], q);
	}

	/**
	 * The consensus of the records whose value of the tag is the most frequent one, or differs from it at no more than
	 * maxDifference places; the result carries that value.
	 */
	public static SAMRecord getConsensus(ArrayList<SAMRecord> records, String attribute, int maxDifference) {
		LinkedHashMap<String, Integer> values = new LinkedHashMap<>();
		for (SAMRecord rec : records) {
			Object value = rec.getAttribute(attribute);
			if (value != null) values.merge(value.toString(), 1, Integer::sum);
		}
		String top = null;
		// The map keeps first-seen order and only a strictly higher count replaces top, so on
		// equal counts the value seen first wins.
		for (Map.Entry<String, Integer> e : values.entrySet()) {
			if (top == null || e.getValue() > values.get(top)) top = e.getKey();
		}
		ArrayList<SAMRecord> group = new ArrayList<>();
		for (SAMRecord rec : records) {
			Object value = rec.getAttribute(attribute);
			if (value != null && differences(top, value.toString()) <= maxDifference) group.add(rec);
		}
		SAMRecord ret = getConsensus(group);
		ret.setAttribute(attribute, top);
		return ret;
	}

	private static int differences(String a, String b) {
		// The length difference counts as that many differences, plus each mismatch over the
		// shared prefix, e.g. "ACGT" against "AGG" gives 1 + 1 = 2.
		int diff = Math.abs(a.length() - b.length());
		for (int i = 0; i < Math.min(a.length(), b.length()); i++) {
			if (a.charAt(i) != b.charAt(i)) diff++;
		}
		return diff;
	}
}
