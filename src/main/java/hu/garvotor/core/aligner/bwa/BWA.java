package hu.garvotor.core.aligner.bwa;

import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamPairUtil;
import htsjdk.samtools.TextCigarCodec;
import hu.garvotor.core.aligner.sw.AlignmentScoreConfig;
import hu.garvotor.core.aligner.sw.SmithWatermanAligner;
import hu.garvotor.core.fasta.ACGT;
import hu.garvotor.core.fasta.ACGTSequence;
import hu.garvotor.core.fastq.FastqRead;
import hu.garvotor.core.genome.Genome;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * In-process read aligner: exact seeds found by backward search on the genome's FM index and located through the sampled
 * suffix array, then extended against the reference with the project's Smith-Waterman aligner; pairs go to writer as SAM records.
 */
public class BWA {
	static final int MIN_SEED = 19;
	public static final int MIN_SCORE = 25;
	/** How much lower a proper pair may score than the two best single places together and still be preferred. */
	static final int PAIR_SLACK = 10;
	static final int PAD = 24;
	static final int MAX_INSERT = 1000;
	static final int MAX_INDEL = 64;
	/** Match 1, mismatch 4, a gap of length L 6 + L. */
	private static final AlignmentScoreConfig SCORES = new AlignmentScoreConfig();

	static {
		SCORES.matchScore = 1;
		SCORES.mismatchPenalty = 4;
		SCORES.gapOpenPenalty = 7;
		SCORES.gapExtensionPenalty = 1;
	}

	public SAMFileWriter writer;
	private Genome genome;
	private FMIndexOnOccTable index;
	private SparseSuffixArray ssa;
	private int maxHit = 10;

	/** One place of a sequence: the aligned part [queryStart, queryEnd) of the sequence, or of its reverse complement. */
	public static class Hit {
		String contig;
		int position;
		public boolean reverse;
		int queryStart;
		int queryEnd;
		int queryLength;
		public String cigar;
		public int score;
		int editDistance;
		int mapq;

		/** Where the aligned part starts in the sequence as given (not reverse complemented). */
		public int readStart() {
			// E.g. queryLength 100, queryStart 10, queryEnd 60 on the reverse strand give read
			// positions 40..90.
			return reverse ? queryLength - queryEnd : queryStart;
		}

		public int readEnd() {
			return reverse ? queryLength - queryStart : queryEnd;
		}

		/** The CIGAR over the whole sequence, soft-clipping the unaligned ends. */
		String fullCigar() {
			// In the stored orientation (reverse-complemented for reverse hits), matching the
			// sequence written to the record.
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
		this.maxHit = maxHit;
	}

	/** Loads genome.bwt and genome.ssa from the genome into the FM index and the sampled suffix array. */
	public void loadToMapping() {
		try (InputStream bwtIn = genome.getInputStreamFromEntry(BWTBuilder.BWT_ENTRY); InputStream ssaIn = genome.getInputStreamFromEntry(BWTBuilder.SSA_ENTRY)) {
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
			// Picks the highest-scoring proper combination of the two mates' places.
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
			// Preferred only if within PAIR_SLACK of the two best: best 90 + 85 = 175 accepts a
			// proper pair of 165 or more. With no proper combination bestSum stays at MIN_VALUE
			// and the best single places are used.
			proper = bestSum >= hits1.get(0).score + hits2.get(0).score - PAIR_SLACK;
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
			// Only places scoring as well as the chosen one; a null chosen (unmapped mate) adds
			// none.
			if (h != chosen && chosen != null && h.score == chosen.score) {
				SAMRecord r = record(header, read, h, h.fullCigar());
				// From the primary, 0xc1 keeps paired and first/second-of-pair; 0x100 marks
				// secondary, 0x8 and 0x20 carry the mate's unmapped and reverse state.
				r.setFlags(r.getFlags() | (primary.getFlags() & 0xc1) | 0x100 | (mate.getReadUnmappedFlag() ? 0x8 : 0) | (mate.getReadNegativeStrandFlag() ? 0x20 : 0));
				r.setMateReferenceName(mate.getReferenceName());
				r.setMateAlignmentStart(mate.getAlignmentStart());
				// MAPQ 0, as this place scores as well as the chosen one.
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
		// The forward mate must start no later than the reverse mate's end, within MAX_INSERT:
		// forward at 1000, reverse at 1200 with 100M ends at 1299, a span of 299.
		return f.position <= rEnd && rEnd - f.position < MAX_INSERT;
	}

	/** A record of the read at the hit (unmapped when hit is null), named by the FASTQ header without '@'. */
	public SAMRecord record(SAMFileHeader header, FastqRead read, Hit hit, String cigar) {
		SAMRecord r = new SAMRecord(header);
		r.setReadName(read.header.startsWith("@") ? read.header.substring(1) : read.header);
		String seq = read.seq;
		// Qualities of the wrong length are dropped and written as missing.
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
				// Reverse records store the reverse complement; qualities are only reversed.
				seq = new ACGTSequence(seq).reverseComplement().toString();
				quals = quals == null ? null : new StringBuilder(quals).reverse().toString();
			}
		}
		// SAM writes an empty sequence as "*".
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
			// With A, C, G, T as 0..3, 3 - c is the complement; code 4 stays 4.
			rev[fwd.length - 1 - i] = fwd[i] == 4 ? 4 : (byte) (3 - fwd[i]);
		}
		ArrayList<long[]> seeds = new ArrayList<>();
		findSeeds(fwd, 0, seeds);
		findSeeds(rev, 1, seeds);
		ArrayList<long[]> clusters = cluster(seeds);
		ArrayList<Hit> hits = new ArrayList<>();
		ACGTSequence query = new ACGTSequence(seq);
		ACGTSequence queryRc = query.reverseComplement();
		// More clusters than maxHit are extended, since some fail MIN_SCORE or merge into earlier
		// hits.
		for (int c = 0; c < clusters.size() && c < maxHit + 3; c++) {
			long[] cl = clusters.get(c);
			Hit h = extend(cl[0] == 1 ? queryRc : query, cl[0] == 1, cl[1], cl[2], cl[4]);
			// A hit overlapping an earlier one on the same contig and strand replaces it only with
			// a higher score, and is never added as well.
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
		// Equal scores are ordered by contig and position, so results do not depend on cluster
		// order.
		hits.sort(Comparator.comparingInt((Hit h) -> -h.score).thenComparing(h -> h.contig).thenComparingInt(h -> h.position));
		while (hits.size() > maxHit) {
			hits.remove(hits.size() - 1);
		}
		if (!hits.isEmpty()) {
			Hit best = hits.get(0);
			int second = Integer.MIN_VALUE;
			for (Hit h : hits) {
				int overlap = Math.min(best.readEnd(), h.readEnd()) - Math.max(best.readStart(), h.readStart());
				// Only a hit sharing more than half of the shorter aligned part of the read with
				// best counts as its rival.
				if (h != best && 2 * overlap > Math.min(best.queryEnd - best.queryStart, h.queryEnd - h.queryStart)) {
					second = Math.max(second, h.score);
				}
			}
			// 6 per score point over the rival, at most 60: best 80, rival 75 gives 30; an equal
			// rival gives 0, none gives 60.
			best.mapq = second == Integer.MIN_VALUE ? 60 : Math.min(60, 6 * (best.score - second));
		}
		return hits;
	}

	/** Greedy backward exact matches: each seed {strand, diagonal, length, text position} ends where the previous one broke. */
	private void findSeeds(byte[] q, int strand, ArrayList<long[]> seeds) {
		// Seeds with more than cap occurrences are dropped as too repetitive to place.
		int cap = Math.max(maxHit, 50);
		int e = q.length - 1;
		// Stops once fewer than MIN_SEED bases are left up to e.
		while (e >= MIN_SEED - 1) {
			SuffixIntervallum in = new SuffixIntervallum(0, index.textSize());
			int b = e + 1;
			// Extends left while the match still occurs; an N ends it, since backwardSearch gives
			// an empty range for N.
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
					// Diagonal = text position minus query position; seeds of one gapless
					// alignment share it.
					seeds.add(new long[] { strand, pos - b, len, pos });
				}
			}
			// Skips q[b-1], the base that broke the match, for the next seed's end.
			e = b - 2;
		}
	}

	/** Seeds on one strand at most MAX_INDEL apart in diagonal joined: {strand, min diagonal, max diagonal, support, text position}. */
	private static ArrayList<long[]> cluster(ArrayList<long[]> seeds) {
		// Sorted by strand, then diagonal, so chainable seeds are adjacent.
		seeds.sort(Comparator.comparingLong((long[] s) -> s[0]).thenComparingLong(s -> s[1]));
		ArrayList<long[]> clusters = new ArrayList<>();
		long[] cur = null;
		for (long[] s : seeds) {
			// Each step is compared to the cluster's current highest diagonal, so small steps can
			// chain further than MAX_INDEL overall.
			if (cur != null && cur[0] == s[0] && s[1] - cur[2] <= MAX_INDEL) {
				cur[2] = s[1];
				cur[3] += s[2];
			} else {
				// The first seed's text position picks the contig.
				cur = new long[] { s[0], s[1], s[1], s[2], s[3] };
				clusters.add(cur);
			}
		}
		// Most seed bases first.
		clusters.sort(Comparator.comparingLong((long[] c) -> -c[3]).thenComparingLong(c -> c[1]));
		return clusters;
	}

	/** The local alignment of the query against the reference window PAD around the seed diagonals, or null below MIN_SCORE. */
	private Hit extend(ACGTSequence query, boolean reverse, long minDiag, long maxDiag, long anchor) {
		String contig = genome.sequenceBoundenary.getChrFromOffset(anchor);
		if (contig == null) {
			return null;
		}
		long offset = genome.sequenceBoundenary.getAktuálisOffsetFromChr(contig);
		int length = genome.sequenceBoundenary.getChrLength(contig);
		// The window runs PAD bases past the diagonals, clamped to the contig.
		int from = (int) Math.max(0, minDiag - offset - PAD);
		int to = (int) Math.min(length, maxDiag - offset + query.length() + PAD);
		if (to <= from) {
			return null;
		}
		SmithWatermanAligner.Alignment a = SmithWatermanAligner.standardAlign(genome.getReferenceFromHash(contig, from + 1, to), query, SCORES);
		if (a == null || a.score < MIN_SCORE) {
			return null;
		}
		ArrayList<CigarElement> ops = new ArrayList<>(TextCigarCodec.decode(a.getCigar()).getCigarElements());
		Hit h = new Hit();
		h.contig = contig;
		// SAM positions are 1-based.
		h.position = from + a.pos + 1;
		h.reverse = reverse;
		h.queryLength = query.length();
		// Soft clips leave the CIGAR and become queryStart and queryEnd.
		h.queryStart = ops.get(0).getOperator() == CigarOperator.S ? ops.remove(0).getLength() : 0;
		h.queryEnd = h.queryLength - (ops.get(ops.size() - 1).getOperator() == CigarOperator.S ? ops.remove(ops.size() - 1).getLength() : 0);
		h.cigar = new Cigar(ops).toString();
		h.score = a.score;
		// NM counts mismatches plus inserted and deleted bases.
		h.editDistance = a.numMismatches;
		for (CigarElement e : ops) {
			h.editDistance += e.getOperator().isIndel() ? e.getLength() : 0;
		}
		return h;
	}

	private static String clip(int n) {
		return n > 0 ? n + "S" : "";
	}

	private static int referenceLength(String cigar) {
		return TextCigarCodec.decode(cigar).getReferenceLength();
	}
}
