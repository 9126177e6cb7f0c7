/*
 * Runs BreseqCoverage on one four-row coverage table for sample s1 and contig NC_1, and checks its
 * summary line.
 */
package hu.garvotor.core.align;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;

/** BreseqCoverage: depth classes, percents and average of one coverage table. */
class BreseqJobFileIoTest {
	@Test
	void breseqCoverage() throws Exception {
		// depths (columns 0+1+4+5): 0, 5, 20, 101
		TestFiles.write("y:\\Dummy\\PalCS\\/s1/08_mutation_identification/NC_1.coverage.tab", "top\tbot\tx\ty\tu\tv",
				"0\t0\t9\t9\t0\t0", "1\t2\t9\t9\t1\t1", "10\t10\t9\t9\t0\t0", "30\t30\t9\t9\t20\t21");
		String out = TestFiles.stdout(() -> BreseqCoverage.main(new String[0]));
		// 31,5 is (0+5+20+101)/4; each depth is one of four rows, so each class that holds one
		// shows 25,00 percent, with a comma as the decimal separator.
		assertTrue(out.contains("\ns1\tNC_1\t1\t1\t0\t1\t0\t0\t1\t25,00\t25,00\t0,00\t25,00\t0,00\t0,00\t25,00\t4\t31,5\t-\t1,5873015873015872\n"), out);
	}
}
