/*
 * Splits one read into separately aligned parts. Read segments wait in a queue and go to the
 * shared BWA aligner. Each best hit cuts its segment into a left and a right remainder, which go
 * back into the queue. Parts are kept ordered by read start. The highest-scoring part becomes the
 * primary record and the rest are supplementary.
 */
package hu.garvotor.core.aligner;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import hu.garvotor.core.aligner.bwa.BWA;
import hu.garvotor.core.fastq.FastqRead;

import java.util.ArrayList;
import java.util.ArrayDeque;

/**
 * Aligns a read whose parts lie at different places (splice junctions, fusions): the best local alignment is taken, and the
 * unaligned remainders are aligned again. Each part is one record, with PI = its order in the read.
 */
public class AlignMultipleSplice {
	private static final int MAX_PARTS = 8;

	private final BWA bwa;

	public AlignMultipleSplice(BWA bwa) {
		this.bwa = bwa;
	}

	public void alignRead(FastqRead read) {
		String seq = read.seq;
		int length = seq.length();
		ArrayList<int[]> places = new ArrayList<>();
		ArrayList<BWA.Hit> hits = new ArrayList<>();
		ArrayDeque<int[]> todo = new ArrayDeque<>();
		todo.add(new int[] { 0, length });
		while (!todo.isEmpty() && hits.size() < MAX_PARTS) {
			int[] seg = todo.poll();
			// With a match scoring 1, a segment shorter than MIN_SCORE can never reach that score,
			// so it is not searched.
			if (seg[1] - seg[0] < BWA.MIN_SCORE) {
				continue;
			}
			ArrayList<BWA.Hit> found = bwa.findHits(seq.substring(seg[0], seg[1]));
			if (found.isEmpty()) {
				continue;
			}
			BWA.Hit h = found.get(0);
			// Hit bounds are relative to the segment, already flipped back for reverse hits;
			// adding seg[0] turns them into read positions.
			int from = seg[0] + h.readStart();
			int to = seg[0] + h.readEnd();
			int at = 0;
			// Inserting at the same index keeps places and hits parallel and sorted by read start,
			// which is what PI reports.
			while (at < places.size() && places.get(at)[0] < from) {
				at++;
			}
			places.add(at, new int[] { from, to });
			hits.add(at, h);
			todo.add(new int[] { seg[0], from });
			todo.add(new int[] { to, seg[1] });
		}
		SAMFileHeader header = bwa.writer.getFileHeader();
		ArrayList<SAMRecord> records = new ArrayList<>();
		int primary = 0;
		for (int i = 0; i < hits.size(); i++) {
			// Strict comparison keeps the earliest part on a score tie.
			primary = hits.get(i).score > hits.get(primary).score ? i : primary;
		}
		for (int i = 0; i < hits.size(); i++) {
			BWA.Hit h = hits.get(i);
			int from = places.get(i)[0];
			int to = places.get(i)[1];
			// A reverse record holds the reverse complement, so the clips swap sides: length 100
			// with part 30..80 gives 20S, the cigar, then 30S.
			String cigar = h.reverse ? clip(length - to) + h.cigar + clip(from) : clip(from) + h.cigar + clip(length - to);
			SAMRecord r = bwa.record(header, read, h, cigar);
			r.setSupplementaryAlignmentFlag(i != primary);
			r.setAttribute("PI", i);
			records.add(r);
		}
		if (records.isEmpty()) {
			// When no part aligned, a single unmapped record is written instead.
			records.add(bwa.record(header, read, null, null));
		}
		synchronized (bwa.writer) {
			for (SAMRecord r : records) {
				bwa.writer.addAlignment(r);
			}
		}
	}

	private static String clip(int n) {
		return n > 0 ? n + "S" : "";
	}
}
