package hu.garvotor.dogdisease;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;

/**
 * LociExtractor. On Linux the target file name has no parent, so its folder string is "null". The job passes
 * (start-1, end-1) to the 0-based, inclusive getSequence, so the 1-based range 3..6 gives bases 3..6, its last base included.
 */
class LociExtractorJobFileIoTest {
	@Test
	void lociExtractor() throws Exception {
		TestFiles.write("w:\\working temp\\DogProject\\targetGenes.dat", "sub\tgene.fa\tchr1\t3\t6", "sub\tgene.fa\tchr2\t1\t2");
		// chr1 spans two lines and reads ACGTACGT, so bases 3..6 give GTAC; chr2 reads TTGA, so
		// bases 1..2 give TT.
		TestFiles.write("null/sub/gene.fa", ">chr1", "ACGTAC", "GT", ">chr2", "TTGA");
		LociExtractor.main(new String[0]);
		assertEquals("gene.fa\tGTAC\ngene.fa\tTT\n", TestFiles.read("null/finalTargetSequences.dat"));
	}
}
