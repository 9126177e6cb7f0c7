/*
 * Runs three sequence jobs on tiny gzipped inputs at their fixed paths and checks what each prints
 * and writes. The jobs extract scaffolds from a genome FASTA, cut FASTQ reads to a prefix and
 * slice a genome into fixed-length reads.
 */
package hu.garvotor.core.mateslajos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.garvotor.TestFiles;

import org.junit.jupiter.api.Test;

class MateslajosSequenceTest {
	@Test
	void createScaffolds() throws Exception {
		// NW_2's six bases span two lines, which the output joins into one.
		TestFiles.write("d:\\5\\GCF_000001635.27_GRCm39_genomic.fna.gz", ">NC_1 chromosome 1", "ACGTA", ">NW_2 unplaced genomic scaffold", "GGCC", "TT");
		String printed = TestFiles.stdout(() -> CreateScaffolds.main(new String[0]));
		assertTrue(printed.contains("NC_1 chromosome 1\t5\n") && printed.contains("NW_2 unplaced genomic scaffold\t6\n"), printed);
		// The lengths of both records are printed, but only NW_2 is written.
		assertEquals(">NW_2 unplaced genomic scaffold\nGGCCTT\n", TestFiles.read("w:\\Genomes\\Mouse\\GCF_000001635.27_GRCm39_genomic_scaffolds_only.fasta.gz"));
	}

	@Test
	void cutPrefixFromBam() throws Exception {
		String dir = "w:\\FASTQ\\-= Fastq 2021 =-\\Jane Doe Cutted\\SB3362maj_S1_CUTTED_";
		String s = "ACGTTGCAAGGCTTACCGATCGGATTCAGCTAGG";
		// long has 34 bases and short has 4.
		TestFiles.write(dir + "S1_L001_R1_001.fastq.gz", "@long", s, "+", "I".repeat(30) + "5555", "@short", "ACGT", "+", "IIII");
		String printed = TestFiles.stdout(() -> CutPrefixFromBam.main(new String[0]));
		assertEquals("1", printed.trim());
		// Only long is written, cut to 30 bases and 30 qualities, which matches the printed 1;
		// short is dropped.
		assertEquals("@long\n" + s.substring(0, 30) + "\n+\n" + "I".repeat(30) + "\n", TestFiles.read(dir + "first30_S1_L001_R1_001.fastq.gz"));
	}

	@Test
	void repeatMap() throws Exception {
		String c = "ACGTTGCAAGGCTTACCGATCGGATTCAGCTAGGTCCATGTTGACCGGTAATCCGTAGCA".repeat(6);
		// c is 360 bases; withN puts an N at 0-based offset 150.
		String withN = c.substring(0, 150) + "N" + c.substring(151);
		TestFiles.write("w:\\Genomes\\Mouse\\Mus_musculus.GRCm38.dna.primary_assembly.102.fasta.gz", ">1", withN, ">GL456210.1", c);
		RepeatMap.main(new String[0]);
		String q = "\n+\n" + "A".repeat(100) + "\n";
		// The read names are the 0-based starts 1 and 201. A 100-base read from 101 would cover
		// the N at 150, no read from 301 fits in 360 bases, and GL456210.1 gives no read.
		assertEquals("@1:1\n" + c.substring(1, 101) + q + "@1:201\n" + c.substring(201, 301) + q,
				TestFiles.read("w:\\FASTQ\\-= Fastq 2021 =-\\Demo User Cutted\\MouseRepeatMap100_S1_L001_R1_001.fastq.gz"));
	}
}
