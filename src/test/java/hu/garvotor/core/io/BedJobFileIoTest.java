/*
 * Runs RemoveChrFromBED on a gzipped BED written at its fixed input path and checks the -Hg19
 * target file it writes next to it.
 */
package hu.garvotor.core.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;

/** RemoveChrFromBED: chr prefixes dropped, chrM renamed MT, other lines left out. */
class BedJobFileIoTest {
	@Test
	void removeChrFromBED() throws Exception {
		String dir = "d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Targets\\truseq-dna-exome-targeted-regions-manifest-v1-2";
		// The track line and the row already without a prefix both have to disappear, so only rows
		// that start with chr get through.
		TestFiles.write(dir + ".bed.gz", "track name=x", "chr1\t10\t20\tg1", "chrM\t1\t5", "2\t5\t6");
		RemoveChrFromBED.main(new String[0]);
		assertEquals("1\t10\t20\tg1\nMT\t1\t5\n", TestFiles.read(dir + "-Hg19.bed.target.gz"));
	}
}
