package hu.garvotor.core.aligner.sw;

import hu.garvotor.core.fasta.ACGTSequence;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Approximate search of a whole query in a reference with up to k differences (Myers' bit-vector
 * algorithm in 64-row blocks); N matches any base. The score of a hit is its matches minus its
 * differences.
 */
public class BitParallelSmithWaterman {

	/** The hit with the fewest differences (the first one on ties), or null when it has more than k. */
	public static SmithWatermanAligner.Alignment alignBlockDetailed(ACGTSequence reference, ACGTSequence query, int k) {
		return best(reference.toString(), query.toString(), k);
	}

	public static SmithWatermanAligner.Alignment alignBlockDetailed(String reference, String query, int k) {
		return best(new ACGTSequence(reference).toString(), new ACGTSequence(query).toString(), k);
	}

	/**
	 * Every hit with at most k differences: hits ending less than a query length apart count as
	 * one, represented by its best end.
	 */
	public static ArrayList<SmithWatermanAligner.Alignment> findAll(ACGTSequence reference, ACGTSequence query, int k) {
		String ref = reference.toString();
		String q = query.toString();
		ArrayList<SmithWatermanAligner.Alignment> ret = new ArrayList<>();
		int[] d = distances(ref, q);
		if (d == null) {
			return ret;
		}
		int cand = -1;
		int last = -1;
		for (int j = 1; j < d.length; j++) {
			if (d[j] > k) {
				continue;
			}
			// A hit ending a query length or more after the previous one under k starts a new
			// group. The groups chain, so a long run of close hits is one group.
			if (cand >= 0 && j - last >= q.length()) {
				ret.add(window(ref, q, cand, d[cand]));
				cand = -1;
			}
			// Strict < keeps the earliest end among equally good ones.
			if (cand < 0 || d[j] < d[cand]) {
				cand = j;
			}
			last = j;
		}
		if (cand >= 0) {
			ret.add(window(ref, q, cand, d[cand]));
		}
		return ret;
	}

	private static SmithWatermanAligner.Alignment best(String ref, String q, int k) {
		int[] d = distances(ref, q);
		if (d == null) {
			return null;
		}
		int bj = -1;
		for (int j = 1; j < d.length; j++) {
			if (d[j] <= k && (bj < 0 || d[j] < d[bj])) {
				bj = j;
			}
		}
		return bj < 0 ? null : window(ref, q, bj, d[bj]);
	}

	private static int code(char c) {
		switch (c) {
		case 'A':
			return 0;
		case 'C':
			return 1;
		case 'G':
			return 2;
		case 'T':
			return 3;
		default:
			return 4;
		}
	}

	/** d[j] is the fewest differences of the whole query against a reference part ending before j. */
	private static int[] distances(String ref, String q) {
		int m = q.length();
		int n = ref.length();
		if (m == 0 || n == 0) {
			return null;
		}
		// One 64-bit word per 64 query rows: m = 130 gives 3 blocks.
		int blocks = (m + 63) / 64;
		long[][] peq = new long[5][blocks];
		for (int i = 0; i < m; i++) {
			int c = code(q.charAt(i));
			for (int x = 0; x < 5; x++) {
				// An N in the query sets its bit for every base. Code 4 (N or another letter in
				// the reference) has every bit set, so it matches any query base.
				if (c == 4 || x == c || x == 4) {
					peq[x][i >> 6] |= 1L << (i & 63);
				}
			}
		}
		long[] pv = new long[blocks];
		long[] mv = new long[blocks];
		Arrays.fill(pv, -1L);
		// The bit of the last query row in the last block: m = 130 gives bit 1.
		long lastHigh = 1L << ((m - 1) & 63);
		int[] d = new int[n + 1];
		// d[0] = m: against an empty reference part every query base is a difference. hin starts
		// at 0 for each column, so a hit may start anywhere in the reference.
		int score = m;
		d[0] = m;
		for (int j = 0; j < n; j++) {
			long[] eqs = peq[code(ref.charAt(j))];
			int hin = 0;
			for (int b = 0; b < blocks; b++) {
				long p = pv[b];
				long mm = mv[b];
				long eq = eqs[b];
				long xv = eq | mm;
				// A -1 carried from the block below acts as a match at this block's first row.
				if (hin < 0) {
					eq |= 1L;
				}
				long xh = (((eq & p) + p) ^ p) | eq;
				long ph = mm | ~(xh | p);
				long mh = p & xh;
				long high = b == blocks - 1 ? lastHigh : Long.MIN_VALUE;
				// Vertical change at the block's top row. It is carried into the next block, and
				// the last block's value is the change of d.
				int hout = (ph & high) != 0 ? 1 : ((mh & high) != 0 ? -1 : 0);
				ph <<= 1;
				mh <<= 1;
				if (hin < 0) {
					mh |= 1L;
				} else if (hin > 0) {
					ph |= 1L;
				}
				pv[b] = mh | ~(xv | ph);
				mv[b] = ph & xv;
				hin = hout;
			}
			score += hin;
			d[j + 1] = score;
		}
		return d;
	}

	/** Aligns the whole query to the reference part ending before end with dist differences. */
	private static SmithWatermanAligner.Alignment window(String ref, String q, int end, int dist) {
		int m = q.length();
		// A hit with dist differences covers at most m + dist reference bases, so the window
		// reaches back that far, clipped at 0.
		int ws = Math.max(0, end - m - dist);
		int w = end - ws + 1;
		// 1 diagonal, 2 query base against a gap, 3 reference base against a gap
		byte[] trace = new byte[(m + 1) * w];
		int[] prev = new int[w];
		int[] cur = new int[w];
		for (int i = 1; i <= m; i++) {
			char qc = q.charAt(i - 1);
			// Row 0 of prev is all zeros, so the alignment may start at any window column. Query
			// bases before the window cost one each.
			cur[0] = i;
			trace[i * w] = 2;
			for (int c = 1; c < w; c++) {
				int v = prev[c - 1] + (SmithWatermanAligner.same(ref.charAt(ws + c - 1), qc) ? 0 : 1);
				byte t = 1;
				// Strict < means the diagonal wins ties, then a query base against a gap.
				if (prev[c] + 1 < v) {
					v = prev[c] + 1;
					t = 2;
				}
				if (cur[c - 1] + 1 < v) {
					v = cur[c - 1] + 1;
					t = 3;
				}
				cur[c] = v;
				trace[i * w + c] = t;
			}
			int[] tmp = prev;
			prev = cur;
			cur = tmp;
		}
		StringBuilder r = new StringBuilder();
		StringBuilder qq = new StringBuilder();
		int i = m;
		int c = w - 1;
		while (i > 0) {
			int t = trace[i * w + c];
			if (t == 1) {
				r.append(ref.charAt(ws + c - 1));
				qq.append(q.charAt(i - 1));
				i--;
				c--;
			} else if (t == 2) {
				r.append('-');
				qq.append(q.charAt(i - 1));
				i--;
			} else {
				r.append(ref.charAt(ws + c - 1));
				qq.append('-');
				c--;
			}
		}
		// After the traceback, ws + c is the first aligned reference base. The whole query is
		// aligned, so queryStart is 0.
		SmithWatermanAligner.Alignment a = new SmithWatermanAligner.Alignment(ref, q, ws + c, 0, r.reverse().toString(), qq.reverse().toString(), 0);
		// For example 48 matches with 2 differences score 46.
		a.score = a.getMatchNumber() - dist;
		return a;
	}
}
