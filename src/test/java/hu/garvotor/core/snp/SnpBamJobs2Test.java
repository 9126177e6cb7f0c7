/*
 * Builds a 10-base yeast genome fixture and writes a VCF and a BAM for every sample name at its
 * fixed folder. It then runs YeastComparison through its constructor and checks the one workbook
 * it writes.
 */
package hu.garvotor.core.snp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;
import hu.garvotor.core.bam.BamToolsBamTest;
import hu.garvotor.core.excel.Sheets;
import hu.garvotor.core.genome.GenomeTest;

/** YeastComparison: one SNP of x1-3 compared with x17-19 (read c starts after it); every other sample is empty. */
class SnpBamJobs2Test {
	@Test
	void yeastComparisonMeasuresAltPercentAndFingerprint() throws Exception {
		GenomeTest.build("d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Genomes\\saccharomyces_cerevisiae\\Saccharomyces cerevisiae S288C.zgenome",
				"y", ">I\nACGTACGTAC", null);
		// A VCF header with an AD format field and one sample column.
		String h = "##fileformat=VCFv4.2\n##FORMAT=<ID=AD,Number=R,Type=Integer,Description=\"d\">\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS";
		String w = "";
		for (String s : ("2021-06-16:x1-3 x17-19 x21-23 x37-39 2019-es:YY1 YY2 YY3 YY17 YY18 YY19 Y1 Y2 Y3 Y11 Y12 Y13 Y26 Y27 Y28 Y39 Y40 Y41 "
				+ "Y39-41 Y6-8 Y31-33 Y16-18 Y47-49 Y42-44").split(" ")) {
			// A token with a colon sets the folder for itself and for every following name up to
			// the next such token.
			if (s.contains(":")) w = "w:\\-= Munka =-\\Yeast WGS\\" + s.split(":")[0] + "\\PCRDUPremoved-Cleared\\";
			String p = w + s.replaceAll(".*:", "") + ".PCRDupremoved.Cleared_6mm.";
			// x1-3's reads carry T at position 5, where the reference has A. x17-19's reads match
			// the reference, and every other sample gets no reads.
			String r = p.endsWith("x1-3.PCRDupremoved.Cleared_6mm.") ? "ACGTTCGTAC" : p.contains("x17-19") ? "ACGTACGTAC" : null;
			// Only x1-3's VCF has a record: I:5 A>T, with depths of 2 ref and 8 alt.
			TestFiles.write(p + "vcf.gz", h + (r != null && r.contains("TT") ? "\nI\t5\t.\tA\tT\t.\t.\t.\tAD\t2,8" : ""));
			// a and b cover the whole contig; c starts at 6, so it misses position 5.
			BamToolsBamTest.writeBam(p + "bam", new String[] { "I" }, new int[] { 10 }, r == null ? new String[0] : new String[] {
					"a\t0\tI\t1\t10M\t" + r, "b\t0\tI\t1\t10M\t" + r, "c\t0\tI\t6\t5M\tAGTAC" });
		}
		// Outputs from earlier runs are named by the whole path within the working directory. They
		// are removed so that exactly one file can match after the run.
		File[] before = new File(".").listFiles((d, n) -> n.startsWith("D:\\5\\K-WT+K-Rad5 "));
		for (File f : before) f.delete();
		new YeastComparison();
		String[] x = new File(".").list((d, n) -> n.startsWith("D:\\5\\K-WT+K-Rad5 "));
		assertEquals(1, x.length);
		assertTrue(Sheets.row(x[0], "mergedData", 0, 7).endsWith("x1-3"));
		// TAC>TTC is reference bases 4 to 6 with the middle A changed to T. Both reads of x1-3
		// that cover position 5 carry T.
		assertEquals("I\t5\tA\tT\tTAC>TTC\t1\t100\t0\t100\tTRUE", Sheets.row(x[0], "mergedData", 1, 10));
		// The fingerprints sheet counts that one change.
		assertEquals("TAC>TTC\t1", Sheets.row(x[0], "fingerprints", 1, 2));
	}
}
