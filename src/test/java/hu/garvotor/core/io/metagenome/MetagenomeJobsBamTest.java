/*
 * Tests the BAM-handling metagenome jobs. Each test writes SAM text lines with
 * BamToolsBamTest.writeBam at the fixed path a job's main reads, runs it, and checks the read
 * names and contigs of the output. names flattens a BAM into sorted name@contig strings so that
 * record order does not matter. C and L give the two 100-base contigs most tests use.
 */
package hu.garvotor.core.io.metagenome;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMRecord;
import hu.garvotor.TestFiles;
import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.bam.BamTools;
import hu.garvotor.core.bam.BamToolsBamTest;
import hu.garvotor.core.blast.TaxDump;
import hu.garvotor.core.genome.Genome;
import hu.garvotor.core.genome.GenomeTest;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileReader.FileReaderWriterType;
import hu.garvotor.core.io.SimpleFileWriter;

class MetagenomeJobsBamTest {
	static final String CLEAR = "y:\\Dummy Workspace\\BWA mikrobiomok Clear\\";
	static final String[] C = { "c1", "c2" };
	static final int[] L = { 100, 100 };

	static List<String> names(String bam) {
		ArrayList<String> ret = new ArrayList<>();
		// Every record the iterator yields counts, whether or not it is mapped.
		new BamTools(bam).getAllReadIterator().forEachRemaining(r -> ret.add(r.getReadName() + "@" + r.getContig()));
		Collections.sort(ret);
		return ret;
	}

	@Test
	void mergeSamplesSplitsRecordsByLaneAndTile() throws Exception {
		// Two mapped reads on tiles 11 and 12 and one unmapped read on tile 12.
		BamToolsBamTest.writeBam(CLEAR + "1002618523\\/1002618523_a.bam", C, L, "M:7:F:1:11:100:200 1:N:0:A\t0\tc1\t1\t4M\tACGT",
				"M:7:F:1:12:5:6 1:N:0:A\t0\tc2\t1\t4M\tACGT", "M:7:F:1:12:5:7 1:N:0:A\t4\t*\t0\t*\tACGT");
		MergeSamples.main(new String[0]);
		for (String[] k : new String[][] { { "11", "M:7:F:1:11:100:200 1:N:0:A" }, { "12", "M:7:F:1:12:5:6 1:N:0:A" } }) {
			SimpleFileReader r = new SimpleFileReader(new File(CLEAR + "\u00d6sszerakva Temp\\1002618523_1_" + k[0] + ".dat"), FileReaderWriterType.OBJECT);
			assertEquals(k[1], ((SAMRecord) r.readObject()).getReadName());
			// Each lane-and-tile file holds exactly one record; the unmapped tile-12 read appears
			// in neither.
			assertEquals(null, r.readObject());
		}
	}

	@Test
	void getBestAlignmentKeepsEachReadsSingleBestHit() throws Exception {
		TestFiles.write("y:\\DeltabiomeTaxons\\K\u00e9sz\\header.dat", "c1\t100", "c2\t100");
		String tmp = "gba/t.bam";
		// Flag 73 is 1 + 8 + 64: paired, mate unmapped, first in pair. The 100:200 read has NM 0
		// on c1 against 3 on c2. The 100:300 read has one hit, and the 200:300 read ties at NM 1.
		BamToolsBamTest.writeBam(tmp, C, L, "M:7:F:1:11:100:200 1:N:0:A\t73\tc1\t1\t4M\tACGT\tNM:i:0", "M:7:F:1:11:100:200 1:N:0:A\t73\tc2\t1\t4M\tACGT\tNM:i:3",
				"M:7:F:1:11:100:300 1:N:0:A\t73\tc2\t9\t4M\tACGT\tNM:i:1", "M:7:F:1:11:200:300 1:N:0:A\t73\tc1\t1\t4M\tACGT\tNM:i:1",
				"M:7:F:1:11:200:300 1:N:0:A\t73\tc2\t1\t4M\tACGT\tNM:i:1");
		// The temp folder is cleared so that only the object file written here is read.
		Core_Utils.deleteFolder(CLEAR + "\u00d6sszerakva Temp\\");
		SimpleFileWriter w = new SimpleFileWriter(CLEAR + "\u00d6sszerakva Temp\\/1002618523_1_11.dat", FileReaderWriterType.OBJECT);
		new BamTools(tmp).getAllReadIterator().forEachRemaining(w::writeObject);
		w.closeObject();
		GetBestAlignment.main(new String[0]);
		// Lowest NM wins, and the tied 200:300 read is left out.
		assertEquals(List.of("M:7:F:1:11:100:200 1:N:0:A@c1", "M:7:F:1:11:100:300 1:N:0:A@c2"), names(CLEAR + "\u00d6sszerakva\\1002618523.bam"));
	}

	@Test
	void readSelectorDropsReadsWithMoreThanFiveNonMatchBases() throws Exception {
		// The reads have 0, 3, 6 and 2 non-match bases, counting soft clips and insertions, and
		// only the read with 6 is dropped.
		BamToolsBamTest.writeBam("y:\\Dummy Workspace\\Bacteriatemp\\onlyMapped0.bam", C, L, "m\t0\tc1\t1\t10M\tAAAAAAAAAA",
				"s\t0\tc1\t1\t3S7M\tAAAAAAAAAA", "bad\t0\tc1\t1\t6S4M\tAAAAAAAAAA", "i\t0\tc1\t1\t4M2I4M\tAAAAAAAAAA");
		ReadSelector.main(new String[0]);
		assertEquals(List.of("i@c1", "m@c1", "s@c1"), names("y:\\Dummy Workspace\\Bacteriatemp\\onlyMapped0.good.bam"));
	}

	@Test
	void reheaderBamRenamesGcaContigs() throws Exception {
		// Column 7 of the summary gives the taxid, 562, for the accession.
		TestFiles.write("y:\\DeltabiomeTaxons\\assembly_summary_genbank.txt", "# x", "GCA_000001.1\ta\tb\tc\td\te\t562");
		TestFiles.write("y:\\DeltabiomeTaxons\\K\u00e9sz\\header.dat", "562_GCA_000001_1\t100", "plain\t100");
		String dir = "y:\\Dummy Workspace\\BWA mikrobiomok\\Bacterium\\/";
		// The GCA contig is renamed to the matching header.dat name, and plain stays as it is.
		BamToolsBamTest.writeBam(dir + "s_7.bam", new String[] { "GCA_000001_1_chr", "plain" }, L, "r1\t0\tGCA_000001_1_chr\t5\t4M\tACGT",
				"r2\t0\tplain\t7\t4M\tACGT");
		ReheaderBam.main(new String[0]);
		assertEquals(List.of("r1@562_GCA_000001_1", "r2@plain"), names(dir + "s_7.rebased.bam"));
	}

	@Test
	void renameFilesCopiesUnderTaxidAndAccession() throws Exception {
		TestFiles.write("y:\\DeltabiomeTaxons\\assembly_summary_genbank.txt", "# x", "GCA_000001.1\ta\tb\tc\td\te\t562");
		TestFiles.write("y:\\DeltabiomeTaxons\\Refs\\Extra Szekvenci\u00e1k\\/GCA_000001.1_ASM1.fna.gz", ">x", "ACGT");
		RenameFiles.main(new String[0]);
		// The copy is renamed taxid_accession with the dot turned into an underscore, and its
		// content is unchanged.
		assertEquals(">x\nACGT\n", TestFiles.read("y:\\DeltabiomeTaxons\\Refs\\Extra Szekvenci\u00e1k Good\\562_GCA_000001_1.fna.gz"));
	}

	@Test
	void validateSpeciesReportsTheTwoThirdsBinCount() throws Exception {
		Genome g = new Genome(GenomeTest.build("y:\\RefSeq\\References\\GCF_000005.1_ASM5.zgenome", "GCF_000005.1_ASM5", ">c1\n" + "A".repeat(25000), null));
		TestFiles.write("y:\\RefSeq\\assembly_summary_refseq.txt", "#h", "GCF_000005.1\ta\tb\tc\trep\te\t562\tEscherichia coli");
		String out = "y:\\Kraken Output\\6 minta\\FastqOut\\";
		Core_Utils.deleteFolder(out);
		// Three reads on a 25000-base genome: two near its start and one at 15000.
		BamToolsBamTest.writeBam("vs/src.bam", new String[] { "c1" }, new int[] { 25000 }, "a\t0\tc1\t5\t4M\tAAAA", "b\t0\tc1\t9\t4M\tAAAA",
				"c\t0\tc1\t15000\t4M\tAAAA");
		SAMFileWriter w = new BamTools().newBam(new File(out + "/S9/Result/x.bam"), g);
		new BamTools("vs/src.bam").getAllReadIterator().forEachRemaining(w::addAlignment);
		w.close();
		ValidateSpecies.main(new String[0]);
		// The species name comes from the summary row whose accession matches the prefix of the
		// genome name.
		assertEquals("GCF_000005.1_ASM5\tEscherichia coli\t2\t0, 1, 2\n", TestFiles.read("D:\\5\\S9.txt"));
	}

	@Test
	void validateSpeciesFromBamScalesThe75thPercentileBin() throws Exception {
		TaxDump.write(TaxDump.TAX);
		String[] recs = new String[25];
		// Twenty reads start 11 bases apart, at 1, 12 and so on up to 210, and five more go to a
		// second contig.
		for (int i = 0; i < 25; i++) recs[i] = i < 20 ? "r" + i + "\t0\t817_GCF_x\t" + (1 + 11 * i) + "\t4M\tACGT" : "q" + i + "\t0\t1_y\t1\t4M\tACGT";
		BamToolsBamTest.writeBam(CLEAR + "\u00d6sszerakva\\1002618523 max 10 mm.bam", new String[] { "817_GCF_x", "1_y" }, new int[] { 1000, 1000 }, recs);
		ValidateSpeciesFromBam.main(new String[0]);
		// The 91 bin counts come out in ascending order. Reads starting 11 bases apart put one
		// read in each of 20 bins and leave 71 empty.
		assertEquals("817_GCF_x\t" + TaxDump.BF + "\t1000\t909.0909090909091\t" + String.join("\t", Collections.nCopies(71, "0")) + "\t"
				+ String.join("\t", Collections.nCopies(20, "1")) + "\n", TestFiles.read("D:\\5\\valid2.txt"));
	}
}
