package hu.garvotor.core.sedumi;

import static hu.garvotor.core.bam.BamToolsBamTest.writeBam;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;

/** Job test of SEDUMI_Distance. */
class SedumiBamJobsTest {
	@Test
	void sedumiDistance() throws Exception {
		String r = "\t0\t17\t", m = "\t10M\tACGTACGTAC";
		// in the window: a, b, c (longer DA) and d without DA; e lies before it
		writeBam("w:\\OneDrive\\NGS Explorer New\\workspace\\-=2020=-\\2020-11-25\\Spex\\T2007-proszSPEX.SEDUMI.bam", new String[] { "17" },
				new int[] { 50000000 }, "e" + r + "49619000" + m + "\tDA:Z:TTTT", "a" + r + "49619195" + m + "\tDA:Z:AAAA",
				"b" + r + "49619300" + m + "\tDA:Z:AAAT", "d" + r + "49619310" + m, "c" + r + "49619350" + m + "\tDA:Z:AATTG");
		// The distance is the mismatch count over the shorter DA: AAAA against AATTG differs at 2
		// of 4 places, and AAAT against AATTG at 1.
		String printed = TestFiles.stdout(() -> SEDUMI_Distance.main(new String[0]));
		// pairs a-b 1, a-c 2, b-c 1, each counted from both reads
		assertEquals("4\n1\t4\n2\t2\n", printed);
	}
}
