package hu.garvotor.core.aligner.sw;

import hu.garvotor.core.fasta.ACGTSequence;

import java.util.Arrays;

/** Local alignment with affine gaps (Smith-Waterman-Gotoh); N matches any base. */
public class SmithWatermanAligner {
	/**
	 * A quarter of the minimum, so subtracting penalties from it never wraps around.
	 */
	private static final int NEG = Integer.MIN_VALUE / 4;

	/** Aligns with the default scores of {@link AlignmentScoreConfig}. */
	public static Alignment standardAlign(ACGTSequence reference, ACGTSequence query) {
		return standardAlign(reference, query, new AlignmentScoreConfig());
	}

	/**
	 * The best local alignment, or null when none scores above 0. A gap of length L costs exactly
	 * gapOpenPenalty + (L - 1) * gapExtensionPenalty (Gotoh with separate match and gap states);
	 * of equal best scores the one ending first on the reference wins.
	 */
	public static Alignment standardAlign(ACGTSequence reference, ACGTSequence query, AlignmentScoreConfig config) {
		String ref = reference.toString();
		String q = query.toString();
		int n = ref.length();
		int m = q.length();
		// Column 0 stands for an empty query prefix.
		int w = m + 1;
		// per cell: bits 0-1 where M came from, bits 2-3 where E came from, bits 4-5 where F came from
		byte[] trace = new byte[(n + 1) * w];
		int[] pm = new int[w];
		int[] pe = new int[w];
		int[] pf = new int[w];
		int[] cm = new int[w];
		int[] ce = new int[w];
		int[] cf = new int[w];
		// Row 0 and column 0 are NEG in every state, so an alignment can only start through the 0
		// clamp of M.
		Arrays.fill(pm, NEG);
		Arrays.fill(pe, NEG);
		Arrays.fill(pf, NEG);
		cm[0] = NEG;
		ce[0] = NEG;
		cf[0] = NEG;
		int best = 0;
		int bi = 0;
		int bj = 0;
		for (int i = 1; i <= n; i++) {
			char rc = ref.charAt(i - 1);
			for (int j = 1; j <= m; j++) {
				int src = 1;
				int v = pm[j - 1];
				if (pe[j - 1] > v) {
					v = pe[j - 1];
					src = 2;
				}
				if (pf[j - 1] > v) {
					v = pf[j - 1];
					src = 3;
				}
				// A non-positive predecessor restarts the alignment here. src 0 marks the start
				// for the traceback.
				if (v <= 0) {
					v = 0;
					src = 0;
				}
				// M holds the score of a path ending with this reference base paired with this
				// query base.
				cm[j] = v + (same(rc, q.charAt(j - 1)) ? config.matchScore : -config.mismatchPenalty);
				int es = 0;
				// E (a reference base against a gap) comes from the row above. Opening from F also
				// costs a full open penalty.
				v = pm[j] - config.gapOpenPenalty;
				if (pf[j] - config.gapOpenPenalty > v) {
					v = pf[j] - config.gapOpenPenalty;
					es = 1;
				}
				if (pe[j] - config.gapExtensionPenalty > v) {
					v = pe[j] - config.gapExtensionPenalty;
					es = 2;
				}
				ce[j] = v;
				int fs = 0;
				// F (a query base against a gap) comes from the cell to the left in the current
				// row.
				v = cm[j - 1] - config.gapOpenPenalty;
				if (ce[j - 1] - config.gapOpenPenalty > v) {
					v = ce[j - 1] - config.gapOpenPenalty;
					fs = 1;
				}
				if (cf[j - 1] - config.gapExtensionPenalty > v) {
					v = cf[j - 1] - config.gapExtensionPenalty;
					fs = 2;
				}
				cf[j] = v;
				// Two bits per state: M's src 0 to 3; E's and F's 0 from M, 1 from the other gap
				// state, 2 extending themselves.
				trace[i * w + j] = (byte) (src | es << 2 | fs << 4);
				// Strict > keeps the first best, in row order: the earliest reference end, then
				// the earliest query end.
				if (cm[j] > best) {
					best = cm[j];
					bi = i;
					bj = j;
				}
			}
			int[] t = pm;
			pm = cm;
			cm = t;
			t = pe;
			pe = ce;
			ce = t;
			t = pf;
			pf = cf;
			cf = t;
		}
		if (best <= 0) {
			return null;
		}
		StringBuilder r = new StringBuilder();
		StringBuilder qq = new StringBuilder();
		int i = bi;
		int j = bj;
		// 0 match state, 1 reference base against a gap (E), 2 query base against a gap (F)
		int state = 0;
		while (true) {
			int t = trace[i * w + j];
			if (state == 0) {
				r.append(ref.charAt(i - 1));
				qq.append(q.charAt(j - 1));
				int src = t & 3;
				i--;
				j--;
				if (src == 0) {
					break;
				}
				// src 1 stays in M, src 2 goes to E (state 1), src 3 goes to F (state 2).
				state = src == 1 ? 0 : src - 1;
			} else if (state == 1) {
				r.append(ref.charAt(i - 1));
				qq.append('-');
				int es = t >> 2 & 3;
				i--;
				// es 0 returns to M, 1 to F, 2 stays in E.
				state = es == 0 ? 0 : es == 1 ? 2 : 1;
			} else {
				r.append('-');
				qq.append(q.charAt(j - 1));
				int fs = t >> 4 & 3;
				j--;
				// fs 0 returns to M, 1 to E, 2 stays in F.
				state = fs == 0 ? 0 : fs == 1 ? 1 : 2;
			}
		}
		// After the start cell, i and j are the 0-based starts on the reference and the query.
		return new Alignment(ref, q, i, j, r.reverse().toString(), qq.reverse().toString(), best);
	}

	static boolean same(char a, char b) {
		return a == b || a == 'N' || b == 'N';
	}

	/**
	 * One alignment of a query to a reference. Positions are 0-based; pos is the first aligned
	 * reference base. Matches include N against any base; numMismatches counts substitutions and gap columns,
	 * the differences between query and reference within the alignment.
	 */
	public static class Alignment {
		public int score;
		public int pos;
		public int numMismatches;
		private final String reference;
		private final String query;
		private final int queryStart;
		private final String refRow;
		private final String matchRow;
		private final String queryRow;
		private int matches;
		private int gaps;

		Alignment(String reference, String query, int pos, int queryStart, String refRow, String queryRow, int score) {
			this.reference = reference;
			this.query = query;
			this.pos = pos;
			this.queryStart = queryStart;
			this.refRow = refRow;
			this.queryRow = queryRow;
			this.score = score;
			StringBuilder b = new StringBuilder();
			for (int c = 0; c < refRow.length(); c++) {
				char x = refRow.charAt(c);
				char y = queryRow.charAt(c);
				// A gap column counts in both gaps and numMismatches.
				if (x == '-' || y == '-') {
					gaps++;
					numMismatches++;
					b.append(' ');
				} else if (same(x, y)) {
					matches++;
					b.append('|');
				} else {
					numMismatches++;
					b.append(' ');
				}
			}
			matchRow = b.toString();
		}

		public int getMatchNumber() {
			return matches;
		}

		/** The CIGAR of the query: M, I (a gap in the reference row), D (a gap in the query row), soft-clipping the unaligned ends. */
		public String getCigar() {
			// Unaligned query bases before queryStart are soft-clipped.
			StringBuilder b = new StringBuilder(queryStart > 0 ? queryStart + "S" : "");
			int c = 0;
			while (c < refRow.length()) {
				int e = c + 1;
				while (e < refRow.length() && op(e) == op(c)) {
					e++;
				}
				b.append(e - c).append(op(c));
				c = e;
			}
			// For a query of 10 with queryStart 2 and 6 aligned bases, the tail gives "2S".
			int tail = query.length() - queryStart - bases(queryRow);
			return tail > 0 ? b.append(tail).append('S').toString() : b.toString();
		}

		private char op(int column) {
			return refRow.charAt(column) == '-' ? 'I' : queryRow.charAt(column) == '-' ? 'D' : 'M';
		}

		private static int bases(String row) {
			int c = 0;
			for (int i = 0; i < row.length(); i++) {
				if (row.charAt(i) != '-') {
					c++;
				}
			}
			return c;
		}

		/**
		 * Three rows joined by "\n": the whole reference, the match row ('|' for a match) and the
		 * whole query, each after a 3-column prefix, padded with spaces so the aligned columns
		 * line up and all rows are equally long.
		 */
		public String detailedAlignment() {
			// Both rows are shifted so the aligned parts start in the same column: pos 5 and
			// queryStart 2 put 3 spaces before the query.
			int left = Math.max(pos, queryStart);
			String r = "R: " + " ".repeat(left - pos) + reference.substring(0, pos) + refRow + reference.substring(pos + bases(refRow));
			String mid = "   " + " ".repeat(left) + matchRow;
			String q = "Q: " + " ".repeat(left - queryStart) + query.substring(0, queryStart) + queryRow + query.substring(queryStart + bases(queryRow));
			int width = Math.max(r.length(), Math.max(mid.length(), q.length()));
			return pad(r, width) + "\n" + pad(mid, width) + "\n" + pad(q, width);
		}

		private static String pad(String s, int width) {
			return s + " ".repeat(width - s.length());
		}

		/** A summary line, then the aligned part only (reference, match and query rows). */
		@Override
		public String toString() {
			// The printed mismatches exclude the gap columns that numMismatches also counts.
			return "score=" + score + " ref=" + pos + ".." + (pos + bases(refRow)) + " query=" + queryStart + ".." + (queryStart + bases(queryRow)) + " matches=" + matches + " mismatches=" + (numMismatches - gaps) + " gaps=" + gaps + "\nR: " + refRow + "\n   " + matchRow + "\nQ: " + queryRow;
		}
	}
}
