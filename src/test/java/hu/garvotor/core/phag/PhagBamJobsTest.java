/*
 * Writes a paired-end BAM and a workbook whose Viruses sheet lists phiX, then runs
 * CollectReadsFromBam. It checks the printed tally and the R1 and R2 FASTQ files the job writes.
 */
package hu.garvotor.core.phag;

import static hu.garvotor.core.bam.BamToolsBamTest.writeBam;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;

/** Job test of CollectReadsFromBam. */
class PhagBamJobsTest {
	@Test
	void collectReadsFromBam() throws Exception {
		String dir = "w:\\OneDrive - Example Org\\BioInfo Data OD\\PhageProject\\210809\\ShotgunBams\\/";
		// p and q are pairs and s is an unpaired read; the read number, 1 or 2, follows the space
		// in each name.
		String p = "M:1:FC:1:11:5:7 ", s = "M:1:FC:1:12:3:3 1:N:0:1", q = "M:1:FC:1:14:2:2 ";
		// in pair q, read 2 maps forward and first, read 1 on the reverse strand
		writeBam(dir + "S.bam", new String[] { "phiX", "other" }, new int[] { 500, 500 }, p + "1:N:0:1\t99\tphiX\t10\t5M\tACGTT",
				s + "\t0\tphiX\t20\t4M\tGGGG", p + "2:N:0:1\t147\tphiX\t40\t6M\tAACCCG\tABCDEF", "M:1:FC:1:13:1:1 1:N:0:1\t0\tother\t5\t4M\tTTTT",
				q + "2:N:0:1\t163\tphiX\t15\t5M\tAACCG\tABCDE", q + "1:N:0:1\t83\tphiX\t30\t4M\tTTGC\tFGHI");
		// The sheet lists contigs under a Contig header. Only phiX is listed, so the read on other
		// is not expected in the output.
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(dir + "S.ShotgunResult.xlsx")) {
			XSSFSheet sh = wb.createSheet("Viruses");
			sh.createRow(0).createCell(0).setCellValue("Contig");
			sh.createRow(1).createCell(0).setCellValue("phiX");
			wb.write(out);
		}
		String printed = TestFiles.stdout(() -> CollectReadsFromBam.main(new String[0]));
		assertTrue(printed.endsWith("phiX\n1 1 2 2 sok 0\n"), printed);
		String o = "w:\\OneDrive - Example Org\\BioInfo Data OD\\PhageProject\\210809\\ShotgunBamsFastq2\\S_S0_L001_R";
		// Reverse-strand reads come out reverse-complemented with their qualities reversed, so q's
		// TTGC with FGHI becomes GCAA with IHGF. p's read 1 has no quality column and comes out as
		// I. Names gain a 1 or 2, and q comes before p.
		assertEquals("@" + q + "1:N:0:1 1\nGCAA\n+\nIHGF\n@" + p + "1:N:0:1 1\nACGTT\n+\nIIIII\n", TestFiles.read(o + "1_001.fastq.gz"));
		// p's read 2, AACCCG with ABCDEF, comes out as CGGGTT with FEDCBA; the unpaired s appears
		// in neither file.
		assertEquals("@" + q + "2:N:0:1 2\nAACCG\n+\nABCDE\n@" + p + "2:N:0:1 2\nCGGGTT\n+\nFEDCBA\n", TestFiles.read(o + "2_001.fastq.gz"));
	}
}
