/*
 * Checks that KmerEncoder.main prints nothing and that its two-bit encoding round-trips.
 */
package hu.garvotor.core.align.twobit;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;

/** Job test of KmerEncoder. */
class TwobitFoundationTest {
	@Test
	void kmerEncoder() throws Exception {
		assertEquals("", TestFiles.stdout(() -> KmerEncoder.main(new String[0])));
		KmerEncoder k = new KmerEncoder();
		String mer = "TGACATAGCGGTACGGCTTGCTTTTCCTTTTT";
		assertEquals(mer, k.decode(k.encode(mer)));
		// C is 01 and G is 10, with the first base in the higher bits.
		assertEquals(0b0110, k.encode("CG"));
		// A byte holds four bases, so a single base comes back padded with A in front.
		assertEquals("AAAC", k.decodeByte(k.encodeByte("C")));
	}
}
