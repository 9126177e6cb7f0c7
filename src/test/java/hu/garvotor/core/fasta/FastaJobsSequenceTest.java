/*
 * Runs Create60bpFasta on a two-record FASTA and checks that each sequence is rewrapped into
 * 60-base lines under its unchanged header.
 */
package hu.garvotor.core.fasta;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hu.garvotor.TestFiles;

import org.junit.jupiter.api.Test;

class FastaJobsSequenceTest {
	@Test
	void create60bpFasta() throws Exception {
		String a = "ACGTACGTAC".repeat(4);
		TestFiles.write("w:\\Genomes\\/SampleX.fasta", ">chr1 test", a, a, ">c2", "GG");
		Create60bpFasta.main(new String[0]);
		// The two 40-base lines join into 80 bases. They come out as one 60-base line and a
		// 20-base remainder.
		assertEquals(">chr1 test\n" + a + a.substring(0, 20) + "\n" + a.substring(20) + "\n>c2\nGG\n", TestFiles.read("d:/4/SampleX.fa"));
	}
}
