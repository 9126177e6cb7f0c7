/*
 * Writes a three-contig FASTA to the path FastaFind.main reads, runs the job, and checks the
 * captured output. Each contig with a hit prints its name and then a score line giving the
 * reference and query ranges.
 */
package hu.garvotor.core.fasta;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.garvotor.TestFiles;

import org.junit.jupiter.api.Test;

/** FastaFind: the searched sequence on either strand of every contig. */
class FastaFindAlignerTest {
	@Test
	void fastaFindPrintsTheHitsOfEachContig() throws Exception {
		String s = "CAGGTCGTCGGTTTTGTTGTAGACGCTGTTATCCGAGTTGTCGGAATAGCGCAGGATCACCTTGTTTACTCCGCTGTCGTTGGTGTGGCTCAGCACCAGCCCGCCCTGCCAGGCTTCGAGACGCGCGTCGCTGTCCACCGCCTTCGAGTC";
		// c1: one substitution at 75; c2: the reverse complement; c3: nothing
		String c1 = "T".repeat(10) + s.substring(0, 75) + "A" + s.substring(76) + "T".repeat(10);
		String c2 = "GGGGG" + new ACGTSequence(s).reverseComplement() + "GGGGG";
		TestFiles.write("w:\\Genomes\\Klebsiella_pneumoniae\\Klebsiella_pneumoniae_subsp_pneumoniae_ATCC_10031.fasta",
				">c1", c1, ">c2", c2, ">c3", "ACGT".repeat(40));
		String out = TestFiles.stdout(() -> FastaFind.main(new String[0]));
		// Inside c1, the 150-base query begins after 10 Ts. 149 matches less one mismatch give a
		// score of 148.
		assertTrue(out.startsWith("c1\nscore=148 ref=10..160 query=0..150 matches=149 mismatches=1 gaps=0\n"), out);
		// c2 holds the query only on the reverse strand, after 5 Gs, so it is reported at ref
		// 5..155 with no mismatch.
		assertTrue(out.contains("\nc2\nscore=150 ref=5..155 query=0..150 matches=150 mismatches=0 gaps=0\n"), out);
		// c3 has no hit, so its name is never printed.
		assertFalse(out.contains("c3"));
	}
}
