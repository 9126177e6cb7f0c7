/*
 * Builds genome fixtures at the fixed genome path and small BAMs, runs ClearBamsForPrenatal,
 * ComputePeaks and TrisomySearcher, and checks the BAM, printed lines or workbook rows each one
 * leaves. clearedBam empties the cleared folder and writes one BAM there, which the last two tests
 * read. The first test's output lands in that same folder.
 */
package hu.garvotor.core.prenatal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;
import hu.garvotor.core.bam.BamTools;
import hu.garvotor.core.bam.BamToolsBamTest;
import hu.garvotor.core.excel.Sheets;
import hu.garvotor.core.genome.GenomeTest;

/** ClearBamsForPrenatal, ComputePeaks and TrisomySearcher on small BAMs. */
class PrenatalBamJobs2Test {
	static final String G95 = "d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Genomes\\homo_sapiens\\release-95 - homo sapiens.zgenome";
	static final String CLEARED = "y:\\Dummy Workspace\\PrenatalCleared\\";

	/** The one BAM of the cleared folder: reads at 200, 300, 500000 (on the 500 kb edge), 700000 and 1100000 of contig 21. */
	static void clearedBam() {
		// listFiles gives null when the folder does not exist, so null is read as no files.
		File[] old = new File(CLEARED).listFiles();
		for (File f : old == null ? new File[0] : old) f.delete();
		String[] r = { "200", "300", "500000", "700000", "1100000" };
		for (int i = 0; i < r.length; i++) r[i] = "r" + i + "\t0\t21\t" + r[i] + "\t4M\tACGT";
		BamToolsBamTest.writeBam(CLEARED + "/0_s.bam", new String[] { "21" }, new int[] { 4000000 }, r);
	}

	@Test
	void clearBamsKeepsReadsWithExactlyOneDifference() throws Exception {
		// Contig 1 is ACGT five times, 20 bases in all.
		GenomeTest.build(G95, "h", ">1\n" + "ACGT".repeat(5), null);
		// Against that reference, one differs only in its last base, zero matches exactly, and two
		// differs in two bases. del matches on both sides of a one-base deletion, sec is
		// secondary, and u is unmapped.
		BamToolsBamTest.writeBam("y:\\Dummy Workspace\\Prenatal\\/s985.bam", new String[] { "1" }, new int[] { 20 },
				"one\t0\t1\t1\t10M\tACGTACGTAA", "zero\t0\t1\t2\t10M\tCGTACGTACG", "two\t0\t1\t3\t10M\tAAACGTACGT",
				"del\t0\t1\t4\t4M1D4M\tTACGACGT", "sec\t256\t1\t5\t10M\tACGTACGTAA", "u\t4\t*\t0\t*\tACGT");
		ClearBamsForPrenatal.main(new String[0]);
		ArrayList<String> names = new ArrayList<>();
		new BamTools(CLEARED + "1_s985.bam").getAllReadIterator().forEachRemaining(r -> names.add(r.getReadName()));
		assertEquals(List.of("one", "del"), names);
	}

	@Test
	void computePeaksCountsWholeBinsOnly() throws Exception {
		// Contig 21 has 1,200,000 bases and is followed by 24 four-base contigs.
		StringBuilder fa = new StringBuilder(">21\n" + "ACGT".repeat(300000));
		for (int i = 1; i < 25; i++) fa.append("\n>c" + i + "\nACGT");
		GenomeTest.build(G95, "h", fa.toString(), null);
		clearedBam();
		ComputePeaks.main(new String[0]);
		String x = "D:/4/test21trisomy.xlsx";
		assertEquals("\t0_s.bam", Sheets.row(x, "test", 0, 2));
		assertEquals("21 bin 0\t3", Sheets.row(x, "test", 1, 2));
		assertEquals("21 bin 1\t2", Sheets.row(x, "test", 2, 2));
		// Row 3 is empty, so no further bin row follows the two rows of contig 21, and the five
		// reads split 3 and 2 between them.
		assertEquals("\t", Sheets.row(x, "test", 3, 2));
	}

	@Test
	void trisomySearcherBinsTheTemplateRegions() throws Exception {
		clearedBam();
		// Both template rows share their first three fields. Their last three fields name a region
		// on 21 from 700000 to 1100000 and a region on 13 from 1 to 10.
		TestFiles.write("d:\\NGS eXplorer Reloaded Source\\NGS eXplorer Dummy\\src\\hu\\garvotor\\core\\prenatal\\trisomyTemplate.csv",
				"21\t100\t3600000\t21\t700000\t1100000", "21\t100\t3600000\t13\t1\t10");
		String out = TestFiles.stdout(() -> TrisomySearcher.main(new String[0]));
		// Each template row prints one line. For the region on 21 there are 5 reads, 2 of them
		// (700000 and 1100000) in the region, and 5 / 2 = 2.5. The region on 13 holds none, so 5 /
		// 0 prints Infinity.
		assertTrue(out.endsWith("5 2 2.5\n5 0 Infinity\n"), out);
		String x = "D:/4/results.xlsx";
		assertEquals("\t\t0_s", Sheets.row(x, "Run3", 0, 3));
		// Rows 1 to 8 are the eight 500,000-base windows of the 4,000,000 bases of contig 21. The
		// first window holds the reads at 200, 300 and 500000.
		assertEquals("21:0-500000\t\t3", Sheets.row(x, "Run3", 1, 3));
		assertEquals("21:3500000-4000000\t\t0", Sheets.row(x, "Run3", 8, 3));
		// Row 10 is the region's window from 1000000, which holds the read at 1100000; row 11 is
		// the window of the region on 13.
		assertEquals("21:1000000-1500000\t\t1", Sheets.row(x, "Run3", 10, 3));
		assertEquals("13:0-500000\t\t0", Sheets.row(x, "Run3", 11, 3));
	}
}
