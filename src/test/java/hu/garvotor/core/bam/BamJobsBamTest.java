/*
 * Job tests for four BAM tools. Each writes its inputs (BAMs, genome zips, a target list) at fixed
 * paths, runs the job's main with no arguments, then checks the printed text or the file made.
 */
package hu.garvotor.core.bam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;
import hu.garvotor.core.genome.GenomeTest;

class BamJobsBamTest {
	/**
	 * Genome path used by two tests; each writes its own content there first, so order between
	 * them does not matter.
	 */
	static final String G95 = "d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Genomes\\homo_sapiens\\release-95 - homo sapiens.zgenome";

	@Test
	void ctmcProblemMatchesMCHalves() throws Exception {
		String dir = "w:\\OneDrive\\NGS Explorer New\\workspace\\-=2021=-\\2021-01-27\\";
		String[] c = { "c" };
		int[] l = { 100 };
		BamToolsBamTest.writeBam(dir + "B375-splex.bam", c, l);
		BamToolsBamTest.writeBam(dir + "B377T-splex.bam", c, l);
		// The MC tags of a and b hold the same two halves in swapped order, and GTT is the reverse
		// complement of AAC; n has no MC tag, matching the total of 2.
		BamToolsBamTest.writeBam(dir + "B388-splex.bam", c, l, "a\t0\tc\t1\t4M\tACGT\tMC:Z:AAC+GTT", "b\t0\tc\t5\t4M\tACGT\tMC:Z:GTT+AAC",
				"n\t0\tc\t9\t4M\tACGT");
		assertEquals("2\nF in R: 2\nF reverse in R: 0\nF complementer in R: 0\nF reverse complementer in R: 2\nF reverse in F: 0\n"
				+ "F complementer in F: 0\nF reverse complementer in F: 2\n", TestFiles.stdout(() -> CTMC_problem.main(new String[0])));
	}

	@Test
	void errorRateCTCountsMatchesOverTheTarget() throws Exception {
		StringBuilder ref = new StringBuilder();
		// Base at genome position p is "ACGT"[p % 4], for the 1000 positions 55181001 to 55182000.
		for (int p = 55181001; p <= 55182000; p++) ref.append("ACGT".charAt(p % 4));
		// a genome holding only the 1000-base block of contig 7 that the target lies in
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(G95))) {
			z.putNextEntry(new ZipEntry("boundaries.tsv"));
			z.write("#blockSize\t1000\n7\t55200000\t0\n".getBytes());
			z.putNextEntry(new ZipEntry("sequence_0_55181.dna"));
			z.write(ref.toString().getBytes());
		}
		// String index 299 is position 55181300, the record's start, so read holds the reference
		// over 60M with base 10 changed: 59 of 60 match.
		char[] read = ref.substring(299, 359).toCharArray();
		read[10] = read[10] == 'A' ? 'C' : 'A';
		BamToolsBamTest.writeBam("d:\\NGS eXplorer source\\NGS eXplorer GUI\\workspace\\2021-04-28\\/s.bam", new String[] { "7" },
				new int[] { 55200000 }, "r\t0\t7\t55181300\t60M\t" + new String(read), "short\t0\t7\t55181300\t10M\tACGTACGTAC");
		// The output file appears in the working directory under a name beginning with the literal
		// text D:\5\, so it is found by diffing directory listings.
		List<String> before = Arrays.asList(new File(".").list());
		ErrorRate_CT.main(new String[0]);
		ArrayList<String> made = new ArrayList<>(Arrays.asList(new File(".").list()));
		made.removeIf(n -> before.contains(n) || !n.startsWith("D:\\5\\"));
		// Row for sample s: 59/60 bases, 98,33333 percent with a comma separator; the 10-base read
		// "short" would have made it 69/70, so it is not counted.
		assertTrue(TestFiles.read(made.get(0)).contains("\ns\t59/60\t98,33333\n"));
	}

	@Test
	void removeTTAADropsPolyAAndPolyTReads() throws Exception {
		GenomeTest.build("d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Genomes\\Mus_musculus\\Mus musculus GRCm39 primary assembly SB&PB (v104).zgenome",
				"mouse", ">1\n" + "ACGT".repeat(5), null);
		// Both genome files exist, and the output header is expected to name human.
		GenomeTest.build(G95, "human", ">1\n" + "ACGT".repeat(5), null);
		BamToolsBamTest.writeBam("y:\\temp workspace\\temp\\SampleA-L1_S17_4x5000.bam", new String[] { "1" }, new int[] { 20 },
				"k\t0\t1\t1\t10M\tACGTACGTAC", "a\t0\t1\t2\t10M\tAAAAAAAAAT", "t\t0\t1\t3\t10M\tTTTTTTTTTT");
		RemoveTTAA.main(new String[0]);
		BamTools out = new BamTools("y:\\temp workspace\\temp\\SampleA-L1_S17_4x5000_removed.bam");
		assertEquals("human", out.getGenomeName());
		ArrayList<String> names = new ArrayList<>();
		out.getAllReadIterator().forEachRemaining(r -> names.add(r.getReadName()));
		// Only k survives: a (nine A's then a T) is dropped as well as the pure poly-T read t.
		assertEquals(List.of("k"), names);
	}

	@Test
	void targetRateCTCountsOnAndOffTargetReads() throws Exception {
		TestFiles.write("d:/NGS eXplorer source/NGS eXplorer/Targets/2019-01-22 - CT panel.target", "7\t100\t200\tT1", "7\t1000\t1100\tT2");
		BamToolsBamTest.writeBam("y:\\temp workspace\\CT cikk\\Lock\\/s.bam", new String[] { "7" }, new int[] { 5000 },
				"on\t0\t7\t150\t4M\tACGT", "edge\t0\t7\t195\t10M\tACGTACGTAC", "off\t0\t7\t300\t4M\tACGT", "u\t4\t*\t0\t*\tACGT");
		// Expected: on (150) and edge (195-204, crossing T1's end) are on target, off (300) is off
		// target, and the unmapped u counts in neither.
		assertEquals("s\t2\t1\n", TestFiles.stdout(() -> TargetRate_CT.main(new String[0])));
	}
}
