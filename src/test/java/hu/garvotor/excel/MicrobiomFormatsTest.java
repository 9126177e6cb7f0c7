/*
 * Runs CollectMicrobiomTaxonomy on a one-sheet workbook and checks the per-level sheets it writes
 * beside the input. Each sample gets a count column and a percent-of-sample column, so 5 of S1's
 * 20 reads gives 25.
 */
package hu.garvotor.excel;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import hu.garvotor.core.excel.Sheets;

/** Job test of CollectMicrobiomTaxonomy. */
class MicrobiomFormatsTest {
	@Test
	void collectMicrobiomTaxonomy() throws Exception {
		// Taxonomy strings hold seven ranks, level_0 to level_6; level_6 rows are named by genus
		// and species.
		String bf = "k__Bacteria; p__Bacteroidota; c__Bacteroidia; o__Bacteroidales; f__Bacteroidaceae; g__Bacteroides; s__fragilis";
		String lg = "k__Bacteria; p__Bacillota; c__Bacilli; o__Lactobacillales; f__Lactobacillaceae; g__Lactobacillus; s__gasseri";
		Sheets.write("c:\\Users\\analyst\\Downloads\\all_samples.xlsx", "all_samples", new Object[] {"counts"},
				new Object[] {"ID", "S1", "S2", "taxonomy"}, new Object[] {"a", 5, 3, bf}, new Object[] {"b", 15, 0, lg});
		CollectMicrobiomTaxonomy.main(new String[0]);
		String out = "c:\\Users\\analyst\\Downloads\\all_samples_collected.xlsx";
		assertEquals("\tS1\t\tS2\t", Sheets.row(out, "level_6", 0, 5));
		assertEquals("Bacteroides fragilis\t5\t25\t3\t100", Sheets.row(out, "level_6", 1, 5));
		assertEquals("Lactobacillus gasseri\t15\t75\t0\t0", Sheets.row(out, "level_6", 2, 5));
		// Both taxa share one kingdom, so level_0 merges them: 5+15 = 20 in S1 and 3+0 = 3 in S2,
		// each 100 percent.
		assertEquals("Bacteria\t20\t100\t3\t100", Sheets.row(out, "level_0", 1, 5));
		assertEquals("", Sheets.row(out, "level_0", 2, 1));
	}
}
