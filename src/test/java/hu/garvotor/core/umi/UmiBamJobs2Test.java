/*
 * Writes a target list and a BAM of mate pairs, then runs CountUmiTargets. It checks the printed
 * pair counts and that the UMI BAM the job writes is empty.
 */
package hu.garvotor.core.umi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;
import hu.garvotor.core.bam.BamTools;
import hu.garvotor.core.bam.BamToolsBamTest;

/** CountUmiTargets pairs the targets of the two mates of each read. */
class UmiBamJobs2Test {
	@Test
	void countUmiTargetsCountsTargetPairs() throws Exception {
		// T3, at 10–20, lies inside T1, at 1–50.
		TestFiles.write("d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Targets\\2018-03-01 - ÖsszesítettPrimerszet.target",
				"c\t1\t50\tT1", "c\t100\t150\tT2", "c\t10\t20\tT3");
		// Each entry is name, mate and position. p and s land in T1 and then T2, q lands in T1 and
		// then in no target, and r lands in no target and then in T2.
		String[] s = { "p 1 10", "p 2 120", "q 1 12", "q 2 300", "r 1 300", "r 2 130", "s 1 11", "s 2 125" };
		for (int i = 0; i < s.length; i++) {
			String[] t = s[i].split(" ");
			s[i] = t[0] + ":1:f:1:1:1:1 " + t[1] + ":N:0:A\t0\tc\t" + t[2] + "\t4M\tACGT";
		}
		String dir = "y:\\Dummy Workspace\\DelMe\\";
		BamToolsBamTest.writeBam(dir + "25ciklus SE nofilter.bam", new String[] { "c" }, new int[] { 500 }, s);
		String[] out = TestFiles.stdout(() -> CountUmiTargets.main(new String[0])).split("\n");
		// The pair seen twice is printed first. Its mate-1 reads at 10 and 11 are named T1, though
		// T3 covers them too.
		assertEquals("T1 c\tT2 c\t2", out[0]);
		Arrays.sort(out);
		assertEquals(Arrays.asList("T1 c\tT2 c\t2", "T1 c\tnull\t1", "null\tT2 c\t1"), Arrays.asList(out));
		assertFalse(new BamTools(dir + "UMI\\25ciklus SE nofilter UMI.bam").getAllReadIterator().hasNext());
	}
}
