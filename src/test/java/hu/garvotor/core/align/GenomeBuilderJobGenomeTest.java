/*
 * Writes a gzipped GenBank file with one gene at the path GenomeBuilder reads, and requires the
 * job to print nothing.
 */
package hu.garvotor.core.align;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;

/** align.GenomeBuilder: builds a GenomeBuilder and reads a gzipped GenBank file, printing nothing. */
public class GenomeBuilderJobGenomeTest {
	@Test
	public void genomeBuilderJob() throws Exception {
		TestFiles.write("w:\\Genomes\\Staphylococcus hominis\\GCF_003812505.1_ASM381250v1_genomic.gb.gz",
				"LOCUS       NZ_1                      12 bp    DNA     linear   CON 01-JAN-2020",
				"VERSION     NZ_1.1",
				"FEATURES             Location/Qualifiers",
				"     gene            1..12",
				"                     /gene=\"abc\"",
				"ORIGIN",
				"        1 acgtacgtac gt",
				"//");
		// Any text on System.out fails the test, so the job must finish without printing anything.
		assertEquals("", TestFiles.stdout(() -> GenomeBuilder.main(new String[0])));
	}
}
