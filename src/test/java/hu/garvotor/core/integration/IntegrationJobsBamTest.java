/*
 * Checks two integration-site jobs. IntegrationAlign trims reads that carry a known vector end and
 * tags their headers. IntegrationSites then pairs those tagged reads, once they are written into a
 * BAM next to a one-contig FASTA and GTF, into rows of a CSV. The helper tagged calls checkSite
 * before modifyFastqRecord on a single read and formats the result as a SAM text line, so both
 * tests rely on that call order.
 */
package hu.garvotor.core.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;
import hu.garvotor.core.Counter;
import hu.garvotor.core.bam.BamToolsBamTest;
import hu.garvotor.core.fasta.ACGTSequence;
import hu.garvotor.core.fastq.FastqRead;

class IntegrationJobsBamTest {
	/** The read, trimmed and tagged by IntegrationAlign, as a BAM record line mapped at pos. */
	static String tagged(IntegrationSites.IntegrationSitesType type, String seq, char position, int pos) {
		FastqRead r = new FastqRead("r" + position, seq, "+", "I".repeat(seq.length()));
		IntegrationAlign a = new IntegrationAlign();
		a.checkSite(type, new ACGTSequence(seq), false, position, r);
		a.modifyFastqRecord(r, new Counter<String>(), new Object());
		// The CIGAR is a plain match over the trimmed length, so where the read ends on the contig
		// depends on how many bases IntegrationAlign kept.
		return r.header + "\t0\tchr\t" + pos + "\t" + r.seq.length() + "M\t" + r.seq + "\tNM:i:0";
	}

	@Test
	void integrationSitesPairsAStartWithALaterEnd() throws Exception {
		String g = "A".repeat(40);
		String fs = IntegrationSites.startSequence.toUpperCase();
		String fe = IntegrationSites.endSequence.toUpperCase();
		String start = tagged(IntegrationSites.IntegrationSitesType.FE, g + fe.substring(0, 30), 'E', 61);
		String end = tagged(IntegrationSites.IntegrationSitesType.FS, fs.substring(fs.length() - 30) + g, 'S', 150);
		// The 30 and 40 in the expected header equal the 30 site bases and the 40 genome bases
		// this read was built from.
		assertEquals("rE#START;false;30;0;40", start.split("\t")[0]);
		// with an unmapped read, which has no contig
		BamToolsBamTest.writeBam("y:\\temp workspace\\2021-03-31\\PalCs\\SUL.bam", new String[] { "chr" }, new int[] { 300 }, start, end,
				"fill\t0\tchr\t90\t70M\t" + "A".repeat(70) + "\tNM:i:0", "u\t4\t*\t0\t*\tACGT");
		TestFiles.write("w:\\Genomes\\Escherichia_coli_str_k_12_substr_mg1655.ASM584v2.dna.toplevel.fa.gz", ">chr x", "A".repeat(300));
		TestFiles.write("w:\\Genomes\\Escherichia_coli_str_k_12_substr_mg1655.ASM584v2.43.gtf.gz",
				"chr\ts\tCDS\t100\t150\t.\t-\t0\tgene_id \"g\"; gene_name \"gA\"; protein_id \"P1\"; exon_number \"1\";");
		// main reads the BAM, FASTA and GTF from the fixed paths written above and writes the CSV
		// beside the BAM.
		IntegrationSites.main(new String[0]);
		String[] rows = TestFiles.read("y:\\temp workspace\\2021-03-31\\PalCs\\SUL integrations.csv").split("\n");
		assertEquals(2, rows.length);
		// The start read maps at 61 and keeps 40 bases, so it ends at 100, and the end read sits
		// at 150, which gives the region 100 to 150, 51 bases, the same span as the CDS. On the
		// minus strand the all-A contig reads as 51 Ts.
		assertEquals("chr\t100\t150\t51\t0\t1\t1\t1,04\tgA exon1\tP1\t51/48\t106,25\t\t\t\t-\t" + "T".repeat(51) + "\t" + "F".repeat(17), rows[1]);
	}

	@Test
	void integrationAlignKeepsTheBestHitWithEnoughBasesAfterIt() {
		String fs = IntegrationSites.startSequence.toUpperCase();
		String x = "CATGCATTGACCTAGG";
		// the site's last 30 bases start the read, its last 20 start the reverse complement
		String seq = fs.substring(fs.length() - 30) + x + new ACGTSequence(fs.substring(fs.length() - 20)).reverseComplement();
		FastqRead r = new FastqRead("r", seq, "+", "I".repeat(seq.length()));
		IntegrationAlign a = new IntegrationAlign();
		a.checkSite(IntegrationSites.IntegrationSitesType.FS, new ACGTSequence(seq), false, 'S', r);
		// Both strands are offered. The expected header shows the forward hit kept, with all 36
		// bases after the site.
		a.checkSite(IntegrationSites.IntegrationSitesType.FS, new ACGTSequence(seq).reverseComplement(), true, 'S', r);
		a.modifyFastqRecord(r, new Counter<String>(), new Object());
		assertEquals("r#END;false;30;0;36 " + seq.substring(30), r.header + " " + r.seq);
		// only 5 bases after the site: left as it is
		r = new FastqRead("s", seq.substring(0, 35), "+", "I".repeat(35));
		a = new IntegrationAlign();
		a.checkSite(IntegrationSites.IntegrationSitesType.FS, new ACGTSequence(r.seq), false, 'S', r);
		a.modifyFastqRecord(r, new Counter<String>(), new Object());
		// Both the header and the sequence come back unchanged, so too few following bases means
		// no tag and no trim.
		assertEquals("s " + seq.substring(0, 35), r.header + " " + r.seq);
	}
}
