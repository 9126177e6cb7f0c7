/*
 * Each test writes a small BAM, from tab-separated rows of name, flag, contig, position, CIGAR and
 * sequence, or a text input at the fixed path a job reads. It then runs the job's main and reads
 * the output back by path. The names helper lists a BAM's read names in file order, so checks on
 * it test both which records survive and their order.
 */
package hu.garvotor.core.mateslajos;

import static hu.garvotor.core.bam.BamToolsBamTest.writeBam;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import htsjdk.samtools.SAMRecordIterator;
import hu.garvotor.TestFiles;
import hu.garvotor.core.bam.BamTools;

import org.junit.jupiter.api.Test;

/** Job tests of the mateslajos jobs that read or write BAM files (and MusIntegrationSites). */
class MateslajosBamJobsTest {
	static final String[] C = { "c" };
	static final int[] L = { 1000 };
	/**
	 * Sixty bases whose suffixes give reads of the length the CIGAR needs, for example
	 * substring(50) for 10M.
	 */
	static final String S60 = "ACGT".repeat(15);

	/**
	 * Joins the read names of every record in the BAM's own order with commas.
	 */
	static String names(String bam) {
		ArrayList<String> ret = new ArrayList<>();
		SAMRecordIterator it = new BamTools(bam).getAllReadIterator();
		while (it.hasNext()) ret.add(it.next().getReadName());
		return String.join(",", ret);
	}

	@Test
	void collectBamToFastq() throws Exception {
		// b maps forward at 20, a maps reverse (flag 16) at 10, and u is unmapped (flag 4).
		writeBam("y:\\temp workspace\\Jane Doe\\SB3362maj_CUTTED norcomm and others.bam", C, L, "b\t0\tc\t20\t4M\tTTGA", "a\t16\tc\t10\t3M\tACG",
				"u\t4\t*\t0\t*\tCC");
		CollectBamToFastq.main(new String[0]);
		// All three reads appear, a before b. The reverse read keeps its stored bases unchanged,
		// and every quality is written as A.
		assertEquals("@a\nACG\n+\nAAA\n@b\nTTGA\n+\nAAAA\n@u\nCC\n+\nAA\n",
				TestFiles.read("w:\\FASTQ\\-= Fastq 2021 =-\\Jane Doe\\SB3362maj_CUTTED_NorcommAndOthers_S1_L001_R1_001.fastq.gz"));
	}

	@Test
	void collectHotReginsToFastq() throws Exception {
		String[] c = { "2", "9", "14" };
		int[] l = { 99000000, 9000000, 29000000 };
		writeBam("y:\\temp workspace\\Jane Doe\\SB3362maj_CUTTED.bam", c, l);
		// The first BAM is empty. Here a and s lie on contig 2, o lies on 9, a appears again as a
		// secondary record (256) on 14, and d maps reverse on 14.
		writeBam("y:\\temp workspace\\Jane Doe\\SB3362maj_CUTTED_removed good.bam", c, l, "a\t0\t2\t98661990\t60M\t" + S60,
				"s\t0\t2\t98662100\t40M\t" + S60.substring(20), "o\t0\t9\t100\t60M\t" + S60, "a\t256\t14\t19415000\t60M\t" + S60,
				"d\t16\t14\t19419990\t60M\t" + S60);
		CollectHotReginsToFastq.main(new String[0]);
		String q = "\n+\n" + "A".repeat(60) + "\n";
		// Only a from contig 2 and d from contig 14 come out; s, o and the secondary copy of a do
		// not. Each header names the contig as chrN.
		assertEquals("@a chr2 1\n" + S60 + q + "@d chr14 1\n" + S60 + q,
				TestFiles.read("w:\\FASTQ\\-= Fastq 2021 =-\\Jane Doe\\SB3362maj_CUTTED_Hot_region_30bp_chr2_S1_L001_R1_001.fastq.gz"));
	}

	@Test
	void gtfFeatureCollector() throws Exception {
		String g = "\t.\t+\t.\tgene_id \"G1\"; gene_name \"g\";";
		// Contig 1 has a gene at 100 to 500 with exons at 100–150 and 400–500, and a CDS at
		// 120–140 inside the first exon.
		TestFiles.write("w:\\Genomes\\Mouse\\Mus_musculus.GRCm38.102.gtf.gz", "#!genome", "1\te\tgene\t100\t500" + g, "1\te\texon\t100\t150" + g,
				"1\te\tCDS\t120\t140" + g, "1\te\texon\t400\t500" + g);
		// the reverse read's 5' end is 129 (in the CDS); its start, 90, lies before the gene
		writeBam("y:\\temp workspace\\Jane Doe\\SB3362maj_CUTTED_removed good.bam", new String[] { "1", "2" }, new int[] { 1000, 1000 },
				"r\t16\t1\t90\t40M\t" + S60.substring(20), "n\t0\t2\t5\t4M\tACGT");
		String out = TestFiles.stdout(() -> GTF_FeatureCollector.main(new String[0]));
		assertTrue(out.contains("exon site 1\n") && out.contains("Gene\t1\n") && out.contains("Exons\t1\n") && out.contains("CDS\t1\n"), out);
		// Read n lies on contig 2, which the GTF lacks, so it is the one read counted under no
		// annotation.
		assertFalse(out.contains("Intergenic") || out.contains("Intronic"), out);
		// the final tally, after the last read
		assertTrue(out.contains("No annotation chr\t1"), out);
	}

	@Test
	void musIntegrationSites() throws Exception {
		String dir = "w:\\-= Munka =-\\Nagy Anna\\Eg\u00e9r transzpozon\\PB Results\\/";
		// Contig 1 has seven sites from 100 to 30000, and contig 2 has four sites 10 bases apart.
		TestFiles.write(dir + "S1_a.integrations.tsv", "chr\tstart\tstrand\tcount\tbig\tsmall", "1\t100\t+\t3\tn\tn", "1\t2000\t-\t1\tn\ty",
				"1\t3000\t+\t9\ty\tn", "1\t6000\t+\t1\tn\tn", "1\t10000\t+\t1\tn\tn", "1\t14000\t+\t1\tn\tn", "1\t30000\t+\t1\tn\tn",
				"2\t10\t+\t1\tn\tn", "2\t20\t+\t1\tn\tn", "2\t30\t+\t1\tn\tn", "2\t40\t+\t1\tn\tn");
		MusIntegrationSites.main(new String[0]);
		// There is one region, on contig 1 from 100 to 14000, counting 5 of the six sites in that
		// span. The site at 30000 lies 16000 past 14000, outside the region, and contig 2 gives no
		// row.
		assertEquals("Chromosome\tStart\tEnd\tIntsites\n1\t100\t14000\t5\n", TestFiles.read(dir + "S1_a.hotregionAlt.tsv"));
	}

	@Test
	void removeBadAlignments() {
		String in = "y:\\Dummy Workspace\\BWA mikrobiomok\\Bacterium\\1053636529_7.rebased";
		// clip5 has 5 soft-clipped bases and clip6 has 6, each with 10 aligned; indel maps reverse
		// with a 2-base deletion, and u is unmapped. Only ok, clip5 and indel are expected to
		// remain.
		writeBam(in + ".bam", C, L, "ok\t0\tc\t10\t10M\t" + S60.substring(50), "clip5\t0\tc\t20\t5S10M\t" + S60.substring(45),
				"clip6\t0\tc\t30\t6S10M\t" + S60.substring(44), "indel\t16\tc\t40\t4M2D4M\tACGTACGT", "u\t4\t*\t0\t*\tAC");
		RemoveBadAlignments.main(new String[0]);
		// on Linux the whole input path is the file name
		assertEquals("ok,clip5,indel", names("y:\\Dummy Workspace\\BWA mikrobiomok Clear\\" + in + " bacterium mm5.temp.bam"));
	}

	@Test
	void removeR1FromBam() {
		String n = "M:1:FC:1:11:5:";
		// The names differ after the space: 7 has mates 1 and 2, 8 has only mate 2, and 9 has only
		// mate 1.
		writeBam("y:\\temp workspace\\Demo User\\SB3362maj.bam", C, L, n + "7 1:N:0:AC\t0\tc\t10\t4M\tACGT", n + "7 2:N:0:AC\t16\tc\t50\t4M\tACGT",
				n + "8 2:N:0:AC\t0\tc\t60\t4M\tACGT", n + "9 1:N:0:AC\t0\tc\t70\t4M\tACGT");
		RemoveR1FromBam.main(new String[0]);
		// Only the mate-2 records stay, in input order, whether or not their mate 1 is present.
		assertEquals(n + "7 2:N:0:AC," + n + "8 2:N:0:AC", names("y:\\temp workspace\\Demo User\\SB3362maj_OnlyR2.bam"));
	}

	@Test
	void selectMultimappings() {
		// Flags: p is primary, s secondary (256), x supplementary (2048), t secondary and reverse
		// (256 + 16 = 272), and u unmapped.
		writeBam("y:\\temp workspace\\Demo User2\\MouseRepeatMap100.bam", C, L, "p\t0\tc\t10\t4M\tACGT", "s\t256\tc\t20\t4M\tACGT",
				"x\t2048\tc\t30\t4M\tACGT", "t\t272\tc\t40\t4M\tACGT", "u\t4\t*\t0\t*\tAC");
		SelectMultimappings.main(new String[0]);
		// Only the secondary records remain; the supplementary x does not.
		assertEquals("s,t", names("y:\\temp workspace\\Demo User2\\MouseRepeatMap_100_repeat.bam"));
	}
}
