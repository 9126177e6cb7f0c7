/*
 * Writes small gzipped FASTQ pairs where the PB and SB jobs look for them, runs each job's main,
 * and checks the cut reads, the printed integration tally and, for Temp, the printed alignments.
 * writePairs feeds the first two tests and must run before the job, and TestFiles.stdout captures
 * what a job prints.
 */
package hu.garvotor.core.mateslajos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.garvotor.TestFiles;
import hu.garvotor.core.fasta.ACGTSequence;

import org.junit.jupiter.api.Test;

/** PreProcessFASTQ, RunSBPipeline and Temp: the PB tag cut and the printed alignments. */
class MateslajosAlignerTest {
	static final String TAG = "TACGCAGACTATCTTTCTAGGG";
	/**
	 * Twenty-six distinct quality letters, so the expected output can show which qualities stay
	 * with the kept bases and in which order.
	 */
	static final String Q = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/** p1 does not assemble (the tag starts R2); p2 assembles, with the tag at the start of its reverse complement. */
	static void writePairs(String base) throws Exception {
		// f is 56 bases, the reverse complement of the 22-base tag, TTAA and 30 more bases. R1 of
		// p2 takes f's first 40 bases and R2 the reverse complement of bases 16 to 55, so the
		// mates overlap by 24 bases.
		String f = new ACGTSequence(TAG + "TTAA" + "GATCGGAAGAGCACACGTCTGAACTCCAGT").reverseComplement().toString();
		TestFiles.write(base + ".R1.fastq.gz", "@p1", "C".repeat(40), "+", "I".repeat(40), "@p2", f.substring(0, 40), "+", Q + "I".repeat(14));
		// R2 of p1 is the tag, TTAA and 20 bases, 46 in all. Cutting the 22-base tag leaves 24
		// bases, whose qualities are the last four letters of Q and then 20 I.
		TestFiles.write(base + ".R2.fastq.gz", "@p1", TAG + "TTAACCATGACCTTAGCAATCTAA", "+", Q + "I".repeat(20),
				"@p2", new ACGTSequence(f.substring(16)).reverseComplement().toString(), "+", "#".repeat(40));
	}

	@Test
	void preProcessFastqCutsTheTagFromBothKindsOfPairs() throws Exception {
		String pb = "w:\\-= Munka =-\\Jane Doe\\Eg\u00e9r transzpozon\\Fastq\\PB\\";
		writePairs(pb + "PB1_liver");
		assertTrue(TestFiles.stdout(() -> PreProcessFASTQ.main(new String[0])).endsWith("TTAA\n2\n100.000\n"));
		String out = TestFiles.read(pb + "Cutted\\PB1_liver_CUTTED_mm4_L001_R1_001.fastq.gz");
		// the kept bases keep their own qualities
		String p1 = "@p1\nTTAACCATGACCTTAGCAATCTAA\n+\nWXYZ" + "I".repeat(20) + "\n";
		String p2 = "@p2\nTTAAGATCGGAAGAGCACACGTCTGAACTCCAGT\n+\n" + "I".repeat(8) + new StringBuilder(Q).reverse() + "\n";
		// The two records may come out in either order.
		assertTrue(out.equals(p1 + p2) || out.equals(p2 + p1), out);
		assertEquals("TTAA\n2\n100.00\n", TestFiles.read(pb + "Cutted\\PB1_liver_integration.dat"));
	}

	@Test
	void runSBPipelineRunsEachSample() throws Exception {
		// An empty file whose name carries sample S1; writePairs puts the pair data itself under
		// another folder.
		TestFiles.write("w:\\OneDrive\\NGS adatok\\Demo User\\Sleeping Beauty 210126\\/S1_L001_R1_001.fastq.gz");
		writePairs("w:\\FASTQ\\-= Fastq 2021 =-\\Demo User Orig\\S1");
		assertTrue(TestFiles.stdout(() -> RunSBPipeline.main(new String[0])).startsWith("S1\n"));
		String out = TestFiles.read("w:\\OneDrive\\NGS Explorer New\\workspace\\-=2021=-\\Demo User\\CuttedFastq2\\S1_CUTTED_mm4_L001_R1_001.fastq.gz");
		assertTrue(out.contains("@p1\nTTAACCATGACCTTAGCAATCTAA\n") && out.contains("@p2\nTTAAGATCGGAAGAGCACACGTCTGAACTCCAGT\n"), out);
	}

	@Test
	void tempPrintsTheDownmostGlobalAndTheLocalAlignment() throws Exception {
		String[] lines = TestFiles.stdout(() -> Temp.main(new String[0])).split("\n");
		assertEquals("GCGCTGAACAGCTCGCGCACCGTCGGCGGCGTGGCGCGGGTTTCATCGTCCTCGCCGTAGACCAGCTCTTTACGATAGGCCGCTTCCACGCGCTGGTTTTTAAATTCCAGACCCGGCAGCTTAATCCCCACCACCGCCAGCAGGCCGGTCCCCATCAGCGACCAGACGATC", lines[0]);
		// score 92, the optimum for +1/-1/-2
		assertEquals("GCGCTGAACAGCTCGCGCACCGTCGGCGGCGTGGCGCGGGTTTGATCGGCCTCGCCGTAGCCCAGCTCTTTTCGATAGGCCGCGTCCACGCGCGGGTTTTTAAATTCCAGACCCGGCAGCGTAATCCCCACCA---CC-GC---CC-G-------CAG-G-CC-G--G-GC", lines[1]);
		// 140 matches plus 8 mismatches fill all 148 columns of both ranges, with no gaps.
		assertEquals("score=116 ref=0..148 query=0..148 matches=140 mismatches=8 gaps=0", lines[2]);
	}
}
