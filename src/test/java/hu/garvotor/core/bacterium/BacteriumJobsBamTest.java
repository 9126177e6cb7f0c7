/*
 * Writes a two-contig BAM and checks what CollectScaffoldEnds prints: per contig, reads counted
 * near its start (s) and its end (e), then each read name found at two ends.
 */
package hu.garvotor.core.bacterium;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;
import hu.garvotor.core.bam.BamToolsBamTest;

class BacteriumJobsBamTest {
	@Test
	void collectScaffoldEndsLinksReadsTouchingTwoEnds() throws Exception {
		BamToolsBamTest.writeBam("y:\\Dummy Workspace\\'Sample'\\K1 v3.bam", new String[] { "k1", "k2" }, new int[] { 200, 200 },
				"a\t0\tk1\t1\t10M\tACGTACGTAC", "c\t0\tk1\t45\t20M\t" + "A".repeat(20), "b\t0\tk1\t100\t10M\tACGTACGTAC",
				"a\t0\tk2\t195\t6M\tACGTAC");
		String out = TestFiles.stdout(() -> CollectScaffoldEnds.main(new String[0]));
		// On k1, a (pos 1) and c (pos 45) count at the start and b (pos 100) at neither end; a
		// also reaches k2's last base, linking k1S with k2E.
		assertEquals("k1 200 s: 2 e: 0\nk2 200 s: 0 e: 1\na k1S, k2E\n", out);
	}
}
