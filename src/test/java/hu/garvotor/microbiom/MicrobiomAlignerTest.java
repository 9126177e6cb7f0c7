/*
 * Writes one pair of R1/R2 FASTQ files and runs IdentifyCustomMicrobiomSamples. Reads are then
 * sorted into per-sample 16S_Long files by the 8-base index at read positions 10 to 17. Pair p2
 * has no index in R1 and is dropped, and both R2 indices are still tallied on stdout.
 */
package hu.garvotor.microbiom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.garvotor.TestFiles;

import org.junit.jupiter.api.Test;

/** IdentifyCustomMicrobiomSamples: pairs sorted by the R1 index, R2 indices counted once per read. */
class MicrobiomAlignerTest {
	@Test
	void identifyCustomMicrobiomSamplesSortsByIndex() throws Exception {
		String d = "w:\\FASTQ\\-= Fastq 2019 =-\\MiniSeq-2019-11-22\\";
		// The quality line is 22 characters long, the same as every read.
		String q = "I".repeat(22);
		// p1: TATTAACT with one mismatch (Full16S-2); p2: no index
		String p1 = "@p1\nAAAAAAAAAATATTAACAGGGG\n+\n" + q;
		// Both R2 reads share this read and its index AAAAAAAA.
		String r2 = "CCCCCCCCCCAAAAAAAAGGGG";
		TestFiles.write(d + "Undetermined_S0_L001_R1_001.fastq.bgzf", p1, "@p2", "AAAAAAAAAACCCCCCCCGGGG", "+", q);
		TestFiles.write(d + "Undetermined_S0_L001_R2_001.fastq.bgzf", "@p1", r2, "+", q, "@p2", r2, "+", q);
		String out = TestFiles.stdout(() -> IdentifyCustomMicrobiomSamples.main(new String[0]));
		// The count of 2 covers both pairs, including the unmatched p2.
		assertTrue(out.endsWith("AAAAAAAA 2\n"), out);
		assertEquals(p1 + "\n", TestFiles.read(d + "16S_Long\\Full16S-2_S0_L001_R1_001.fastq.gz"));
		assertEquals("@p1\n" + r2 + "\n+\n" + q + "\n", TestFiles.read(d + "16S_Long\\Full16S-2_S0_L001_R2_001.fastq.gz"));
		assertEquals("", TestFiles.read(d + "16S_Long\\Full16S-1_S0_L001_R1_001.fastq.gz"));
	}
}
