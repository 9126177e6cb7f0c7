/*
 * Checks NCBI_Taxonomy lineages on a fixture dump written here, Excel formula cells saved and
 * reopened, and GenBank parsing of a gzipped file with two loci.
 */
package hu.garvotor.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;
import hu.garvotor.core.blast.NCBI_Taxonomy;
import hu.garvotor.core.blast.TaxDump;
import hu.garvotor.core.excel.Excel;
import hu.garvotor.core.io.GenbankReader;

/** Rules of the format readers: lineages with a missing rank, formula cells, GenBank locations and qualifiers. */
class ReadersFormatsTest {
	@Test
	void lineageWithMissingRank() throws Exception {
		TaxDump.write("rules tax/");
		// The static folder must point at the dump before the NCBI_Taxonomy is made, and names and
		// nodes are loaded before any lookup.
		NCBI_Taxonomy.taxonomyFolder = "rules tax/";
		NCBI_Taxonomy ncbi = new NCBI_Taxonomy();
		ncbi.getNames();
		ncbi.getNodes();
		assertEquals(TaxDump.YEAST, String.join("\t", ncbi.getLineageArrayNull(ncbi.findNodes(4932))));
		// getLineageArrayNull writes Null for a missing rank, while getLineageArray leaves that
		// field empty.
		assertEquals(TaxDump.YEAST.replace("Null", ""), String.join("\t", ncbi.getLineageArray(ncbi.findNodes(4932))));
		// A kingdom-level node fills only the first of the seven fields.
		assertEquals("Eukaryota\t\t\t\t\t\t", String.join("\t", ncbi.getLineageArray(ncbi.findNodes(2759))));
		// findNodes(5) yields no lineage, so getLineageArrayNull returns null.
		assertNull(ncbi.getLineageArrayNull(ncbi.findNodes(5)));
		assertEquals(4932, ncbi.findID("baker's yeast"));
		// A name that is not found gives -1.
		assertEquals(-1, ncbi.findID("Candida"));
	}

	@Test
	void formulaCellReadBack() throws Exception {
		Excel e = new Excel("rules.xlsx");
		e.createOrOpenWorkSheet("s");
		e.addCell(0, 0, 2.5);
		e.addformula(1, 0, "A1*2");
		// Arguments are row then column, as getCellCoord(1, 6) = G2 shows: A1 holds 2.5, A2
		// doubles it to 5, and B2 tests 2.5 > 3.
		e.addformula(1, 1, e.getCellCoord(0, 0) + ">3");
		e.save();
		Excel r = new Excel();
		r.openExcel("rules.xlsx");
		r.createOrOpenWorkSheet("s");
		assertEquals("2.5", r.getCellAsString(0, 0));
		assertEquals("5", r.getCellAsString(1, 0));
		// Formulas read back as their computed values: 5 without a decimal part, and FALSE.
		assertEquals("FALSE", r.getCellAsString(1, 1));
		assertEquals("", r.getCellAsString(4, 4));
		assertEquals("G2", r.getCellCoord(1, 6));
		// Two rows were used, rows 0 and 1.
		assertEquals(2, r.getRowNumber());
	}

	@Test
	void genbankLocationsAndQualifiers() throws Exception {
		// The CDS location wraps onto a second line, the product runs onto a further line and
		// holds doubled quotes, and pseudo has no value.
		TestFiles.write("rules.gb.gz", "LOCUS       NC_1    40 bp    DNA     linear   BCT 01-JAN-2020", "ACCESSION   NC_1", "VERSION     NC_1.2",
				"FEATURES             Location/Qualifiers", "     CDS             complement(join(1..5,", "                     10..20))",
				"                     /gene=\"abcD\"", "                     /product=\"a long", "                     \"\"named\"\" protein\"",
				"                     /pseudo", "     gene            <30..>40", "ORIGIN", "        1 acgtacgtac", "//",
				"LOCUS       contig_2    3 bp    DNA", "FEATURES             Location/Qualifiers", "     gene            1..3", "//");
		GenbankReader r = new GenbankReader("rules.gb.gz");
		assertEquals(2, r.loci.size());
		GenbankReader.Locus l = r.loci.get(0);
		// VERSION wins over ACCESSION here.
		assertEquals("NC_1.2", l.getAccession().getValue());
		GenbankReader.GenbankData cds = l.getFeaturesData().get("CDS").get(0);
		// The wrapped location is joined with no space between its parts.
		assertEquals("complement(join(1..5,10..20))", cds.getValue());
		assertEquals("abcD", cds.getSubmetadata("gene"));
		// The continuation line is joined with a space, and each doubled quote becomes one quote.
		assertEquals("a long \"named\" protein", cds.getSubmetadata("product"));
		// A qualifier with no value reads as an empty string; an absent one reads as null.
		assertEquals("", cds.getSubmetadata("pseudo"));
		assertNull(cds.getSubmetadata("note"));
		assertEquals("<30..>40", l.getFeaturesData().get("gene").get(0).getValue());
		// With no ACCESSION or VERSION line, the LOCUS name is used.
		assertEquals("contig_2", r.loci.get(1).getAccession().getValue());
		assertEquals("1..3", r.loci.get(1).getFeaturesData().get("gene").get(0).getValue());
	}
}
