/*
 * Runs CreateErrorUMIFile and checks its in-silico UMI file by statistics, then checks UMINode's
 * base counts on one short string.
 */
package hu.garvotor.delseq;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.garvotor.TestFiles;

import java.util.HashMap;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class DelseqSequenceTest {
	@Test
	void createErrorUMIFile() throws Exception {
		CreateErrorUMIFile.main(new String[0]);
		String[] lines = TestFiles.read("y:\\temp workspace\\InSilico\\UMI NNNNNNNNNNNNNNNN_100000_10.dat").split("\n");
		// 100000 UMIs with 15 copies each, so each block of 15 lines belongs to one UMI.
		assertEquals(1_500_000, lines.length);
		HashSet<String> umis = new HashSet<>();
		int copies = 0;
		for (int g = 0; g < lines.length; g += 15) {
			HashMap<String, Integer> c = new HashMap<>();
			for (int i = g; i < g + 15; i++) {
				// Each copy is 12 to 20 bases long and uses only A, C, G and T.
				assertTrue(lines[i].matches("[ACGT]{12,20}"), lines[i]);
				c.merge(lines[i], 1, Integer::sum);
			}
			// The most frequent copy in a block is taken as its UMI, and copies counts how many
			// lines equal it.
			String mode = c.entrySet().stream().max(HashMap.Entry.comparingByValue()).get().getKey();
			umis.add(mode);
			copies += c.get(mode);
		}
		// about 12 % of the copies carry an error; the 100000 random 16-mers are almost all different
		assertTrue(copies > 1_250_000 && copies < 1_450_000, "" + copies);
		assertTrue(umis.size() > 99_000, "" + umis.size());
		UMINode node = new UMINode("AACGTN");
		node.setCounts();
		// AACGTN gives 2 A, 1 C, 1 G, 1 T and 1 N, in that order.
		assertArrayEquals(new int[] {2, 1, 1, 1, 1}, node.counts);
	}
}
