/*
 * Writes a contig FASTA, runs ExtractData, and checks the selected FASTA it writes beside the
 * input along with what it prints.
 */
package hu.garvotor.core.poliloop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;

/** ExtractData: keeps SPAdes contigs of length at least 1000 and coverage at least 5 (both read from the name). */
class ExtractDataJobFileIoTest {
	@Test
	void extractData() throws Exception {
		String f = "y:\\Dummy Workspace\\poliloop_all_scaffolds_blast\\/iso1 scaffolds.fasta";
		// NODE_2 is too short, NODE_3 is too low in coverage, and bad has no length or coverage to
		// read. NODE_4 sits on both limits and has its sequence split over two lines.
		TestFiles.write(f, ">NODE_1_length_1200_cov_7.5", "ACGT", ">NODE_2_length_900_cov_9.0", "CC",
				">NODE_3_length_1500_cov_2.0", "GG", ">bad", "TT", ">NODE_4_length_1000_cov_5", "GA", "TC");
		String out = TestFiles.stdout(() -> ExtractData.main(new String[0]));
		assertEquals(">NODE_1_length_1200_cov_7.5\nACGT\n>NODE_4_length_1000_cov_5\nGATC\n", TestFiles.read(f + ".selected.fasta"));
		// bad is reported as an error. The last printed number, 2200, is 1200 + 1000, the kept
		// lengths taken from the names.
		assertTrue(out.contains("   Error  bad\n") && out.endsWith("\n2200\n"), out);
	}
}
