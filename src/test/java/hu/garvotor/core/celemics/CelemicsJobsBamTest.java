/*
 * Collapses read pairs by their UMI barcode into one consensus record: the test builds a genome
 * with two KIT exons, writes an empty BAM and a BAM of two pairs sharing one barcode, runs
 * CelemicsPlasmaRemover, and checks the single record written.
 */
package hu.garvotor.core.celemics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import htsjdk.samtools.SAMRecord;
import hu.garvotor.core.bam.BamTools;
import hu.garvotor.core.bam.BamToolsBamTest;
import hu.garvotor.core.genome.GenomeTest;

class CelemicsJobsBamTest {
	@Test
	void celemicsPlasmaRemoverWritesOneConsensusPerUmiGroup() throws Exception {
		String e = "\t.\t+\t.\tgene_id \"G\"; gene_name \"KIT\"; transcript_id \"T\"; exon_number ";
		// exons 1500 apart: their 1000-padded regions overlap over 1600-2100, where the reads lie
		GenomeTest.build("d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Genomes\\homo_sapiens\\release-95 - homo sapiens.zgenome",
				"h", ">4\n" + "ACGT".repeat(10), "4\ts\texon\t1000\t1100" + e + "\"1\";\n4\ts\texon\t2600\t2700" + e + "\"2\";");
		String dir = "w:\\OneDrive - Example Lab\\NGS eXplorer Cloud OD\\workspace\\-=2021=-\\2021-08-";
		String[] c = { "4" };
		int[] l = { 5000 };
		// This BAM has no records.
		BamToolsBamTest.writeBam(dir + "11\\Celemics Plasma Panel\\B267_S123.bam", c, l);
		String s = "ACGTACGTACGTACG";
		String[] reads = new String[4];
		for (int i = 0; i < 2; i++) {
			// Names differ in one field; the text after the space gives mate number and the
			// barcode later expected in MC.
			String name = "M1:7:FC:1:11:" + (100 + i) + ":200 ";
			// Mate 1 covers 1700-1709 with bases 0-9 of s; mate 2, flagged reverse, covers
			// 1705-1714 with bases 5-14.
			reads[2 * i] = name + "1:N:0:CGAATCGA+ATGGCGCA\t0\t4\t1700\t10M\t" + s.substring(0, 10);
			// the second pair's mate 2 disagrees at 1705
			reads[2 * i + 1] = name + "2:N:0:CGAATCGA+ATGGCGCA\t16\t4\t1705\t10M\t" + (i == 0 ? s.substring(5) : "A" + s.substring(6));
		}
		BamToolsBamTest.writeBam(dir + "18\\Celemics Plasma Panel\\B384_S28.bam", c, l, reads);
		CelemicsPlasmaRemover.main(new String[0]);
		List<SAMRecord> out = new BamTools("y:\\temp workspace\\temp\\B384_UMI_REMOVED_hq_reads_ver2_S28.bam").getAllReadIterator().toList();
		assertEquals(1, out.size());
		// At 1705 three reads give C against one A, so the consensus is all 15 bases of s from
		// 1700.
		assertEquals(s, out.get(0).getReadString());
		assertEquals(1700, out.get(0).getAlignmentStart());
		assertEquals("CGAATCGA+ATGGCGCA", out.get(0).getAttribute("MC"));
	}
}
