/*
 * Runs ModifierAssembly on single read pairs. R1 is overlapped with the reverse complement of R2.
 * On success R1 takes the merged sequence and qualities, and R2 keeps its own sequence. The
 * assertions read the assemblied and assemblyFailed flags that modify sets on R1.
 */
package hu.garvotor.core.fastq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.garvotor.core.fasta.ACGTSequence;

import org.junit.jupiter.api.Test;

class AssemblySequenceTest {
	/**
	 * F is a 40-base fragment; every read in these tests is cut from it or from its reverse
	 * complement.
	 */
	static final String F = "ACGTTGCAAGGCTTACCGATCGGATTCAGCTAGGTCCATG";

	static FastqRead read(String seq, String quals) {
		return new FastqRead("@r", seq, "+", quals);
	}

	static String rc(String s) {
		return new ACGTSequence(s).reverseComplement().toString();
	}

	@Test
	void overlapMergesWithQualityWinning() {
		// R1 = F[0,30) with a low-quality error at 20; R2 covers F[10,40)
		FastqRead r1 = read(F.substring(0, 20) + "A" + F.substring(21, 30), "5555555555" + "5555555555" + "#" + "555555555");
		// R2 covers F[10,40), so it overlaps R1 on the 20 bases F[10,30).
		FastqRead r2 = read(rc(F.substring(10)), "A".repeat(30));
		new ModifierAssembly(15, 15, false, false).modify(r1, r2, null);
		assertTrue(r1.assemblied && !r1.assemblyFailed);
		assertEquals(F, r1.seq);
		// In the overlap, R2's A qualities beat R1's 5s and the # at 20, so R2's base replaces the
		// error there. The result is R1's ten 5s followed by R2's thirty As.
		assertEquals("5".repeat(10) + "A".repeat(30), r1.quals);
		assertEquals(rc(F.substring(10)), r2.seq);
	}

	@Test
	void noOverlapFailsAndKeepsRead() {
		FastqRead r1 = read(F.substring(0, 20), "A".repeat(20));
		FastqRead r2 = read(rc("TTTTTGGGGGCCCCCAAAAA"), "A".repeat(20));
		// The two reads share no sequence, so the failure flag is set and R1 keeps its sequence.
		new ModifierAssembly(15, 15, false, true).modify(r1, r2, null);
		assertTrue(r1.assemblied && r1.assemblyFailed);
		assertEquals(F.substring(0, 20), r1.seq);
	}

	@Test
	void readThroughOnlyWhenAllowedAndMismatchLimit() {
		FastqRead r1 = read(F + "AGAT", "A".repeat(44));
		FastqRead r2 = read(rc("ATCT" + F), "A".repeat(44));
		// Each read runs 4 bases past the other's start. With the fourth argument true the merge
		// is cut back to F; with it false the same pair fails.
		new ModifierAssembly(15, 15, false, true).modify(r1, r2, null);
		assertFalse(r1.assemblyFailed);
		assertEquals(F, r1.seq);
		FastqRead o1 = read(F + "AGAT", "A".repeat(44));
		new ModifierAssembly(15, 15, false, false).modify(o1, r2, null);
		assertTrue(o1.assemblyFailed);
		// 20 overlapping bases, 4 of them (20 %) mismatching
		String r1seq = F.substring(0, 10) + "AAAA" + F.substring(14, 30);
		FastqRead m = read(r1seq, "A".repeat(30));
		FastqRead m2 = read(rc(F.substring(10)), "A".repeat(30));
		new ModifierAssembly(15, 15, false, false).modify(m, m2, null);
		assertTrue(m.assemblyFailed);
		// The overlap has 4 mismatches in 20 bases, 20 %. It fails with the second argument at 15
		// and passes at 20, so a rate equal to the limit is accepted.
		new ModifierAssembly(15, 20, false, false).modify(m, m2, null);
		// Qualities are equal everywhere, so R1's AAAA stays in the merge and R2 adds only
		// F[30,40).
		assertEquals(r1seq + F.substring(30), m.seq);
		assertFalse(m.assemblyFailed);
	}
}
