/*
 * Runs three file jobs against files at their fixed paths. One merges lane files per sample into
 * one read pair, one keeps only sequence lines, and one matches file names against a prefix table.
 */
package hu.garvotor.core.fastqtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;

/** FastqFolderMerger, FastqToPlainText and FileRenamer. */
class FastqToolsJobsFileIoTest {
	@Test
	void fastqFolderMerger() throws Exception {
		String dir = "w:\\FASTQ\\-= Fastq 2020 =-\\temp\\/run1/";
		TestFiles.write(dir + "A_S1_L002_R1_001.fastq.gz", "@a2", "CC", "+", "II");
		TestFiles.write(dir + "A_S1_L002_R2_001.fastq.gz", "@a2", "GG", "+", "II");
		// This R1 file ends with an extra empty line, and the merged output still has no blank
		// record.
		TestFiles.write(dir + "A_S1_L001_R1_001.fastq.gz", "@a1", "AA", "+", "II", "");
		TestFiles.write(dir + "A_S1_L001_R2_001.fastq.gz", "@a1", "TT", "+", "II");
		TestFiles.write(dir + "B_S2_L001_R1_001.fastq", "@b1", "AC", "+", "II");
		TestFiles.write(dir + "B_S2_L001_R2_001.fastq", "@b1", "GT", "+", "II");
		// Sample C has only an R1 file, and none of its reads appear in the merged output.
		TestFiles.write(dir + "C_S3_L001_R1_001.fastq", "@c1", "AC", "+", "II");
		TestFiles.write(dir + "notes.txt", "x");
		String out = TestFiles.stdout(() -> FastqFolderMerger.main(new String[0]));
		String base = "w:\\FASTQ\\-= Fastq 2020 =-\\DG pl\\run1_S0_L001_R";
		// Lane 1 comes before lane 2 within sample A, then sample B follows. The text file is
		// ignored.
		assertEquals("@a1\nAA\n+\nII\n@a2\nCC\n+\nII\n@b1\nAC\n+\nII\n", TestFiles.read(base + "1_001.fastq.gz"));
		assertEquals("@a1\nTT\n+\nII\n@a2\nGG\n+\nII\n@b1\nGT\n+\nII\n", TestFiles.read(base + "2_001.fastq.gz"));
		assertTrue(out.startsWith("run1\n\tA\n\t\t"), out);
	}

	@Test
	void fastqToPlainText() throws Exception {
		TestFiles.write("w:\\FASTQ\\-= Fastq 2020 =-\\Miseq-2020-05-22\\COVID\\COVID60_S114_L001_R2_001.fastq.gz",
				"@r1", "ACGT", "+", "IIII", "@r2", "GGA", "+", "III");
		FastqToPlainText.main(new String[0]);
		// Only the sequence line of each record is written, one per line.
		assertEquals("ACGT\nGGA\n", TestFiles.read("y:\\temp workspace\\InSilico\\Mikrobiom COVID60.dat"));
	}

	@Test
	void fileRenamer() throws Exception {
		// Each line of the rename table is a file-name prefix, a tab and the new name.
		TestFiles.write("d:\\munkák\\2020-04\\átnevezni.txt", "S1_\tNew1", "S2_\tNew2");
		String dir = "w:\\FASTQ\\-= Fastq 2020 =-\\MiSeq-2020-04-15\\/";
		TestFiles.write(dir + "S1_x.fastq.gz", "");
		TestFiles.write(dir + "S3_y.fastq.gz", "");
		String out = TestFiles.stdout(() -> FileRenamer.main(new String[0]));
		// A file whose name starts with a listed prefix is printed with that prefix on the next
		// tab-indented line.
		assertTrue(out.contains(dir + "S1_x.fastq.gz\n\tS1_\n"), out);
		// A file matching no prefix is still printed, but with nothing under it.
		assertTrue(out.contains(dir + "S3_y.fastq.gz\n"), out);
		// No file starts with S2_, so that table entry is never shown.
		assertFalse(out.contains("\tS2_"), out);
	}
}
