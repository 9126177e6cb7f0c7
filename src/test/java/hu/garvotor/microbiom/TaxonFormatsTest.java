/*
 * Writes a small taxonomy dump and runs LoadAllNCBITaxon, which writes one gzipped TSV row per tax
 * id: the id and then seven rank names, with "Null" where a rank is missing.
 */
package hu.garvotor.microbiom;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;
import hu.garvotor.core.blast.TaxDump;

/** Job test of LoadAllNCBITaxon. */
class TaxonFormatsTest {
	@Test
	void loadAllNCBITaxon() throws Exception {
		TaxDump.write("d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Taxonomy\\");
		LoadAllNCBITaxon.main(new String[0]);
		String out = TestFiles.read("D:\\5\\NCBItaxIDs.tsv.gz");
		// The dump yields 13 rows.
		assertEquals(13, out.split("\n").length);
		assertTrue(out.startsWith("2\tBacteria\tNull\tNull\tNull\tNull\tNull\tNull\n"));
		assertTrue(out.contains("\n817\t" + TaxDump.BF + "\n"));
		assertTrue(out.contains("\n2759\tEukaryota\tNull\tNull\tNull\tNull\tNull\tNull\n"));
		// The rows appear in ascending tax id order here. The species-level taxon 4932 fills all
		// seven ranks, while its genus 4930 shows Null in the species column.
		assertTrue(out.endsWith("\n4892\tFungi\tAscomycota\tNull\tSaccharomycetales\tNull\tNull\tNull\n4893\t"
				+ "Fungi\tAscomycota\tNull\tSaccharomycetales\tSaccharomycetaceae\tNull\tNull\n4930\t" + TaxDump.YEAST.replace("\tSaccharomyces cerevisiae", "\tNull")
				+ "\n4932\t" + TaxDump.YEAST + "\n"));
	}
}
