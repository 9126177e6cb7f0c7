/*
 * Writes a BAM with four reads on contig 13 and expects MozaikosBRCA to print the sample name s1
 * with a count of 2.
 */
package hu.garvotor.core.align;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;
import hu.garvotor.core.bam.BamToolsBamTest;

class AlignJobsBamTest {
	@Test
	void mozaikosBRCACountsReadsOverlappingTheWindow() throws Exception {
		// Reads a and d start near 32357840, b and c at 32358025 and 32358026.
		BamToolsBamTest.writeBam("y:\\Dummy Workspace\\Mozaikos\\PE\\/s1.bam", new String[] { "13" }, new int[] { 33000000 },
				"a\t0\t13\t32357845\t10M\tACGTACGTAC", "b\t0\t13\t32358025\t5M\tACGTA", "c\t0\t13\t32358026\t5M\tACGTA",
				"d\t0\t13\t32357840\t10M\tACGTACGTAC");
		assertEquals("s1\t2\n", TestFiles.stdout(() -> MozaikosBRCA.main(new String[0])));
	}
}
