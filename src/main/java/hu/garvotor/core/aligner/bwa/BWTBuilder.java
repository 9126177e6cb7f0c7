/*
 * Builds the mapping index from a FASTA. The contigs are concatenated into base codes, and the
 * suffix array of that text plus a sentinel is built with SA-IS. The BWT, the base before each
 * sorted suffix, is saved as genome.bwt. Every 32nd suffix-array row is saved as genome.ssa, for
 * the FM index and sparse suffix array that BWA loads.
 */
package hu.garvotor.core.aligner.bwa;

import hu.garvotor.core.fasta.ACGTSequence;
import hu.garvotor.core.io.SimpleFileReader;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/** Builds the BWT (genome.bwt) and the sampled suffix array (genome.ssa) of a FASTA's concatenated contigs. */
public class BWTBuilder {
	static final String BWT_ENTRY = "genome.bwt";
	static final String SSA_ENTRY = "genome.ssa";
	/** Every SAMPLE_STEP-th suffix-array row is kept in genome.ssa. */
	private static final int SAMPLE_STEP = 32;

	/** Reads the FASTA (plain or gzipped) and writes genome.bwt and genome.ssa into the folder. */
	public static void build(File fasta, String folder) throws IOException {
		byte[] text = readConcatenated(fasta);
		int[] sa = suffixArray(text);
		int n = text.length;
		char[] bwt = new char[n + 1];
		for (int i = 0; i <= n; i++) {
			// The suffix starting at 0 is preceded by the sentinel, written as N;
			// FMIndexOnOccTable takes that N row as the sentinel's row.
			bwt[i] = sa[i] == 0 ? 'N' : "ACGT".charAt(text[sa[i] - 1]);
		}
		new File(folder).mkdirs();
		new ACGTSequence(new String(bwt)).saveTo(new File(folder, BWT_ENTRY));
		// There are n + 1 rows, so with n = 100 the samples are rows 0, 32, 64 and 96.
		int[] samples = new int[n / SAMPLE_STEP + 1];
		for (int k = 0; k < samples.length; k++) {
			samples[k] = sa[k * SAMPLE_STEP];
		}
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(folder, SSA_ENTRY))))) {
			new SparseSuffixArray(SAMPLE_STEP, samples).saveTo(out);
		}
	}

	/**
	 * The contigs in file order, joined without separators, as codes 0..3 (A,C,G,T); other letters (N and IUPAC codes)
	 * get a pseudo-random base so that positions stay those of the FASTA.
	 */
	private static byte[] readConcatenated(File fasta) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A fixed seed for the 64-bit linear congruential step makes rebuilding the same FASTA
		// give the same text; the top 2 bits pick the base.
		long random = 11;
		SimpleFileReader reader = new SimpleFileReader(fasta);
		String line;
		boolean inContig = false;
		while ((line = reader.readLine()) != null) {
			// Headers and any lines before the first header are skipped, so contigs join with no
			// separator.
			if (line.startsWith(">") || !inContig) {
				inContig |= line.startsWith(">");
				continue;
			}
			for (int i = 0; i < line.length(); i++) {
				char c = line.charAt(i);
				if (Character.isWhitespace(c)) {
					continue;
				}
				int code = "ACGT".indexOf(Character.toUpperCase(c));
				if (code < 0) {
					random = random * 6364136223846793005L + 1442695040888963407L;
					code = (int) (random >>> 62);
				}
				bytes.write(code);
			}
		}
		reader.close();
		return bytes.toByteArray();
	}

	/** The suffix array of text + sentinel (text codes 0..3); row 0 is the sentinel's suffix. */
	private static int[] suffixArray(byte[] text) {
		// Codes are shifted up by one so that 0, the default last cell, is the unique smallest
		// sentinel; the alphabet size is 5.
		int n = text.length + 1;
		int[] s = new int[n];
		for (int i = 0; i < text.length; i++) {
			s[i] = text[i] + 1;
		}
		int[] sa = new int[n];
		// An empty text leaves sa as {0}, the sentinel alone.
		if (n > 1) {
			sais(s, sa, n, 5);
		}
		return sa;
	}

	private static boolean isLms(boolean[] t, int i) {
		return i > 0 && t[i] && !t[i - 1];
	}

	/**
	 * Counts each symbol and turns the counts into bucket starts, or bucket ends when end is true.
	 */
	private static void buckets(int[] s, int[] bkt, int n, int k, boolean end) {
		Arrays.fill(bkt, 0);
		for (int i = 0; i < n; i++) {
			bkt[s[i]]++;
		}
		int sum = 0;
		for (int i = 0; i < k; i++) {
			sum += bkt[i];
			bkt[i] = end ? sum : sum - bkt[i];
		}
	}

	/**
	 * Left to right, L-type predecessors go to their bucket heads; right to left, S-type
	 * predecessors go to their bucket ends.
	 */
	private static void induce(int[] s, int[] sa, boolean[] t, int[] bkt, int n, int k) {
		buckets(s, bkt, n, k, false);
		for (int i = 0; i < n; i++) {
			int j = sa[i] - 1;
			if (j >= 0 && !t[j]) {
				sa[bkt[s[j]]++] = j;
			}
		}
		buckets(s, bkt, n, k, true);
		for (int i = n - 1; i >= 0; i--) {
			int j = sa[i] - 1;
			if (j >= 0 && t[j]) {
				sa[--bkt[s[j]]] = j;
			}
		}
	}

	/** SA-IS: s[n-1] must be 0 and unique, all symbols below k. */
	private static void sais(int[] s, int[] sa, int n, int k) {
		// t marks S-type positions; the sentinel counts as S-type.
		boolean[] t = new boolean[n];
		t[n - 1] = true;
		for (int i = n - 2; i >= 0; i--) {
			t[i] = s[i] < s[i + 1] || (s[i] == s[i + 1] && t[i + 1]);
		}
		int[] bkt = new int[k];
		buckets(s, bkt, n, k, true);
		Arrays.fill(sa, -1);
		for (int i = 1; i < n; i++) {
			if (isLms(t, i)) {
				sa[--bkt[s[i]]] = i;
			}
		}
		induce(s, sa, t, bkt, n, k);
		// After inducing, the LMS positions appear in the order of their LMS substrings and are
		// moved to the front.
		int n1 = 0;
		for (int i = 0; i < n; i++) {
			if (isLms(t, sa[i])) {
				sa[n1++] = sa[i];
			}
		}
		Arrays.fill(sa, n1, n, -1);
		int name = 0;
		int prev = -1;
		for (int i = 0; i < n1; i++) {
			int pos = sa[i];
			boolean diff = false;
			for (int d = 0; d < n; d++) {
				// Neighbouring LMS substrings are compared symbol and type alike up to the next
				// LMS position; equal ones share a name.
				if (prev == -1 || s[pos + d] != s[prev + d] || t[pos + d] != t[prev + d]) {
					diff = true;
					break;
				} else if (d > 0 && (isLms(t, pos + d) || isLms(t, prev + d))) {
					break;
				}
			}
			if (diff) {
				name++;
				prev = pos;
			}
			// No two LMS positions are adjacent, so pos / 2 gives each one its own cell above n1.
			sa[n1 + pos / 2] = name - 1;
		}
		int[] s1 = new int[n1];
		for (int i = n - 1, j = n1 - 1; i >= n1; i--) {
			if (sa[i] >= 0) {
				s1[j--] = sa[i];
			}
		}
		int[] sa1 = new int[n1];
		// Repeated names need a recursive sort; unique names already give the order directly.
		if (name < n1) {
			sais(s1, sa1, n1, name);
		} else {
			for (int i = 0; i < n1; i++) {
				sa1[s1[i]] = i;
			}
		}
		for (int i = 1, j = 0; i < n; i++) {
			if (isLms(t, i)) {
				s1[j++] = i;
			}
		}
		// s1 now lists the LMS positions in text order, mapping the reduced ranks back to text
		// positions.
		for (int i = 0; i < n1; i++) {
			sa1[i] = s1[sa1[i]];
		}
		Arrays.fill(sa, -1);
		buckets(s, bkt, n, k, true);
		for (int i = n1 - 1; i >= 0; i--) {
			int j = sa1[i];
			sa[--bkt[s[j]]] = j;
		}
		induce(s, sa, t, bkt, n, k);
	}
}
