package hu.garvotor.core.fastq;

import hu.garvotor.core.fasta.ACGTSequence;

/**
 * Merges an overlapping read pair into read1: R1 is laid on the reverse complement of R2 at the offset with the
 * fewest mismatches per overlapping base (ties: the longer overlap). ModifierAssembly(minOverlap,
 * maxMismatchPercent, read2Reversed, allowReadThrough): the overlap must be at least minOverlap bases with at most
 * maxMismatchPercent % mismatching bases (N never counts); read2Reversed is false at every caller (R2 as sequenced)
 * and is not used; allowReadThrough also accepts fragments shorter than a read (R1's start before R2's end, as in
 * IsFastqAssemblyGood), the adapter parts outside the fragment are cut, so the merged read may be shorter than a
 * mate. In the overlap the base of higher quality wins (N always loses), with that quality. modify always sets
 * read1.assemblied (the pair was tried, see ReverseReadIfMust); on success read1 gets the merged seq and quals, on
 * failure read1.assemblyFailed is set and read1 is left as it was. read2 is never changed.
 */
public class ModifierAssembly {
	private final int minOverlap;
	private final int maxMismatchPercent;
	private final boolean allowReadThrough;

	public ModifierAssembly(int minOverlap, int maxMismatchPercent, boolean read2Reversed, boolean allowReadThrough) {
		this.minOverlap = minOverlap;
		this.maxMismatchPercent = maxMismatchPercent;
		this.allowReadThrough = allowReadThrough;
	}

	/** The assembly keeps no shared state, so the lock is not needed. */
	public void modify(FastqRead read1, FastqRead read2, Object lock) {
		read1.assemblied = true;
		// Set up front so that every return before success leaves the pair marked failed.
		read1.assemblyFailed = true;
		String s1 = read1.seq.toUpperCase();
		String q1 = read1.quals;
		// R2 is reverse-complemented onto R1's strand, and its qualities are reversed to stay
		// aligned with its bases.
		String s2 = new ACGTSequence(read2.seq).reverseComplement().toString();
		String q2 = new StringBuilder(read2.quals).reverse().toString();
		int n = s1.length();
		int m = s2.length();
		// s is the place of R2's first base on R1
		int from = allowReadThrough ? minOverlap - m : Math.max(0, n - m);
		int to = n - minOverlap;
		int bestShift = 0;
		int bestMismatch = -1;
		int bestOverlap = 0;
		for (int s = from; s <= to; s++) {
			int start = Math.max(0, s);
			int end = Math.min(n, s + m);
			int overlap = end - start;
			if (overlap < minOverlap) {
				continue;
			}
			// Integer percent test: overlap 50 at 10 % allows up to 5 mismatches.
			long limit = (long) overlap * maxMismatchPercent;
			int mismatch = 0;
			// Stops counting once the limit is passed.
			for (int i = start; i < end && mismatch * 100L <= limit; i++) {
				char a = s1.charAt(i);
				char b = s2.charAt(i - s);
				if (a != b && a != 'N' && b != 'N') {
					mismatch++;
				}
			}
			if (mismatch * 100L > limit) {
				continue;
			}
			// Compares mismatch ratios by cross-multiplying, avoiding division; bestMismatch < 0
			// covers the first candidate, whose bestOverlap is still 0.
			if (bestMismatch < 0 || (long) mismatch * bestOverlap < (long) bestMismatch * overlap
					|| ((long) mismatch * bestOverlap == (long) bestMismatch * overlap && overlap > bestOverlap)) {
				bestShift = s;
				bestMismatch = mismatch;
				bestOverlap = overlap;
			}
		}
		if (bestMismatch < 0) {
			return;
		}
		int s = bestShift;
		// the fragment runs from R1's start to R2's end
		int length = s + m;
		StringBuilder seq = new StringBuilder(length);
		StringBuilder quals = new StringBuilder(length);
		for (int p = 0; p < length; p++) {
			boolean in1 = p < n;
			boolean in2 = p >= s;
			if (in1 && in2) {
				char a = s1.charAt(p);
				char b = s2.charAt(p - s);
				char qa = q1.charAt(p);
				char qb = q2.charAt(p - s);
				// On equal quality R1's base stays.
				boolean takeB = a == 'N' ? b != 'N' : b != 'N' && qb > qa;
				seq.append(takeB ? b : a);
				// The higher quality is kept even where the chosen base came from the other read
				// because of an N.
				quals.append((char) Math.max(qa, qb));
			} else if (in1) {
				seq.append(s1.charAt(p));
				quals.append(q1.charAt(p));
			} else {
				seq.append(s2.charAt(p - s));
				quals.append(q2.charAt(p - s));
			}
		}
		read1.seq = seq.toString();
		read1.quals = quals.toString();
		read1.assemblyFailed = false;
	}
}
