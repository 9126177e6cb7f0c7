/*
 * Writes small BAMs on chromosome 17 and runs two jobs on them, checking what each prints to
 * stdout.
 */
package hu.garvotor.variantcaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;
import hu.garvotor.core.bam.BamToolsBamTest;

/** CallVariantsAtPositionBylength and CreateConsensusOfSAMRecords on small BAMs over 17:7674180-7674680. */
class VariantcallerBamJobs2Test {
	/**
	 * Chromosome names and lengths for the BAM header; each entry of C pairs with the entry of L
	 * at the same index.
	 */
	static final String[] C = { "17" };
	static final int[] L = { 7700000 };

	@Test
	void callVariantsBinsFirstMateBySpan() throws Exception {
		BamToolsBamTest.writeBam("w:\\OneDrive\\NGS Explorer New\\workspace\\-=2020=-\\2020-02-28\\SPEX\\SPEX-kevplazma-15.SEDUMI.bam", C, L,
				"a:1:f:1:1:1:1 1:N:0:A\t0\t17\t7674220\t10M\tACGTACGTAC\tDA:Z:x", "a:1:f:1:1:1:1 2:N:0:A\t16\t17\t7674225\t10M\tTTTTTTTTTT\tDA:Z:x",
				"b:1:f:1:1:2:2 1:N:0:A\t0\t17\t7674200\t50M\t" + "G".repeat(50) + "\tDA:Z:x", "c:1:f:1:1:3:3 1:N:0:A\t0\t17\t7674225\t10M\tTTTTTTTTTT",
				"d:1:f:1:1:4:4 1:N:0:A\t0\t17\t7674230\t10M\tAAAAAAAAAA\tDA:Z:x");
		String out = TestFiles.stdout(() -> CallVariantsAtPositionBylength.main(new String[0]));
		// Read a spans 10 bases and lands in [0;40), adding a C. Read b spans 50 and lands in
		// [40;60), adding a G.
		assertTrue(out.startsWith("4\ninterval\tA\tC\tG\tT\n[0;40)\t0\t1\t0\t0\n[40;60)\t0\t0\t1\t0\n[60;80)\t0\t0\t0\t0\n"), out);
		assertTrue(out.endsWith("[240;260)\t0\t0\t0\t0\n[260;100000)\t0\t0\t0\t0\n"), out);
		// The 15 lines are the leading count, the header and 13 bins.
		assertEquals(15, out.split("\n").length);
	}

	@Test
	void createConsensusCollectsReadsByDAEnding() throws Exception {
		BamToolsBamTest.writeBam("d:\\NGS eXplorer source\\NGS eXplorer GUI\\workspace\\2020-03-10\\SPEX-mutplazma-15.bam", C, L,
				"o:1:f:1:1:1:1 1:N:0:A\t0\t17\t100\t4M\tACGT\tDA:Z:TGCGTAGATTAA", "r1:1:f:1:1:1:1 1:N:0:A\t0\t17\t7674200\t6M\tACGTAC\tDA:Z:AATGCGTAGATTAA",
				"r2:1:f:1:1:2:2 1:N:0:A\t0\t17\t7674202\t6M\tGTTCGG\tDA:Z:CTGCGTAGATTAA", "r3:1:f:1:1:3:3 1:N:0:A\t0\t17\t7674202\t4M\tGTAC\tDA:Z:TGCGTAGATTAC",
				"r4:1:f:1:1:4:4 1:N:0:A\t0\t17\t7674203\t4M\tTACG");
		// r1 and r2 are printed by their DA values, which end in TGCGTAGATTAA. o carries that
		// ending too but lies at position 100, and r3's DA ends differently. The final 2 is the
		// number of collected reads.
		assertEquals("AATGCGTAGATTAA\nCTGCGTAGATTAA\n2\n", TestFiles.stdout(() -> CreateConsensusOfSAMRecords.main(new String[0])));
	}
}
