/*
 * Builds a BWT and a sparse suffix array from a two-contig FASTA, then for 300 patterns compares
 * the backward-search interval and its located positions with every occurrence that indexOf finds
 * in the joined text.
 */
package hu.garvotor.core.aligner.bwa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hu.garvotor.TestFiles;
import hu.garvotor.core.fasta.ACGT;
import hu.garvotor.core.fasta.ACGTSequence;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Random;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/** Backward search counts and located rows against a naive scan of the text. */
public class FMIndexMappingTest {
	@Test
	public void searchAndLocateMatchNaiveScan() throws Exception {
		// The seed is fixed, so the text and patterns are the same on every run.
		Random r = new Random(5);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 3000; i++) {
			// Where i % 700 is below 200 only A and C are drawn, giving low-complexity stretches
			// with many repeated matches.
			b.append("ACGT".charAt(r.nextInt(i % 700 < 200 ? 2 : 4)));
		}
		// c2 ends with a copy of bases 100 to 400, so those patterns occur in both contigs.
		String c1 = b.substring(0, 1800), c2 = b.substring(1800) + b.substring(100, 400);
		String text = c1 + c2;
		TestFiles.write("fm/g.fa.gz", ">c1 x", c1.substring(0, 900), c1.substring(900), ">c2", c2);
		BWTBuilder.build(new File("fm/g.fa.gz"), "fm/idx");
		ACGTSequence bwt = ACGTSequence.loadFrom(new DataInputStream(new FileInputStream("fm/idx/genome.bwt")));
		FMIndexOnOccTable fm = new FMIndexOnOccTable(bwt, 64, bwt.textSize());
		SparseSuffixArray ssa = SparseSuffixArray.loadFrom(new DataInputStream(new FileInputStream("fm/idx/genome.ssa")));
		// The size is one symbol more than the number of bases.
		assertEquals(text.length() + 1, bwt.textSize());
		for (int k = 0; k < 300; k++) {
			int len = 1 + r.nextInt(k % 3 == 0 ? 40 : 8);
			int from = r.nextInt(text.length() - len);
			// Every fifth pattern is a prefix of ACGTTGCA that may not occur, which exercises the
			// empty interval.
			String p = k % 5 == 0 ? "ACGTTGCA".substring(0, len % 8 + 1) : text.substring(from, from + len);
			SuffixIntervallum in = new SuffixIntervallum(0, bwt.textSize());
			// Backward search starts from the last character of the pattern.
			for (int i = p.length() - 1; i >= 0; i--) {
				in = fm.backwardSearch(ACGT.encode(p.charAt(i)), in);
			}
			TreeSet<Long> naive = new TreeSet<>(), found = new TreeSet<>();
			for (int i = text.indexOf(p); i >= 0; i = text.indexOf(p, i + 1)) {
				naive.add((long) i);
			}
			for (long row = in.lower; row < in.upper; row++) {
				found.add(ssa.locate(row, fm));
			}
			// The interval size is the count; Math.max keeps an inverted interval at zero.
			assertEquals(naive.size(), Math.max(0, in.upper - in.lower), p);
			assertEquals(naive, found, p);
		}
	}
}
