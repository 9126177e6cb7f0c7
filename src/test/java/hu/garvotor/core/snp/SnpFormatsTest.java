/*
 * Writes two sample VCFs, runs ExportVCFYeast, and checks the merged sheet of the workbook it
 * leaves in the working directory.
 */
package hu.garvotor.core.snp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;
import hu.garvotor.core.excel.Sheets;

/** Job test of ExportVCFYeast. */
class SnpFormatsTest {
	@Test
	void exportVCFYeast() throws Exception {
		String dir = "w:\\-= Munka =-\\Yeast WGS\\2021-06-16\\PCRDUPremoved-Cleared\\";
		String[] head = {"##fileformat=VCFv4.2", "##FORMAT=<ID=GT,Number=1,Type=String,Description=\"g\">",
				"##FORMAT=<ID=AD,Number=R,Type=Integer,Description=\"a\">", "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\ts"};
		// AD 30,10 gives 10 alt reads of 40, or 25 %; AD 6,4 gives 4 of 10, or 40 %.
		TestFiles.write(dir + "x21-23.PCRDupremoved.Cleared_6mm.vcf.gz", String.join("\n", head), "chrI\t100\t.\tA\tG\t50\tPASS\t.\tGT:AD\t0/1:30,10",
				"chrII\t5\t.\tC\tT\t50\tPASS\t.\tGT:AD\t0/1:6,4");
		// AD 10,10 gives 50 %.
		TestFiles.write(dir + "x37-39.PCRDupremoved.Cleared_6mm.vcf.gz", String.join("\n", head), "chrI\t100\t.\tA\tG\t50\tPASS\t.\tGT:AD\t0/1:10,10");
		String prefix = "D:\\5\\UV-WT+UV-Rad5 ";
		// Earlier outputs are removed, so the first matching name after the run is this run's
		// workbook.
		for (File f : new File(".").listFiles((d, n) -> n.startsWith(prefix))) {
			f.delete();
		}
		ExportVCFYeast.main(new String[0]);
		String out = new File(".").list((d, n) -> n.startsWith(prefix))[0];
		assertEquals("contig\tstart\tREF\tAlt\tns\t" + dir + "x21-23\t" + dir + "x37-39", Sheets.row(out, "mergedData", 0, 7));
		// ns counts the samples carrying the variant, here 2, with 25 and 50.
		assertEquals("chrI\t100\tA\tG\t2\t25\t50", Sheets.row(out, "mergedData", 1, 7));
		// Only x21-23 has chrII:5, so ns is 1 and x37-39 shows 0.
		assertEquals("chrII\t5\tC\tT\t1\t40\t0", Sheets.row(out, "mergedData", 2, 7));
	}
}
