package hu.garvotor.core.aligner.global;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Rules of the global aligner. */
class GlobalAlignerTest {
	@Test
	void downmostOptimalAlignment() {
		String ref = "ACGTTGCA";
		String q = "ACGTGCA";
		// The matrix has one more row and column than the sequence lengths, so m[8][7] is the full
		// score: 7 matches minus one gap of 2 gives 5.
		float[][] m = NeedlemanWunsch.computeMatrix(ref, q, 1, -1, -2);
		assertEquals(5f, m[8][7]);
		// both T's of the reference may face the gap; the downmost path takes the earlier one
		String[] rows = NeedlemanWunsch.obtainOptimalAlignmentByDownmostOrder(m, ref, q, 1, -1, -2).toString().split("\n");
		assertEquals("ACGTTGCA", rows[0]);
		assertEquals("ACG-TGCA", rows[1]);
	}
}
