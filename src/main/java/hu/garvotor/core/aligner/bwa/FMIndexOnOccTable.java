package hu.garvotor.core.aligner.bwa;

import hu.garvotor.core.fasta.ACGT;
import hu.garvotor.core.fasta.ACGTSequence;

/** FM index over a BWT: the BWT packed 2 bits a base, with occurrence counts checkpointed every checkpointSize rows. */
public class FMIndexOnOccTable {
	private static final long LOW_BITS = 0x5555555555555555L;

	private final long[] words;
	private final int[] checkpoints;
	private final long[] firstRow = new long[5];
	private final int checkpointSize;
	private final long rows;
	private long dollarRow = -1;

	/** The bwt holds the sentinel's row as N; textSize is the number of rows (text length + 1). */
	public FMIndexOnOccTable(ACGTSequence bwt, int checkpointSize, long textSize) {
		this.checkpointSize = checkpointSize;
		this.rows = textSize;
		// 32 bases a long, 2 bits each.
		words = new long[(int) ((textSize + 31) >>> 5)];
		// Checkpoint k holds the four counts of rows [0, k·checkpointSize).
		checkpoints = new int[(int) (textSize / checkpointSize + 1) * 4];
		int[] counts = new int[4];
		for (int i = 0; i < textSize; i++) {
			if (i % checkpointSize == 0) {
				System.arraycopy(counts, 0, checkpoints, i / checkpointSize * 4, 4);
			}
			int code = "ACGT".indexOf(Character.toUpperCase(bwt.charAt(i)));
			// The sentinel's row stays code 0 (A) in words; occ takes it back out.
			if (code < 0) {
				dollarRow = i;
				continue;
			}
			counts[code]++;
			words[i >>> 5] |= (long) code << ((i & 31) * 2);
		}
		// The count for row textSize is stored only when it falls on a checkpoint; otherwise occ
		// counts from the last one.
		if (textSize % checkpointSize == 0) {
			System.arraycopy(counts, 0, checkpoints, (int) (textSize / checkpointSize) * 4, 4);
		}
		// Row 0 is the sentinel's suffix, so A starts at row 1; firstRow[c] is the first row
		// starting with base c.
		firstRow[0] = 1;
		for (int c = 0; c < 4; c++) {
			firstRow[c + 1] = firstRow[c] + counts[c];
		}
	}

	/** The rows of the suffixes that start with base followed by the suffixes of current; empty for N. */
	public SuffixIntervallum backwardSearch(ACGT base, SuffixIntervallum current) {
		if (base == null || base == ACGT.N || current.isEmpty()) {
			return new SuffixIntervallum(0, 0);
		}
		int c = base.ordinal();
		return new SuffixIntervallum(firstRow[c] + occ(c, current.lower), firstRow[c] + occ(c, current.upper));
	}

	/** The number of rows. */
	long textSize() {
		return rows;
	}

	/** LF mapping: the row of the suffix one position to the left; -1 for the sentinel's row. */
	long lastToFirst(long row) {
		// The sentinel's row has no base before it.
		if (row == dollarRow) {
			return -1;
		}
		int c = (int) (words[(int) (row >>> 5)] >>> ((row & 31) * 2)) & 3;
		return firstRow[c] + occ(c, row);
	}

	/** The number of base code c in BWT rows [0, row). */
	long occ(int c, long row) {
		int end = (int) row;
		int k = end / checkpointSize;
		int from = k * checkpointSize;
		long count = checkpoints[k * 4 + c];
		// c repeated in every 2-bit slot; after the XOR, matching slots are 00 and each sets one
		// low bit.
		long pattern = c * LOW_BITS;
		for (int pos = from; pos < end;) {
			int off = pos & 31;
			int take = Math.min(32 - off, end - pos);
			long x = (words[pos >>> 5] >>> (off * 2)) ^ pattern;
			long matches = ~(x | (x >>> 1)) & LOW_BITS;
			// Masks slots past end; a full word needs no mask, and shifting by 64 would leave the
			// mask at 0.
			if (take < 32) {
				matches &= (1L << (take * 2)) - 1;
			}
			count += Long.bitCount(matches);
			pos += take;
		}
		// The sentinel's slot reads as A, so it is taken back out of A's count.
		if (c == 0 && dollarRow >= from && dollarRow < end) {
			count--;
		}
		return count;
	}
}
