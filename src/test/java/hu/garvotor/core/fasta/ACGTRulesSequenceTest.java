/*
 * Exercises ACGTSequence and IUPAC through their public calls: how input letters are normalized,
 * the strand transforms, ranges and base counts, a save and load round trip, and random draws from
 * ambiguity codes. Each test builds its own sequences, so the tests share no state.
 */
package hu.garvotor.core.fasta;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.garvotor.core.bio.IUPAC;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.EnumSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ACGTRulesSequenceTest {
	@Test
	void strandsAndRanges() {
		// Input is upper-cased, and a letter outside ACGTN (here x) becomes N, so aCGTNxAAC reads
		// back as ACGTNNAAC.
		ACGTSequence s = new ACGTSequence("aCGTNxAAC");
		assertEquals("ACGTNNAAC", s.toString());
		assertEquals("GTTNNACGT", s.reverseComplement().toString());
		assertEquals("CAANNTGCA", s.reverse().toString());
		assertEquals("TGCANNTTG", s.complement().toString());
		assertEquals("CGT", s.subSequence(1, 4).toString());
		assertEquals("AAC", s.subString(6, s.length()).toString());
		// The end index 10 is past the length of 9, so the call throws instead of clipping.
		assertThrows(IndexOutOfBoundsException.class, () -> s.subSequence(5, 10));
		// The range runs from 1 up to but not including 8. That covers CGTNNAA, which gives counts
		// A=2, C=1, G=1, T=1, N=2.
		assertArrayEquals(new int[] {2, 1, 1, 1, 2}, s.fastCountACGTN(1L, 8));
	}

	@Test
	void saveAndLoad(@TempDir File dir) throws Exception {
		ACGTSequence s = new ACGTSequence();
		for (int i = 0; i < 1000; i++) {
			// i * 7 % 5 steps through 0, 2, 4, 1, 3 again and again, so the saved text mixes five
			// different codes.
			s.append(ACGT.decode(i * 7 % 5));
		}
		s.append(new ACGTSequence("GATC"));
		File f = new File(dir, "x.bwt");
		s.saveTo(f);
		try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
			ACGTSequence back = ACGTSequence.loadFrom(in);
			// 1000 single appends plus the four bases of GATC make 1004. The last index, 1003,
			// holds the final C.
			assertEquals(1004L, back.textSize());
			assertEquals(s.toString(), back.toString());
			assertEquals(ACGT.C, back.getACGT((short) 1003));
		}
	}

	@Test
	void iupacDrawsOnlyItsBases() {
		Set<ACGT> r = EnumSet.noneOf(ACGT.class);
		Set<ACGT> n = EnumSet.noneOf(ACGT.class);
		// 400 draws are relied on to reach both bases of R and all four of N. U is checked on
		// every draw because it has a single base.
		for (int i = 0; i < 400; i++) {
			r.add(IUPAC.valueOf("R").getRandom());
			n.add(IUPAC.N.getRandom());
			assertEquals(ACGT.T, IUPAC.U.getRandom());
		}
		assertEquals(EnumSet.of(ACGT.A, ACGT.G), r);
		assertEquals(EnumSet.of(ACGT.A, ACGT.C, ACGT.G, ACGT.T), n);
		assertTrue(IUPAC.valueOf("B").getRandom() != ACGT.A);
	}
}
