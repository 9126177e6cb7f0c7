/*
 * Writes a zip holding a folder entry and two empty entries, then expects CollectBlastResult to
 * print each entry name, in zip order, one per line.
 */
package hu.garvotor.core.blast;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;

/** Job test of CollectBlastResult. */
class BlastFoundationTest {
	@Test
	void collectBlastResult() throws Exception {
		String zip = "w:\\-= Munka =-\\Segítség Teszt munkáihoz\\X. 'Minta' blast result collecting\\K1_blast_results.zip";
		// Entries stay empty; only their names reach the expected output.
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String e : new String[] { "K1/", "K1/seq1.blast", "K1/seq2.blast" }) {
				z.putNextEntry(new ZipEntry(e));
				z.closeEntry();
			}
		}
		String out = TestFiles.stdout(() -> CollectBlastResult.main(new String[0]));
		assertEquals("K1/\nK1/seq1.blast\nK1/seq2.blast\n", out);
	}
}
