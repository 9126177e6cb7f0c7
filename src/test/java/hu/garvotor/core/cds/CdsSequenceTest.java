/*
 * Runs CdsToFastq on two CDS records and checks the paired FASTQ outputs: 76-base windows at each
 * offset, qualities all A.
 */
package hu.garvotor.core.cds;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hu.garvotor.TestFiles;

import org.junit.jupiter.api.Test;

class CdsSequenceTest {
	@Test
	void cdsToFastq() throws Exception {
		// 78 bases, so windows start at offsets 0, 1 and 2.
		String cds = "ATGGCGTTAC".repeat(7) + "GGATCCTA";
		// Exactly 76 bases, giving one window.
		String exact = "TTGACC".repeat(12) + "ATGA";
		TestFiles.write("w:\\Genomes\\Drosophila_melanogaster.BDGP6.28.cds.all.fa.gz", ">FBtr1 cds", cds.substring(0, 40), cds.substring(40), ">FBtr2 cds", exact);
		CdsToFastq.main(new String[0]);
		String q = "\n+\n" + "A".repeat(76) + "\n";
		assertEquals("@FBtr1 cds:0\n" + cds.substring(0, 76) + q + "@FBtr1 cds:1\n" + cds.substring(1, 77) + q + "@FBtr1 cds:2\n" + cds.substring(2) + q
				+ "@FBtr2 cds:0\n" + exact + q, TestFiles.read("w:\\FASTQ\\Drozi CDS\\Drosophila_melanogaster_CDS_S0_R1_0.fastq.gz"));
		String r2 = TestFiles.read("w:\\FASTQ\\Drozi CDS\\Drosophila_melanogaster_CDS_S0_R2_0.fastq.gz");
		// R2 of the first window is the reverse complement of the same 76 bases, starting GGATCC.
		assertEquals("@FBtr1 cds:0\nGGATCCGTAACGCCATGTAACGCCAT", r2.substring(0, 39));
		// Four records of four lines, as in R1.
		assertEquals(16, r2.split("\n").length);
	}
}
