import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;
import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.blast.TaxDump;

/** Job test of TestTaxonomy, whose dump sits in an absolute folder made and removed here. */
class TaxonomyFormatsTest {
	@Test
	void testTaxonomy() throws Exception {
		// This is the absolute folder that the job reads.
		String folder = "/media/labuser/backup1/Taxonomy/";
		File made = new File(folder);
		// The test refuses to run when the folder exists, so the delete in finally never removes
		// data it did not make.
		assertFalse(made.exists(), "will not overwrite " + folder);
		// Climbs to the highest missing ancestor, so the cleanup removes every folder that
		// TaxDump.write creates.
		while (!made.getParentFile().exists()) {
			made = made.getParentFile();
		}
		TaxDump.write(folder);
		try {
			assertEquals(TaxDump.BF + "\n", TestFiles.stdout(() -> TestTaxonomy.main(new String[0])));
		} finally {
			Core_Utils.deleteFolder(made.getPath());
		}
	}
}
