/*
 * Maps reads on a cDNA contig back to genes: the test saves an annotation map from bin number to
 * position ranges as XML, builds a genome with one GENE1 exon, writes a BAM on contig cdna, runs
 * TestCDNA and checks what it prints for each mapped read.
 */
package hu.garvotor.core.cdna;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;
import hu.garvotor.core.bam.BamToolsBamTest;
import hu.garvotor.core.genome.GenomeTest;
import hu.garvotor.core.io.XmlStream;

class CdnaJobsBamTest {
	@Test
	void testCDNAFindsTheTranscriptOfAMappedRead() throws Exception {
		ArrayList<Object> bin = new ArrayList<>();
		// The annotation type is an inner class, so its constructor takes the enclosing converter
		// first; null is passed there.
		var make = CDNA_ToGenomeConverter.CDNA_Annotation.class.getDeclaredConstructor(CDNA_ToGenomeConverter.class, int.class, int.class,
				String.class, String.class);
		bin.add(make.newInstance(null, 50, 200, "GENE1", "T1"));
		// GENE2 is not in the genome
		bin.add(make.newInstance(null, 300, 400, "GENE2", "T2"));
		HashMap<Integer, Object> ann = new HashMap<>();
		ann.put(0, bin);
		// Map from bin number to annotation list; only bin 0 is filled.
		TestFiles.write("D:\\5\\Homo_sapiens.GRCh38.cdna.all.annotations.gz", new XmlStream().toXML(ann));
		GenomeTest.build("d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Genomes\\homo_sapiens\\release-95 - homo sapiens.zgenome",
				"h", ">chr1\n" + "ACGT".repeat(20), "chr1\ts\texon\t10\t50\t.\t+\t.\tgene_id \"G1\"; gene_name \"GENE1\"; transcript_id \"T1\"; exon_number \"1\";");
		// Reads at 100 (in GENE1's 50-200), 350 (in GENE2's 300-400), 150000 and one unmapped
		// read; the unmapped one prints nothing, and GENE1's transcript prints as 1:10-50 from the
		// chr1 exon.
		BamToolsBamTest.writeBam("w:\\OneDrive - Example Kft\\NGS eXplorer Cloud OD\\workspace\\-=2021=-\\Spex Temp\\CDS\\2020-12-16\\T2007-SPEX_S53v6.bam",
				new String[] { "cdna" }, new int[] { 200000 }, "r\t0\tcdna\t100\t10M\tACGTACGTAC", "s\t0\tcdna\t350\t4M\tACGT",
				"t\t0\tcdna\t150000\t4M\tACGT", "u\t4\t*\t0\t*\tACGT");
		// 150000 lies in bin 1, which holds no annotation
		assertEquals("100\nGENE1\nFound: GENE1 (G1) chr1, 1 transcript(s)\nT1 + 1:10-50\n350\nGENE2\nFound: null\n150000\n",
				TestFiles.stdout(() -> TestCDNA.main(new String[0])));
	}
}
