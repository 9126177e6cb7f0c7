/*
 * Builds a genome index fixture, writes three contigs whose names carry length and coverage, and
 * runs CollectLargeCoverageContigs. It then checks both the index load messages and the contigs
 * the job keeps.
 */
package hu.garvotor.core.phag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.garvotor.TestFiles;
import hu.garvotor.core.aligner.bwa.MappingFixture;

import org.junit.jupiter.api.Test;

/** The genome's BWT, checkpoints and sampled suffix array load; contigs are kept by length and coverage. */
public class CollectLargeCoverageContigsMappingTest {
	@Test
	public void loadsIndexAndKeepsLargeCoverageContigs() throws Exception {
		MappingFixture.genome("fx/k.fa", "d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Genomes\\Klebsiella_pneumoniae\\",
				"Klebsiella pneumoniae - Klebsiella pneumoniae subsp pneumoniae ATCC 10031");
		// The lengths and coverages in the names are 600/3.1, 3200/1.0 and 600/12.5; every
		// sequence is only 4 bases.
		TestFiles.write("w:\\OneDrive - Example Org\\BioInfo Data OD\\PhageProject\\210823\\/a.fasta", ">NODE_2_length_600_cov_3.1", "AAAA",
				">NODE_3_length_3200_cov_1.0", "GGCC", ">NODE_1_length_600_cov_12.5", "ACGT");
		String out = TestFiles.stdout(() -> CollectLargeCoverageContigs.main(new String[0]));
		assertTrue(out.contains("Index (checkpoints) loaded") && out.contains("SparseSuffixArray (SSA sample) loaded"), out);
		// NODE_1 and NODE_3 are kept, with NODE_1 first though it was last in the input; NODE_2 is
		// dropped.
		assertEquals(">NODE_1_length_600_cov_12.5\nACGT\n>NODE_3_length_3200_cov_1.0\nGGCC\n", TestFiles.read("D:\\5\\a.selectedcontigs.fasta"));
	}
}
