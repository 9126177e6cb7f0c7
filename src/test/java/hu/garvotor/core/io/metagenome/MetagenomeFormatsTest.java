/*
 * Tests metagenome jobs that read fixed input paths and then print to stdout or write files. For
 * the jobs that resolve taxids, TaxDump.write installs a small taxonomy first, and BF and YEAST
 * are the lineage strings it yields. report builds BLAST JSON from taxon/score pairs, and row pads
 * a lineage out to ten workbook columns.
 */
package hu.garvotor.core.io.metagenome;

import static hu.garvotor.core.blast.TaxDump.BF;
import static hu.garvotor.core.blast.TaxDump.TAX;
import static hu.garvotor.core.blast.TaxDump.YEAST;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;
import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.blast.TaxDump;
import hu.garvotor.core.excel.Sheets;

/** Job tests of the metagenome jobs that read taxonomy dumps, BLAST JSON, Kraken output and workbooks. */
class MetagenomeFormatsTest {
	/** A BLAST JSON report of one query; a hit is a taxid, or a sciname, and a score. */
	static String report(String... hits) {
		ArrayList<String> h = new ArrayList<>();
		// Arguments come in pairs; an odd count runs hits[i + 1] past the array end.
		for (int i = 0; i < hits.length; i += 2) {
			// An all-digit name becomes a taxid field and anything else a sciname, so a hit can
			// name its taxon by either.
			String d = hits[i].matches("\\d+") ? "\"taxid\":" + hits[i] : "\"sciname\":\"" + hits[i] + "\"";
			// Identity and query range are fixed, so the score is the only thing that differs
			// between hits.
			h.add("{\"description\":[{" + d + "}],\"hsps\":[{\"score\":" + hits[i + 1] + ",\"identity\":96,\"query_from\":1,\"query_to\":100}]}");
		}
		return "{\"report\":{\"results\":{\"search\":{\"hits\":[" + String.join(",", h) + "]}}}}";
	}

	@Test
	void collectBlastData() throws Exception {
		TaxDump.write(TAX);
		String dir = "y:\\Dummy\\deltabiom_blast_result\\deltabiom_result\\/";
		TestFiles.write(dir + "q1", "{\"BlastOutput2\":" + report("817", "50", "483216", "50", "4932", "40") + "}");
		TestFiles.write(dir + "q2", "{\"BlastOutput2\":" + report("4932", "60") + "}");
		TestFiles.write(dir + "q3", "{\"BlastOutput2\":" + report("817", "70", "4932", "70") + "}");
		TestFiles.write(dir + "q4", "{\"BlastOutput2\":" + report("483216", "9") + "}");
		String out = TestFiles.stdout(() -> CollectBlastData.main(new String[0]));
		// Three of the queries end up counted: 2 of 3 prints as 66.6666667 and 1 of 3 as
		// 33.3333333, to seven decimals. endsWith checks only the last two lines.
		assertTrue(out.endsWith("\n" + BF + "\t2\t66.6666667\n" + YEAST + "\t1\t33.3333333\n"), out);
	}

	@Test
	void ncbiBlastIDFromBlast() throws Exception {
		TaxDump.write(TAX);
		String dir = "w:\\OneDrive\\NGS Explorer New\\workspace\\-=2020=-\\2020-01-17\\NCBI\\", at = ".2020-01-20 13-44-41.blast";
		TestFiles.write(dir + "1048268534" + at, "{\"BlastOutput2\":[]}");
		TestFiles.write(dir + "1048158835" + at, "{\"BlastOutput2\":[]}");
		// The exception list names the yeast, so yeast hits are left out of the vote.
		TestFiles.write("d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Blast\\Exceptions\\human_fecal_exceptions.dat", "Saccharomyces cerevisiae");
		// only the first 4 hits count, exceptions left out; the third query's hits differ already in kingdom
		TestFiles.write(dir + "1048070525" + at, "{\"BlastOutput2\":[" + report("4932", "9", "817", "9") + ","
				+ report("817", "9", "483216", "9", "Bacteroides fragilis", "9", "817", "9", "4930", "9") + "," + report("817", "9", "4930", "9") + "]}");
		String out = TestFiles.stdout(() -> NCBIBlastIDFromBlast.main(new String[0]));
		// Two of the three queries are counted, both as Bacteroides fragilis, so the share is 2 of
		// 2. This job prints it as 100.00, with two decimals.
		assertEquals("Bacteroides fragilis\t2\t100.00\t817\n", out);
	}

	@Test
	void collectKrakenData() throws Exception {
		TaxDump.write(TAX);
		// This file sits at a second fixed path and holds only an unclassified line.
		TestFiles.write("d:\\munk\u00e1k\\2021-02\\Kraken\\1025762427_S15-raw.tsv", "U\tr0\t0\t151\t0:1");
		TestFiles.write("y:\\Dummy\\1048103421_S18-raw.tsv", "C\tr1\t483216\t151\t483216:102 0:5", "C\tr2\t817\t151\t817:60 816:50",
				"C\tr3\t4932\t100\t4932:60", "U\tr4\t0\t151\t0:120", "C\tr5\t817\t151\t817:101", "C\tr6\t999\t151\t999:101");
		String out = TestFiles.stdout(() -> CollectKrakenData.main(new String[0]));
		// contains is used because other output lines come before these. The percentages are of
		// the three reads that ended up counted.
		assertTrue(out.contains(BF + "\t2\t66.6666667\n") && out.contains(YEAST + "\t1\t33.3333333\n"), out);
	}

	@Test
	void createGyurisGenome() throws Exception {
		// The info line maps a file prefix to a taxid and a name. Judging by the expected header,
		// the parenthesised part becomes the suffix _X.
		TestFiles.write("y:\\Refs\\Bacteria\\info.txt", "Bf1\t817\tBacteroides fragilis (X)", "Sc1\t4932\tSaccharomyces cerevisiae");
		Object[] row0 = {"Bacteroides_fragilis"};
		Object[][] rows = new Object[123][];
		Arrays.fill(rows, new Object[0]);
		rows[0] = row0;
		// The species name sits in row 0 and a value in row 122; every row in between is an empty
		// array.
		rows[122] = new Object[] {0.5};
		Sheets.write("d:\\munk\u00e1k\\2021-03\\healthy human gut microbiome.xlsx", "masterEuropean_allSpecies", rows);
		TestFiles.write("y:\\Refs\\Bacteria\\Bf1.gz", ">c1", "ACGTAC", "GT");
		CreateGyurisGenome.main(new String[0]);
		// The file's two sequence lines are joined into ACGTACGT under a single header.
		assertEquals(">Bacteroides_fragilis_X ref\nACGTACGT\n", TestFiles.read("y:\\Refs\\Customer.fa.gz"));
	}

	@Test
	void createHashTable() throws Exception {
		TaxDump.write(TAX);
		String out = "y:\\Refs\\Kmers-Bifido-Lactov2\\";
		Core_Utils.deleteFolder(out);
		ArrayList<String> prefixes = new ArrayList<>();
		// This fills prefixes with all 4^5 = 1024 five-letter strings, which name the output
		// buckets.
		CreateHashTable.printAllKLength(prefixes, new char[] {'A', 'C', 'G', 'T'}, 5);
		// every prefix must start a 16-mer: the saver cannot take an empty bucket
		TestFiles.write("y:\\RefsStrain\\Bacteria\\/Bf.gz", ">c", String.join("", prefixes) + "A".repeat(16));
		TestFiles.write("y:\\RefsStrain\\Bacteria\\/Sc.gz", ">c", "CCCCCCCCCCCCCCCCCC");
		TestFiles.write("y:\\RefsStrain\\Bacteria\\lact_bifido_info.txt", "Bf\t817", "Sc\t4932");
		CreateHashTable.main(new String[0]);
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith(HashmapSaver.class.getName())) {
				// The buckets are written on threads named after HashmapSaver. Joining those
				// threads before reading makes sure each file is complete.
				t.join();
			}
		}
		int lines = 0;
		for (String p : prefixes) {
			for (String l : TestFiles.read(out + p + ".gz").split("\n")) {
				// Each stored line is a 16-mer made of its bucket prefix plus 11 bases and tagged
				// 817, so none of the Sc k-mers appears.
				assertTrue(l.isEmpty() || l.matches(p + "[ACGT]{11}\t817"), l);
				lines += l.isEmpty() ? 0 : 1;
			}
		}
		// The Bf sequence is 1024 * 5 + 16 = 5136 bases, which holds 5136 - 15 = 5121 16-mers, one
		// line each.
		assertEquals(5121, lines);
		// The first 16 bases of the concatenation, AAAAA AAAAC AAAAG A, form this k-mer.
		assertTrue(TestFiles.read(out + "AAAAA.gz").contains("AAAAAAAAACAAAAGA\t817\n"));
	}

	@Test
	void createIndex() throws Exception {
		String out = "y:\\Refs\\Kmers-Bifido-Lactov2\\";
		Core_Utils.deleteFolder(out);
		// The same k-mer appears with 817 twice and with 4932 once. The index lists each taxid
		// only once per k-mer.
		TestFiles.write(out + "/AAAAA.gz", "AAAAACCCCCGGGGGT\t817", "AAAAACCCCCGGGGGT\t4932", "AAAAACCCCCGGGGGT\t817", "AAAAAGGGGGGGGGGG\t4932");
		String printed = TestFiles.stdout(() -> CreateIndex.main(new String[0]));
		// Only tab-holding lines are kept, which drops any other printed text, and comparing as a
		// Set ignores line order.
		assertEquals(Set.of("AAAAACCCCCGGGGGT\t[817, 4932]", "AAAAAGGGGGGGGGGG\t[4932]"),
				Arrays.stream(printed.split("\n")).filter(l -> l.contains("\t")).collect(Collectors.toSet()));
	}

	@Test
	void mergeShotgunExcels() throws Exception {
		String dir = "w:\\OneDrive - Example Company\\NGS\\Microbiom Shotgun\\Deltabiom\\2021-04-08\\/";
		Object[] head = {"ID"};
		// The yeast lineage has Fungi in brackets in the input, but the merged row expects plain
		// YEAST.
		String[] bf = ("817_a\t" + BF).split("\t"), yeast = ("4932_b\t" + YEAST.replace("Fungi", "[Fungi]")).split("\t");
		// genus is BF with its last field removed, which makes a row without a species cell.
		String genus = BF.substring(0, BF.lastIndexOf('\t'));
		// The first row's formula doubles I2, its 0.25, to 0.5. Adding the second row's 0.25 gives
		// the 0.75 expected for 817 in S1.
		Sheets.write(dir + "S1.xlsx", "Bacteria Archea", head, row(bf, 0.25, "=I2*2"), row(bf, null, 0.25), row(yeast, null, 0));
		// a row with no species cell
		Sheets.write(dir + "S2.xlsx", "Bacteria Archea", head, row(yeast, null, 0.5), row(("816_c\t" + genus).split("\t"), null, 0.125));
		MergeShotgunExcels.main(new String[0]);
		String out = "w:\\-= Munka =-\\Deltabiom results 2021-04-08.xlsx", sheet = "Merged samples";
		// The sample column order is not fixed, so the header row decides which expected values
		// apply.
		boolean s1First = Sheets.row(out, sheet, 0, 10).endsWith("S1\tS2");
		Set<String> rows = Set.of(Sheets.row(out, sheet, 1, 10), Sheets.row(out, sheet, 2, 10), Sheets.row(out, sheet, 3, 10));
		// The 816 row has an empty species cell, hence the double tab before its values.
		assertEquals(Set.of("817\t" + BF + (s1First ? "\t0.75\t0" : "\t0\t0.75"), "4932\t" + YEAST + (s1First ? "\t0\t0.5" : "\t0.5\t0"),
				"816\t" + genus + (s1First ? "\t\t0\t0.125" : "\t\t0.125\t0")), rows);
	}

	static Object[] row(String[] taxonomy, Object col8, Object col9) {
		// copyOf pads the lineage with nulls to ten cells before columns 8 and 9 are set.
		Object[] r = Arrays.copyOf(taxonomy, 10, Object[].class);
		r[8] = col8;
		r[9] = col9;
		return r;
	}

	@Test
	void splitFastqByKmer() throws Exception {
		TaxDump.write(TAX);
		String in = "y:\\Kraken Output\\6 minta\\";
		// Kraken assigns reads 33 and 36 to 817, read 34 to another taxid, and leaves read 35
		// unclassified.
		TestFiles.write(in + "/S1-raw.tsv.gz", "C\tM:1:F:1:1:2:33\t817\t9\tx", "C\tM:1:F:1:1:2:34\t9606\t9\tx", "U\tM:1:F:1:1:2:35\t0\t9\tx",
				"C\tM:1:F:1:1:2:36\t817\t9\tx");
		String[] r1 = new String[16], r2 = new String[16];
		// Each pass writes one four-line record per mate. Read 33 gets ACGTA in R1 and TT0 in R2,
		// so every mate can be told apart.
		for (int i = 0; i < 16; i += 4) {
			r1[i] = "@M:1:F:1:1:2:" + (33 + i / 4) + " 1:N:0:1";
			r2[i] = r1[i].replace(" 1:", " 2:");
			r1[i + 1] = "ACGT".substring(i / 4) + "A";
			r2[i + 1] = "TT" + i;
			r1[i + 2] = r2[i + 2] = "+";
			r1[i + 3] = "I".repeat(r1[i + 1].length());
			r2[i + 3] = "I".repeat(r2[i + 1].length());
		}
		TestFiles.write(in + "Fastq\\S1_L001_R1_001.fastq.bgzf", r1);
		TestFiles.write(in + "Fastq\\S1_L001_R2_001.fastq.bgzf", r2);
		SplitFastqByKmer.main(new String[0]);
		String out = TestFiles.read(in + "FastqOut\\/S1/817_L001_R1_001.fastq.gz");
		String p33 = String.join("\n", Arrays.copyOfRange(r1, 0, 4)) + "\n" + String.join("\n", Arrays.copyOfRange(r2, 0, 4)) + "\n";
		String p36 = String.join("\n", Arrays.copyOfRange(r1, 12, 16)) + "\n" + String.join("\n", Arrays.copyOfRange(r2, 12, 16)) + "\n";
		// The 817 file holds each pair's R1 record followed by its R2 record, while the order of
		// the two pairs is not fixed.
		assertTrue(out.equals(p33 + p36) || out.equals(p36 + p33), out);
	}
}
