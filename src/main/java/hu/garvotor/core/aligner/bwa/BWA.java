package hu.garvotor.core.aligner.bwa;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamPairUtil;
import hu.garvotor.core.fasta.ACGT;
import hu.garvotor.core.fasta.ACGTSequence;
import hu.garvotor.core.fastq.FastqRead;
import hu.garvotor.core.genome.Genome;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * In-process read aligner: exact seeds found by backward search on the genome's FM index and located through the sampled
 * suffix array, then extended against the reference by a local alignment with affine gaps; pairs go to writer as SAM records.
 */
public class BWA {
	public static final int MIN_SEED = 19;
	public static final int MIN_SCORE = 25;
	static final int MATCH = 1;
	static final int MISMATCH = 4;
	static final int GAP_OPEN = 6;
	static final int GAP_EXTEND = 1;
	static final int CLIP = 5;
	static final int PAD = 24;
	static final int MAX_INSERT = 1000;
	static final int MAX_INDEL = 64;
	private static final int NEG = -1000000;

	public SAMFileWriter writer;
	private Genome genome;
	private FMIndexOnOccTable index;
	private SparseSuffixArray ssa;
	private int maxHit = 10;

	/** One place of a sequence: the aligned part [queryStart, queryEnd) of the sequence, or of its reverse complement. */
	public static class Hit {
		public String contig;
		public int position;
		public boolean reverse;
		public int queryStart;
		public int queryEnd;
		public int queryLength;
		public String cigar;
		public int score;
		public int editDistance;
		public int mapq;

		/** Where the aligned part starts in the sequence as given (not reverse complemented). */
		public int readStart() {
			return reverse ? queryLength - queryEnd : queryStart;
		}

		public int readEnd() {
			return reverse ? queryLength - queryStart : queryEnd;
		}

		/** The CIGAR over the whole sequence, soft-clipping the unaligned ends. */
		public String fullCigar() {
			return clip(queryStart) + cigar + clip(queryLength - queryEnd);
		}
	}

	public void setGenome(Genome genome) {
		this.genome = genome;
	}

	public Genome getGenome() {
		return genome;
	}

	public void setMaxHit(int maxHit) {
		this.maxHit = Math.max(1, maxHit);
	}

	/** Loads genome.bwt and genome.ssa from the genome into the FM index and the sampled suffix array. */
	public void loadToMapping() {
		try (InputStream bwtIn = genome.getInputStreamFromEntry(BWTBuilder.BWT_ENTRY); InputStream ssaIn = genome.getInputStreamFromEntry(BWTBuilder.SSA_ENTRY)) {
			if (bwtIn == null || ssaIn == null) {
				throw new IOException("The genome has no " + BWTBuilder.BWT_ENTRY + " or " + BWTBuilder.SSA_ENTRY);
			}
			ACGTSequence bwt = ACGTSequence.loadFrom(new DataInputStream(bwtIn));
			index = new FMIndexOnOccTable(bwt, Genome.CHECKPONTSIZE, bwt.textSize());
			ssa = SparseSuffixArray.loadFrom(new DataInputStream(ssaIn));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Aligns a pair and writes both mates (plus equally good other places as secondary records) under the lock. */
	public void align(FastqRead read1, FastqRead read2, Object lock) {
		ArrayList<Hit> hits1 = findHits(read1.seq);
		ArrayList<Hit> hits2 = findHits(read2.seq);
		Hit a = hits1.isEmpty() ? null : hits1.get(0);
		Hit b = hits2.isEmpty() ? null : hits2.get(0);
		boolean proper = false;
		if (a != null && b != null) {
			int bestSum = Integer.MIN_VALUE;
			for (Hit x : hits1) {
				for (Hit y : hits2) {
					if (isProper(x, y) && x.score + y.score > bestSum) {
						bestSum = x.score + y.score;
						a = x;
						b = y;
					}
				}
			}
			proper = bestSum >= hits1.get(0).score + hits2.get(0).score - 2 * CLIP;
			if (!proper) {
				a = hits1.get(0);
				b = hits2.get(0);
			}
		}
		SAMFileHeader header = writer.getFileHeader();
		SAMRecord r1 = record(header, read1, a, a == null ? null : a.fullCigar());
		SAMRecord r2 = record(header, read2, b, b == null ? null : b.fullCigar());
		r1.setReadPairedFlag(true);
		r2.setReadPairedFlag(true);
		r1.setFirstOfPairFlag(true);
		r2.setSecondOfPairFlag(true);
		SamPairUtil.setMateInfo(r1, r2, true);
		r1.setProperPairFlag(proper);
		r2.setProperPairFlag(proper);
		ArrayList<SAMRecord> out = new ArrayList<>();
		out.add(r1);
		out.add(r2);
		addSecondary(out, header, read1, hits1, a, r1, r2);
		addSecondary(out, header, read2, hits2, b, r2, r1);
		synchronized (lock) {
			for (SAMRecord r : out) {
				writer.addAlignment(r);
			}
		}
	}

	private void addSecondary(ArrayList<SAMRecord> out, SAMFileHeader header, FastqRead read, ArrayList<Hit> hits, Hit chosen, SAMRecord primary, SAMRecord mate) {
		for (Hit h : hits) {
			if (h != chosen && chosen != null && h.score == chosen.score) {
				SAMRecord r = record(header, read, h, h.fullCigar());
				r.setFlags(r.getFlags() | (primary.getFlags() & 0xc1) | 0x100 | (mate.getReadUnmappedFlag() ? 0x8 : 0) | (mate.getReadNegativeStrandFlag() ? 0x20 : 0));
				r.setMateReferenceName(mate.getReferenceName());
				r.setMateAlignmentStart(mate.getAlignmentStart());
				r.setMappingQuality(0);
				out.add(r);
			}
		}
	}

	private static boolean isProper(Hit x, Hit y) {
		if (!x.contig.equals(y.contig) || x.reverse == y.reverse) {
			return false;
		}
		Hit f = x.reverse ? y : x;
		Hit r = x.reverse ? x : y;
		int rEnd = r.position + referenceLength(r.cigar) - 1;
		return f.position <= rEnd && rEnd - f.position < MAX_INSERT;
	}

	/** A record of the read at the hit (unmapped when hit is null), named by the FASTQ header without '@'. */
	public SAMRecord record(SAMFileHeader header, FastqRead read, Hit hit, String cigar) {
		SAMRecord r = new SAMRecord(header);
		String name = read.header == null ? "*" : read.header.startsWith("@") ? read.header.substring(1) : read.header;
		r.setReadName(name);
		String seq = read.seq;
		String quals = read.quals != null && read.quals.length() == seq.length() ? read.quals : null;
		if (hit == null) {
			r.setReadUnmappedFlag(true);
		} else {
			r.setReferenceName(hit.contig);
			r.setAlignmentStart(hit.position);
			r.setCigarString(cigar);
			r.setMappingQuality(hit.mapq);
			r.setAttribute("NM", hit.editDistance);
			r.setAttribute("AS", hit.score);
			if (hit.reverse) {
				r.setReadNegativeStrandFlag(true);
				seq = new ACGTSequence(seq).reverseComplement().toString();
				quals = quals == null ? null : new StringBuilder(quals).reverse().toString();
			}
		}
		r.setReadString(seq.isEmpty() ? "*" : seq);
		if (quals == null || quals.isEmpty()) {
			r.setBaseQualities(SAMRecord.NULL_QUALS);
		} else {
			r.setBaseQualityString(quals);
		}
		return r;
	}

	/** The places of the sequence on both strands, best first, at most maxHit; the first carries the mapping quality. */
	public ArrayList<Hit> findHits(String seq) {
		byte[] fwd = new byte[seq.length()];
		byte[] rev = new byte[seq.length()];
		for (int i = 0; i < fwd.length; i++) {
			fwd[i] = (byte) ACGT.encode(seq.charAt(i)).ordinal();
			rev[fwd.length - 1 - i] = fwd[i] == 4 ? 4 : (byte) (3 - fwd[i]);
		}
		ArrayList<long[]> seeds = new ArrayList<>();
		findSeeds(fwd, 0, seeds);
		findSeeds(rev, 1, seeds);
		ArrayList<long[]> clusters = cluster(seeds);
		ArrayList<Hit> hits = new ArrayList<>();
		for (int c = 0; c < clusters.size() && c < maxHit + 3; c++) {
			long[] cl = clusters.get(c);
			Hit h = extend(cl[0] == 1 ? rev : fwd, cl[0] == 1, cl[1], cl[2], cl[4]);
			for (int k = 0; h != null && k < hits.size(); k++) {
				Hit o = hits.get(k);
				if (o.contig.equals(h.contig) && o.reverse == h.reverse && o.position < h.position + referenceLength(h.cigar)
						&& h.position < o.position + referenceLength(o.cigar)) {
					if (h.score > o.score) {
						hits.set(k, h);
					}
					h = null;
				}
			}
			if (h != null) {
				hits.add(h);
			}
		}
		hits.sort(Comparator.comparingInt((Hit h) -> -h.score).thenComparing(h -> h.contig).thenComparingInt(h -> h.position));
		while (hits.size() > maxHit) {
			hits.remove(hits.size() - 1);
		}
		if (!hits.isEmpty()) {
			Hit best = hits.get(0);
			int second = Integer.MIN_VALUE;
			for (Hit h : hits) {
				int overlap = Math.min(best.readEnd(), h.readEnd()) - Math.max(best.readStart(), h.readStart());
				if (h != best && 2 * overlap > Math.min(best.queryEnd - best.queryStart, h.queryEnd - h.queryStart)) {
					second = Math.max(second, h.score);
				}
			}
			best.mapq = second == Integer.MIN_VALUE ? 60 : Math.min(60, 6 * (best.score - second));
		}
		return hits;
	}

	/** Greedy backward exact matches: each seed {strand, diagonal, length, text position} ends where the previous one broke. */
	private void findSeeds(byte[] q, int strand, ArrayList<long[]> seeds) {
		int cap = Math.max(maxHit, 50);
		int e = q.length - 1;
		while (e >= MIN_SEED - 1) {
			SuffixIntervallum in = new SuffixIntervallum(0, index.textSize());
			int b = e + 1;
			while (b > 0) {
				SuffixIntervallum next = index.backwardSearch(ACGT.decode(q[b - 1]), in);
				if (next.isEmpty()) {
					break;
				}
				in = next;
				b--;
			}
			int len = e - b + 1;
			if (len >= MIN_SEED && in.upper - in.lower <= cap) {
				for (long row = in.lower; row < in.upper; row++) {
					long pos = ssa.locate(row, index);
					seeds.add(new long[] { strand, pos - b, len, pos });
				}
			}
			e = b - 2;
		}
	}

	/** Seeds on one strand at most MAX_INDEL apart in diagonal joined: {strand, min diagonal, max diagonal, support, text position}. */
	private static ArrayList<long[]> cluster(ArrayList<long[]> seeds) {
		seeds.sort(Comparator.comparingLong((long[] s) -> s[0]).thenComparingLong(s -> s[1]));
		ArrayList<long[]> clusters = new ArrayList<>();
		long[] cur = null;
		for (long[] s : seeds) {
			if (cur != null && cur[0] == s[0] && s[1] - cur[2] <= MAX_INDEL) {
				cur[2] = s[1];
				cur[3] += s[2];
			} else {
				cur = new long[] { s[0], s[1], s[1], s[2], s[3] };
				clusters.add(cur);
			}
		}
		clusters.sort(Comparator.comparingLong((long[] c) -> -c[3]).thenComparingLong(c -> c[1]));
		return clusters;
	}

	private Hit extend(byte[] q, boolean reverse, long minDiag, long maxDiag, long anchor) {
		String contig = genome.sequenceBoundenary.getChrFromOffset(anchor);
		if (contig == null) {
			return null;
		}
		long offset = genome.sequenceBoundenary.getAktuálisOffsetFromChr(contig);
		int length = genome.sequenceBoundenary.getChrLength(contig);
		int from = (int) Math.max(0, minDiag - offset - PAD);
		int to = (int) Math.min(length, maxDiag - offset + q.length + PAD);
		if (to <= from) {
			return null;
		}
		String ref = genome.getReferenceFromHash(contig, from + 1, to).toString();
		Hit h = localAlign(q, ref, (int) (minDiag - offset - from), (int) (maxDiag - offset - from));
		if (h == null || h.score < MIN_SCORE) {
			return null;
		}
		h.contig = contig;
		h.position += from;
		h.reverse = reverse;
		return h;
	}

	/**
	 * Local alignment of q against ref with affine gaps, within PAD of the diagonals (ref index minus query index)
	 * diagLo..diagHi; leaving a query end unaligned costs CLIP. position is the 1-based start in ref; null when nothing scores
	 * above zero.
	 */
	static Hit localAlign(byte[] q, String ref, int diagLo, int diagHi) {
		int n = q.length;
		int m = ref.length();
		byte[] r = new byte[m];
		for (int j = 0; j < m; j++) {
			r[j] = (byte) ACGT.encode(ref.charAt(j)).ordinal();
		}
		int[] pM = new int[m + 2], pI = new int[m + 2], pD = new int[m + 2];
		int[] cM = new int[m + 2], cI = new int[m + 2], cD = new int[m + 2];
		Arrays.fill(pM, NEG);
		Arrays.fill(pI, NEG);
		Arrays.fill(pD, NEG);
		byte[] trace = new byte[(n + 1) * (m + 1)];
		int best = 0, bi = -1, bj = -1;
		for (int i = 1; i <= n; i++) {
			int jlo = Math.max(1, i + diagLo - PAD);
			int jhi = Math.min(m, i + diagHi + PAD);
			if (jlo > jhi) {
				Arrays.fill(pM, NEG);
				Arrays.fill(pI, NEG);
				Arrays.fill(pD, NEG);
				continue;
			}
			int start = i == 1 ? 0 : -CLIP;
			int endPenalty = i == n ? 0 : CLIP;
			int qi = q[i - 1];
			int row = i * (m + 1);
			cM[jlo - 1] = NEG;
			cI[jlo - 1] = NEG;
			cD[jlo - 1] = NEG;
			int leftM = NEG, leftD = NEG;
			for (int j = jlo; j <= jhi; j++) {
				int v = start;
				int t = 0;
				int x = pM[j - 1];
				if (x >= v) {
					v = x;
					t = 1;
				}
				x = pI[j - 1];
				if (x > v) {
					v = x;
					t = 2;
				}
				x = pD[j - 1];
				if (x > v) {
					v = x;
					t = 3;
				}
				int rj = r[j - 1];
				int mm = v + (qi == 4 || rj == 4 ? -1 : qi == rj ? MATCH : -MISMATCH);
				cM[j] = mm;
				int ins = pM[j] - GAP_OPEN - GAP_EXTEND;
				x = pI[j] - GAP_EXTEND;
				if (x > ins) {
					ins = x;
					t |= 4;
				}
				cI[j] = ins;
				int del = leftM - GAP_OPEN - GAP_EXTEND;
				x = leftD - GAP_EXTEND;
				if (x > del) {
					del = x;
					t |= 8;
				}
				cD[j] = del;
				leftM = mm;
				leftD = del;
				trace[row + j] = (byte) t;
				if (mm - endPenalty > best) {
					best = mm - endPenalty;
					bi = i;
					bj = j;
				}
			}
			cM[jhi + 1] = NEG;
			cI[jhi + 1] = NEG;
			cD[jhi + 1] = NEG;
			int[] x = pM;
			pM = cM;
			cM = x;
			x = pI;
			pI = cI;
			cI = x;
			x = pD;
			pD = cD;
			cD = x;
		}
		if (bi < 0) {
			return null;
		}
		StringBuilder ops = new StringBuilder();
		int i = bi, j = bj, state = 1, nm = 0;
		while (true) {
			int t = trace[i * (m + 1) + j];
			if (state == 1) {
				ops.append('M');
				nm += q[i - 1] == r[j - 1] && q[i - 1] != 4 ? 0 : 1;
				state = t & 3;
				i--;
				j--;
				if (state == 0) {
					break;
				}
			} else if (state == 2) {
				ops.append('I');
				nm++;
				state = (t & 4) != 0 ? 2 : 1;
				i--;
			} else {
				ops.append('D');
				nm++;
				state = (t & 8) != 0 ? 3 : 1;
				j--;
			}
		}
		ops.reverse();
		StringBuilder cigar = new StringBuilder();
		for (int k = 0; k < ops.length();) {
			int l = k;
			while (l < ops.length() && ops.charAt(l) == ops.charAt(k)) {
				l++;
			}
			cigar.append(l - k).append(ops.charAt(k));
			k = l;
		}
		Hit h = new Hit();
		h.queryStart = i;
		h.queryEnd = bi;
		h.queryLength = n;
		h.position = j + 1;
		h.score = best;
		h.editDistance = nm;
		h.cigar = cigar.toString();
		return h;
	}

	static String clip(int n) {
		return n > 0 ? n + "S" : "";
	}

	static int referenceLength(String cigar) {
		int len = 0;
		int num = 0;
		for (char c : cigar.toCharArray()) {
			if (Character.isDigit(c)) {
				num = num * 10 + c - '0';
			} else {
				len += c == 'M' || c == 'D' || c == 'N' || c == '=' || c == 'X' ? num : 0;
				num = 0;
			}
		}
		return len;
	}
}
