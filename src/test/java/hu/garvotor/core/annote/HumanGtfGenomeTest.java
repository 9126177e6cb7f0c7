/*
 * Checks a GTF-to-table job end to end: the test writes a small gzipped GTF for one minus-strand
 * gene with one transcript and two exons, runs the job's main with no arguments, and compares the
 * genes.tsv it finds afterwards.
 */
package hu.garvotor.core.annote;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;

/** HumanGTFBuilder: an Ensembl GTF (gzipped) becomes genes.tsv, minus-strand exons in exon order. */
public class HumanGtfGenomeTest {
	@Test
	public void humanGtfBuilder() throws Exception {
		// Attribute tail shared by the exon, CDS and start_codon lines; each line appends its own
		// exon number.
		String a = "\tgene_id \"ENSG1\"; transcript_id \"ENST1\"; exon_number ";
		TestFiles.write("w:\\Genomes\\homo_sapiens\\Homo_sapiens.GRCh38.101.gtf.gz",
				"#!genome-build GRCh38.p13",
				"1\tensembl\tgene\t11\t60\t.\t-\t.\tgene_id \"ENSG1\"; gene_version \"1\"; gene_name \"ABC\";",
				"1\tensembl\ttranscript\t11\t60\t.\t-\t.\tgene_id \"ENSG1\"; transcript_id \"ENST1\"; gene_name \"ABC\";",
				"1\tensembl\texon\t41\t60\t.\t-\t." + a + "\"1\";",
				"1\tensembl\tCDS\t41\t50\t.\t-\t0" + a + "\"1\";",
				"1\tensembl\texon\t11\t20\t.\t-\t." + a + "\"2\";",
				"1\tensembl\tstart_codon\t48\t50\t.\t-\t0" + a + "\"1\";");
		HumanGTFBuilder.main(new String[0]);
		// Only gene, transcript and exon rows are expected; the CDS and start_codon lines add
		// none, and exon 1 (41-60) is listed before exon 2 (11-20).
		assertEquals("G\tENSG1\tABC\t1\t11\t60\t-\nT\tENST1\t-\nE\t1\t41\t60\nE\t2\t11\t20\n",
				TestFiles.read(new File("D:\\5\\", "genes.tsv").getPath()));
	}
}
