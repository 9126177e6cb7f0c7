/*
 * Runs DownloadRepresentativeGenomes on a three-row assembly summary and checks the genus tally it
 * prints.
 */
package hu.garvotor.microbiom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;

/** DownloadRepresentativeGenomes: counts genera (first word of column 8); it downloads nothing. */
class GenusCountJobFileIoTest {
	@Test
	void downloadRepresentativeGenomes() throws Exception {
		// Eight tab-separated columns per row, with the organism name last.
		String row = "GCF_%d\tP\tS\t\t\t1\t1\t%s\n";
		TestFiles.write("y:\\temp\\assembly_summary bacteria.txt", "# assembly_accession\tbioproject",
				String.format(row + row + row, 1, "Bifidobacterium longum", 2, "Lactobacillus casei", 3, "Bifidobacterium breve").trim());
		String out = TestFiles.stdout(() -> DownloadRepresentativeGenomes.main(new String[0]));
		// The two Bifidobacterium rows give that genus a count of 2.
		assertEquals("0\n0\tBifidobacterium\t2\n1\tLactobacillus\t1\n", out);
		// The job still creates the info file, but leaves it empty.
		assertEquals("", TestFiles.read("y:\\RefsStrain\\Bacteria\\lact_bifido_info2.txt"));
	}
}
