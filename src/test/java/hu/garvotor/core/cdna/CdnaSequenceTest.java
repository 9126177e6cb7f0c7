/*
 * Runs CDNA_ToGenomeConverter on a two-record cDNA FASTA, then checks the printed total, the
 * annotation map saved as XML and the collected FASTA written by createGenome.
 */
package hu.garvotor.core.cdna;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hu.garvotor.TestFiles;
import hu.garvotor.core.io.XmlStream;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class CdnaSequenceTest {
	@Test
	@SuppressWarnings("unchecked")
	void cdnaToGenomeConverter() throws Exception {
		// Records of 10 and 5 bases, one on a chromosome and one on a scaffold.
		TestFiles.write("w:\\Genomes\\homo_sapiens\\release 104\\Homo_sapiens.GRCh38.cdna.all.fa.gz",
				">ENST01.1 cdna chromosome:GRCh38:1:1:10:1 gene:ENSG1.1 gene_biotype:pc transcript_biotype:pc gene_symbol:ABC", "ACGTACGTAC",
				">ENST02.2 cdna scaffold:GRCh38:KI1:1:5:1 gene:ENSG2.1 gene_biotype:pc transcript_biotype:pc gene_symbol:XYZ description:x", "GGCCA");
		String printed = TestFiles.stdout(() -> CDNA_ToGenomeConverter.main(new String[0]));
		// 15 matches 10 + 5 bases.
		assertEquals("15", printed.trim());
		String xml = TestFiles.read("D:\\5\\Homo_sapiens.GRCh38.cdna.all.annotations.gz").trim();
		HashMap<Integer, ArrayList<CDNA_ToGenomeConverter.CDNA_Annotation>> ann = (HashMap<Integer, ArrayList<CDNA_ToGenomeConverter.CDNA_Annotation>>) new XmlStream().fromXML(xml);
		assertEquals(1, ann.size());
		StringBuilder b = new StringBuilder();
		for (CDNA_ToGenomeConverter.CDNA_Annotation a : ann.get(0)) {
			b.append(a.id + " " + a.name + " " + a.from + "-" + a.to + ";");
		}
		// Each cDNA follows a 60-base gap: ENST01 at 60-70, then 70 + 60 gives ENST02 at 130-135;
		// version suffixes are dropped.
		assertEquals("ENST01 ABC 60-70;ENST02 XYZ 130-135;", b.toString());
		// createGenome lays the cDNAs out where the annotations put them
		new CDNA_ToGenomeConverter().createGenome();
		String n = "N".repeat(60);
		// Newlines are removed before comparing, so line wrapping does not matter; N runs of 60
		// flank both sequences.
		assertEquals(">CDS all collected" + n + "ACGTACGTAC" + n + "GGCCA" + n,
				TestFiles.read("w:\\Genomes\\homo_sapiens\\release 104\\Homo_sapiens.GRCh38.cdna.all.collected.fasta.gz").replace("\n", ""));
	}
}
