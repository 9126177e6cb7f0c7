/*
 * Tests jobs that build reference genome files: merging extra genomes into an existing FASTA,
 * writing a binary .genome sequence, and generating random FASTQ reads. N is the 300-N spacer
 * placed between joined contigs.
 */
package hu.garvotor.core.io.metagenome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.garvotor.TestFiles;
import hu.garvotor.core.fasta.ACGTSequence;

import java.io.DataInputStream;
import java.io.FileInputStream;

import org.junit.jupiter.api.Test;

class MetagenomeSequenceTest {
	static final String N = "N".repeat(300);

	@Test
	void addExtraGenomes() throws Exception {
		TestFiles.write("y:\\DeltabiomeTaxons\\Refs\\Extra Szekvenci\u00e1k Good\\/562_GCA_9.1.fna.gz", ">c1 x", "ACGT", "TT", ">c2 y", "GGCC");
		TestFiles.write("y:\\DeltabiomeTaxons\\K\u00e9sz\\Bacteria_7.fa.gz", ">1_GCA_1", "AAAA", ">1_GCA_000020605_1_ASM2060v1_genomic", "CCCC");
		AddExtraGenomes.main(new String[0]);
		// The new entry is named taxid_accession with the dot as an underscore, and its contigs
		// are joined by N. 1_GCA_1 is kept, while the other existing entry is dropped.
		assertEquals(">1_GCA_1\nAAAA\n>562_GCA_9_1\nACGTTT" + N + "GGCC\n", TestFiles.read("y:\\DeltabiomeTaxons\\K\u00e9sz\\Bacteria_7_new.fa.gz"));
	}

	@Test
	void addOnlyReferenceGenomesEntry() throws Exception {
		TestFiles.write("y:\\DeltabiomeTaxons\\Refs\\Viruses\\1225792_GCA_002149485.1.fna.gz", ">v1", "ACGTN", ">v2", "ggta");
		AddOnlyReferenceGenomesEntry.main(new String[0]);
		// on Linux File.getName() of the backslashed input path is the whole path
		try (DataInputStream in = new DataInputStream(new FileInputStream("h:\\-=Let\u00f6lt\u00e9s=-\\y:\\DeltabiomeTaxons\\Refs\\Viruses\\1225792_GCA_002149485_1.genome"))) {
			// The lowercase ggta comes out upper-cased, and N follows every contig, the last one
			// too.
			assertEquals("ACGTN" + N + "GGTA" + N, ACGTSequence.loadFrom(in).toString());
		}
	}

	@Test
	void createRandom() throws Exception {
		CreateRandom.main(new String[0]);
		String[] lines = TestFiles.read("D:\\random szekvenci\u00e1k.fastq.gz").split("\n");
		// 100000 reads of four lines each.
		assertEquals(400000, lines.length);
		assertEquals("@99999 R1", lines[399996]);
		String all = lines[1] + lines[5];
		// The quality line is 151 As.
		assertTrue(lines[1].matches("[ACGT]{151}") && lines[3].equals("A".repeat(151)));
		// Two reads taken together have to use all four bases.
		assertTrue(all.contains("A") && all.contains("C") && all.contains("G") && all.contains("T"));
	}
}
