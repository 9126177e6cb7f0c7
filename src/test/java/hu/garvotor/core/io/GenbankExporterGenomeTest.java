/*
 * Writes a GTF of gene, CDS and stop_codon rows where GenbankExporter.main looks for it, then
 * compares the genes.tsv it writes. That file holds a G line per gene with its span, a T line per
 * transcript and E lines for exons.
 */
package hu.garvotor.core.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;

/** GenbankExporter: a prokaryote GTF with only gene and CDS rows; the CDS stands in for the missing exon. */
public class GenbankExporterGenomeTest {
	@Test
	public void genbankExporter() throws Exception {
		TestFiles.write("w:\\Genomes\\Klebsiella_pneumoniae\\Klebsiella_pneumoniae_subsp_pneumoniae_ATCC_700603_3.gtf.gz",
				"NC_1\tRefSeq\tgene\t5\t40\t.\t+\t.\tgene_id \"KP_1\"; transcript_id \"\"; gene \"dnaA\";",
				"NC_1\tRefSeq\tCDS\t5\t37\t.\t+\t0\tgene_id \"KP_1\"; transcript_id \"unassigned_transcript_1\"; gene \"dnaA\";",
				"NC_1\tRefSeq\tstop_codon\t38\t40\t.\t+\t0\tgene_id \"KP_1\"; transcript_id \"unassigned_transcript_1\";");
		GenbankExporter.main(new String[0]);
		// The gene line keeps the gene row's span of 5 to 40. The one exon is the CDS, ending at
		// 37, so the stop_codon row does not lengthen it.
		assertEquals("G\tKP_1\tdnaA\tNC_1\t5\t40\t+\nT\tunassigned_transcript_1\t+\nE\t1\t5\t37\n",
				TestFiles.read(new File("d:\\5\\genomecreator\\", "genes.tsv").getPath()));
	}
}
