package hu.garvotor.core.align;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;

/** Job test of SSI. */
class AlignFoundationTest {
	@Test
	void ssi() throws Exception {
		// SSI.main gets no files here. The checks below look for three lines of what it prints.
		String out = TestFiles.stdout(() -> SSI.main(new String[0]));
		// Müller: classes 1,2,4,4,3,1 read in base 4 give ((((1*4+2)*4+4)*4+4)*4+3)*4+1 = 1869.
		assertTrue(out.contains("1869=[Müller]"), out);
		// Start states: cost 0 at 0, 1*class 1 ("M"), 2*class 3 = 6 ("Mu").
		assertTrue(out.contains("\n[<0, 0>, <1, 1>, <6, 2>]\n"), out);
		// "Mustre" is 121413 in classes; within 2 edits lie 12143 "Muste" (1), 1214 "Must", 121431 Muster,
		// 12443 "Mülle" and 123443 Mueller (2).
		assertTrue(out.endsWith("\n5 S: [<104, 2>, <419, 1>, <1677, 2>, <467, 2>, <1811, 2>]\n"), out);
	}
}
