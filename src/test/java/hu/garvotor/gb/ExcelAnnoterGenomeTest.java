/*
 * Runs ExcelAnnoter on a workbook row naming plasmid pX1 with range 150..250, after writing that
 * plasmid's GenBank and FASTA files. It then reads the feature labels the job writes into column 7
 * of the same row in the output workbook.
 */
package hu.garvotor.gb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;
import hu.garvotor.core.excel.Excel;

/** ExcelAnnoter: a row gets the labels of the GenBank features (no primers) over its range shifted by 100. */
public class ExcelAnnoterGenomeTest {
	/**
	 * Builds one GenBank feature entry: the key starts at column 5 and is padded to 16, and the
	 * qualifier line is indented by 21 spaces.
	 */
	private static String f(String key, String location, String qualifier) {
		return String.format("     %-16s%s\n%21s/%s", key, location, "", qualifier);
	}

	@Test
	public void excelAnnoter() throws Exception {
		TestFiles.write("d:\\munkák\\2020-09\\ClientA\\GB\\/pX1.gb", "LOCUS       pX1  500 bp    DNA",
				"FEATURES             Location/Qualifiers", f("source", "1..500", "mol_type=\"DNA\""), f("gene", "40..60", "gene=\"geneA\""),
				f("misc_feature", "complement(100..120)", "label=ori"), f("primer_bind", "60..80", "label=P1"),
				f("misc_feature", "join(complement(140..145),complement(10..20))", "label=mix"), "//");
		TestFiles.write("d:\\munkák\\2020-09\\ClientA\\ClientA - pX1.fasta", ">pX1", "ACGT");
		Excel in = new Excel("d:\\munkák\\2020-09\\MGP & PIYPE annoted final.xlsx");
		in.createOrOpenWorkSheet("Annotations");
		in.addCell(0, 0, "header");
		in.addCell(1, 1, "px1");
		// The range 150..250 becomes 50..150 on the plasmid.
		in.addCell(1, 2, "150");
		in.addCell(1, 3, "250");
		in.save();
		ExcelAnnoter.main(new String[0]);
		Excel out = new Excel();
		out.openExcel("d:\\munkák\\2020-09\\MGP & PIYPE annoted final features.xlsx");
		out.createOrOpenWorkSheet("Annotations");
		// primer_bind 60..80 overlaps but is left out, and mix is kept through its
		// complement(140..145) part.
		assertEquals("source, geneA, ori, mix", out.getCellAsString(1, 7));
	}
}
