/*
 * Writes the sample sheet and the metaphlan, Bracken and Centrifuge inputs at the fixed paths
 * DaldazoSertesMintak reads, runs the job, and checks what it prints and the rows of the
 * comparison workbook it writes.
 */
package daldazo.serter;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;
import hu.garvotor.core.excel.Sheets;

/** Job test of DaldazoSertesMintak. */
class DaldazoFormatsTest {
	@Test
	void daldazoSertesMintak() throws Exception {
		String dir = "w:\\OneDrive - Example Lab\\BioInfo Data OD\\Ugyfel\\";
		Object[] z = {null, null, null, null, null, "Z"};
		// Sample names sit in the sixth column of the sheet, and the same name is spelled with -,
		// . or a space across the inputs.
		Sheets.write("w:\\-= Munka =-\\Ugyfel\\PELDA FARM KISERLET T\u00e9nyleges 2020_VZ_PL_VZ2mintak_VZapr14UJ_kieg.xlsx", "2.k\u00f6r BIOINFO",
				new Object[] {"h"}, new Object[] {null, null, null, null, null, "A-1"}, new Object[] {null, null, null, null, null, "B.2"},
				new Object[] {null, null, null, null, null, "A 1"}, z, z, z);
		Sheets.write(dir + "merged_metaphlan_results.xlsx", "kingdom", new Object[] {"clade", "A-1", "C-3", "Relative abundancy"});
		TestFiles.write(dir + "bracken_result_kingdom.tsv", "name\tA 1\tA 1_frac\tD-4\tD_frac\tE 5");
		Sheets.write(dir + "centrifuge_all_samples.xlsx", "kingdom", new Object[] {"x", "B 2"});
		String out = TestFiles.stdout(() -> DaldazoSertesMintak.main(new String[0]));
		// The expected names use a space where the inputs have A-1, B.2, C-3 and D-4, so the job
		// has to match names across those separators.
		assertTrue(out.contains("FAILED: A 1\n2\nMetaPhan: C 3\nBracken: D 4\n"), out);
		String xlsx = "D:\\5\\ugyfel \u00f6sszehasonl\u00edt\u00e1s.xlsx";
		assertEquals("All names\tBracken\tMetahphan\tCentrifuge\tSource excel", Sheets.row(xlsx, "sheet1", 0, 5));
		assertEquals("A 1\tX\tX\t\tX", Sheets.row(xlsx, "sheet1", 1, 5));
		assertEquals("B 2\t\t\tX\tX", Sheets.row(xlsx, "sheet1", 2, 5));
		// Row 3 is not checked.
		assertEquals("D 4\tX\t\t\t", Sheets.row(xlsx, "sheet1", 4, 5));
	}
}
