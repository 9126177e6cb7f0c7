/*
 * Writes a three-read BAM on chromosome 19, runs SzandiPCRTargetCleaner, and checks the printed
 * read-length counts and the reads kept in the output BAM.
 */
package hu.garvotor.core.fastqtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import htsjdk.samtools.SAMRecord;
import hu.garvotor.TestFiles;
import hu.garvotor.core.bam.BamTools;
import hu.garvotor.core.bam.BamToolsBamTest;

class FastqtoolsJobsBamTest {
	@Test
	void szandiPCRTargetCleanerKeepsReadsLongerThan430() throws Exception {
		String dir = "d:\\NGS eXplorer source\\NGS eXplorer GUI\\workspace\\2020-02-05\\";
		// exact has 430 read bases. long has 200 + 231 = 431, because the 10 deleted bases take no
		// read bases. away has 500.
		BamToolsBamTest.writeBam(dir + "/s.bam", new String[] { "19" }, new int[] { 60000000 }, "exact\t0\t19\t55115600\t430M\t" + "A".repeat(430),
				"long\t0\t19\t55115500\t200M10D231M\t" + "C".repeat(431), "away\t0\t19\t55116000\t500M\t" + "G".repeat(500));
		// Only lengths 430 and 431 are listed, one read each; away is not counted.
		assertTrue(TestFiles.stdout(() -> SzandiPCRTargetCleaner.main(new String[0])).endsWith("s.bam\n430\t1\n431\t1\n"));
		List<SAMRecord> kept = new BamTools(dir + "BoriCleared\\s.bam").getAllReadIterator().toList();
		// Only long is kept: 431 passes and 430 does not, so the bound is strict.
		assertEquals(1, kept.size());
		assertEquals("long", kept.get(0).getReadName());
	}
}
