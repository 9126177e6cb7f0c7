package hu.garvotor.core.aligner.sw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import hu.garvotor.core.fasta.ACGTSequence;

import org.junit.jupiter.api.Test;

/** Rules of the local aligner and the bit-parallel search. */
class LocalAlignerTest {
	static SmithWatermanAligner.Alignment align(String ref, String query, AlignmentScoreConfig c) {
		return SmithWatermanAligner.standardAlign(new ACGTSequence(ref), new ACGTSequence(query), c);
	}

	@Test
	void affineGapLocalAlignment() {
		String ref = "GGGGACGTACGTACTTTGATCGATCGACCCC";
		SmithWatermanAligner.Alignment a = align(ref, "ACGTACGTACGATCGATCGA", new AlignmentScoreConfig());
		// 20 matches minus a 3-base gap: open 5 + 2 * extension 2
		assertEquals(11, a.score);
		// pos is the 0-based reference offset where the alignment starts, just after GGGG.
		assertEquals(4, a.pos);
		assertEquals(20, a.getMatchNumber());
		assertEquals("10M3D10M", a.getCigar());
		// the gap columns are differences too
		assertEquals(3, a.numMismatches);
		assertEquals("R: GGGGACGTACGTACTTTGATCGATCGACCCC\n"
				+ "       ||||||||||   ||||||||||    \n"
				+ "Q:     ACGTACGTAC---GATCGATCGA    ", a.detailedAlignment());
		AlignmentScoreConfig dear = new AlignmentScoreConfig();
		dear.gapExtensionPenalty = 5;
		// the gap now costs 15, so the better half wins; of the two equal halves the first one
		a = align(ref, "ACGTACGTACGATCGATCGA", dear);
		// With the gap at 15, one 10-base half alone scores 10.
		assertEquals(10, a.score);
		assertEquals(4, a.pos);
		assertEquals(0, a.numMismatches);
		assertEquals("10M10S", a.getCigar());
		// The query's leading CCC has no partner and is soft-clipped, and the 2 extra bases form
		// an insertion.
		assertEquals("3S8M2I8M", align("ACGTACGATCAGGTCA", "CCCACGTACGAGGTCAGGTCA", new AlignmentScoreConfig()).getCigar());
	}

	@Test
	void nMatchesAnyBaseAndMarksTheBarcode() {
		SmithWatermanAligner.Alignment a = align("CCGGCAATACGATCACCGTTGG", "GGCAANNNNNNNNCCGTT", new AlignmentScoreConfig());
		// Each N counts as a match, so all 18 query bases are matches.
		assertEquals(18, a.getMatchNumber());
		String[] rows = a.detailedAlignment().split("\n");
		// The N run of the query row lies under TACGATCA in the reference row.
		assertEquals("TACGATCA", rows[0].substring(rows[2].indexOf('N'), rows[2].lastIndexOf('N') + 1));
	}

	@Test
	void noPositiveScoreGivesNull() {
		// No query base occurs in the reference, so the best local score is 0.
		assertNull(align("AAAAAAAA", "CCCC", new AlignmentScoreConfig()));
	}

	@Test
	void bitParallelFindsUpToKDifferences() {
		String ref = "TAGCCTCTCCACCCAAGCGGCCGGAGAACCTGCGTGCAATCCATCTTGTTCAATCATACTCTTCCTTTTTCAATATTATTGAAGCATTTATCAGGGTTATT";
		// 75 bases (two 64-row blocks) from position 10, with one substitution and one deletion
		String query = ref.substring(10, 40) + "G" + ref.substring(41, 60) + ref.substring(61, 85);
		SmithWatermanAligner.Alignment a = BitParallelSmithWaterman.alignBlockDetailed(ref, query, 2);
		assertEquals(10, a.pos);
		// 73 = 30 + 19 + 24 matching bases; the query is 74 bases, one of them the substituted G.
		assertEquals(73, a.getMatchNumber());
		assertEquals(2, a.numMismatches);
		// Each difference costs 1: 73 - 2 = 71.
		assertEquals(71, a.score);
		// Two differences exceed a limit of 1, so no alignment is returned.
		assertNull(BitParallelSmithWaterman.alignBlockDetailed(ref, query, 1));
	}
}
