/*
 * Writes the FASTQ or FASTA inputs at the fixed paths that CollectSequencesFromBam, FastaToFastq
 * and TestGotoh read, runs each job, and checks the files it writes or the alignment it prints.
 */
package hu.garvotor.core.align;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.garvotor.TestFiles;

import java.io.File;

import org.junit.jupiter.api.Test;

/** Jobs of the align package that run the local aligners. */
class AlignJobsAlignerTest {
	@Test
	void collectSequencesFromBamKeepsPairsWithAProbe() throws Exception {
		// Samples 1 to 4 share this prefix, and each has an R1 and an R2 gzipped FASTQ.
		String s = "w:\\FASTQ\\-= Fastq 2020 =-\\NextSeq-2020-10-06\\BRCA\\S3-2020_S115_L00";
		String c = "C".repeat(30);
		String q = "I".repeat(30);
		// one mismatch in the first probe on R1; the second probe reverse complemented on R2
		String p1 = "@p1\nCCCCCATTGAATATGATCGGTATTCCCCCC\n+\n" + q;
		String p3r2 = "@p3\nCCCCCCCTCGAAGAGGTTCACTAGTCCCCC\n+\n" + q;
		// Only p1 of sample 1 carries a probe; p2 is all C on both mates.
		TestFiles.write(s + "1_R1_001.fastq.gz", p1, "@p2", c, "+", q);
		TestFiles.write(s + "1_R2_001.fastq.gz", "@p1", c, "+", q, "@p2", c, "+", q);
		TestFiles.write(s + "2_R1_001.fastq.gz", "@p3", c, "+", q);
		TestFiles.write(s + "2_R2_001.fastq.gz", p3r2);
		// Samples 3 and 4 have empty files and add nothing to the output.
		for (int i = 3; i < 5; i++) {
			TestFiles.write(s + i + "_R1_001.fastq.gz");
			TestFiles.write(s + i + "_R2_001.fastq.gz");
		}
		CollectSequencesFromBam.main(new String[0]);
		String out = "w:\\FASTQ\\-= Fastq 2020 =-\\BRCA validation\\" + new File(s + "1_R1_001.fastq.gz").getName();
		// A whole pair is kept when either mate holds a probe, and pairs from every sample go into
		// one file pair named after sample 1: p1 keeps its R2 mate that has no probe, p3 keeps its
		// R1 mate that has none, and p2 is left out.
		assertEquals(p1 + "\n@p3\n" + c + "\n+\n" + q + "\n", TestFiles.read(out));
		assertEquals("@p1\n" + c + "\n+\n" + q + "\n" + p3r2 + "\n", TestFiles.read(out.replace("_R1_", "_R2_")));
	}

	@Test
	void fastaToFastqWritesTheAlignmentOfEachPiece() throws Exception {
		String dir = "y:\\Dummy Workspace\\poliloop_spades_isolate\\8S_S93_R1.fast\\";
		TestFiles.write("w:\\Genomes\\Sphingobacterium thalpophilum strain NCTC11429.fasta", ">r1",
				"TAGCCTCTCCACCCAAGCGGCCGGAGAACCTGCGTGCAATCCATCTTGTTCAATCATACT");
		// reference bases 15..45 with one substitution
		TestFiles.write(dir + "scaffolds.fasta", ">s1", "AGCGGCCGGAGAACCTGTGTGCAATCCATC");
		String printed = TestFiles.stdout(() -> FastaToFastq.main(new String[0]));
		assertEquals("30\n0\n", printed);
		// Offsets are half-open, so the 30 query bases match reference 15 to 45, and the score 28
		// equals 29 matches minus 1 for the mismatch.
		assertTrue(TestFiles.read(dir + "out.dat").startsWith("score=28 ref=15..45 query=0..30 matches=29 mismatches=1 gaps=0\n"));
	}

	@Test
	void testGotohPrintsTheAffineGapAlignment() throws Exception {
		// a 1-base gap costs the open penalty 1; the 11-base gap (1 + 10 * 5) would cost more than the 19 matches after it
		assertEquals("score=48 ref=42..92 query=0..49 matches=49 mismatches=0 gaps=1\n"
				+ "R: ATCTTGTTCAATCATACTCTTCCTTTTTCAATATTATTGAAGCATTTATC\n"
				+ "   ||||||||||||||||||||||||||||||| ||||||||||||||||||\n"
				+ "Q: ATCTTGTTCAATCATACTCTTCCTTTTTCAA-ATTATTGAAGCATTTATC\n", TestFiles.stdout(() -> TestGotoh.main(new String[0])));
	}
}
