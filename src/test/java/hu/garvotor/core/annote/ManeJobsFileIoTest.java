/*
 * Runs two jobs over the same three-line gzipped GTF: one saves a gene-to-transcript map as a
 * single XML line, the other writes transcript IDs one per line. Each test rewrites the input
 * first, so neither depends on the other having run.
 */
package hu.garvotor.core.annote;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.XmlStream;

/** ManeSelectFromGTF (gene to transcript map as XML) and ManeSelectFromGTFToFile (transcript IDs). */
class ManeJobsFileIoTest {
	private static final String GTF = "w:\\Genomes\\homo_sapiens\\MANE.GRCh38.v0.91.select_ensembl_genomic.gtf.gz";

	private static void writeGtf() throws Exception {
		// Only ENSG1 has a gene line; ENSG2 appears on a transcript line alone, yet both genes are
		// expected in the outputs.
		TestFiles.write(GTF, "1\tE\tgene\t1\t9\t.\t+\t.\tgene_id \"ENSG1.3\"; gene_type \"x\";",
				"1\tE\ttranscript\t1\t9\t.\t+\t.\tgene_id \"ENSG1.3\"; transcript_id \"ENST11.2\"; tag \"MANE\";",
				"2\tE\ttranscript\t5\t8\t.\t-\t.\tgene_id \"ENSG2.1\"; transcript_id \"ENST22.5\";");
	}

	@Test
	void maneSelectFromGTF() throws Exception {
		writeGtf();
		ManeSelectFromGTF.main(new String[0]);
		SimpleFileReader r = new SimpleFileReader("w:\\Genomes\\homo_sapiens\\mane.xml.gz");
		HashMap<?, ?> map = (HashMap<?, ?>) new XmlStream().fromXML(r.readLine());
		r.close();
		// Version suffixes are expected to be gone: ENSG1.3 becomes ENSG1 and ENST11.2 becomes
		// ENST11.
		assertEquals(Map.of("ENSG1", "ENST11", "ENSG2", "ENST22"), map);
	}

	@Test
	void maneSelectFromGTFToFile() throws Exception {
		writeGtf();
		ManeSelectFromGTFToFile.main(new String[0]);
		String out = TestFiles.read("D:/5/MANE_transcripts.txt");
		// Exactly two lines, each ID ending in a newline; their order is not checked.
		assertEquals(2, out.split("\n").length);
		assertEquals(true, out.contains("ENST11\n") && out.contains("ENST22\n"));
	}
}
