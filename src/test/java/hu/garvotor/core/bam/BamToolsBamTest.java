/*
 * Tests of BAM reading, coverage, consensus, mismatch cleaning and header handling. writeBam turns
 * tab-separated text records into a sorted, indexed BAM and is also used by other test classes;
 * the tests here share the contig set C with lengths L and the sample BAM whose index is removed
 * so a reader must make it again.
 */
package hu.garvotor.core.bam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import hu.garvotor.core.LongCounter;
import hu.garvotor.core.bam.tools.BAMMismatchCleaner;
import hu.garvotor.core.genome.Genome;
import hu.garvotor.core.genome.GenomeTest;

/** Rules of BamTools, BAM_Utils and BAMMismatchCleaner; writeBam is the test BAM writer other BAM tests use. */
public class BamToolsBamTest {
	/**
	 * Writes a coordinate-sorted, indexed BAM (parent folders made). Each record is
	 * "name TAB flag TAB contig TAB pos TAB cigar TAB seq [TAB TAG:type:value]..." (contig "*" for unmapped); qualities are
	 * 40, mapping quality 60; i-type tags are stored as integers, others as strings.
	 */
	public static File writeBam(String path, String[] contigs, int[] lengths, String... records) {
		File f = new File(path);
		// Taken via the absolute file so a bare relative name still has a parent folder to create.
		f.getAbsoluteFile().getParentFile().mkdirs();
		SAMSequenceDictionary dict = new SAMSequenceDictionary();
		for (int i = 0; i < contigs.length; i++) dict.addSequence(new SAMSequenceRecord(contigs[i], lengths[i]));
		SAMFileHeader header = new SAMFileHeader(dict);
		// The writer is opened with presorted false, so htsjdk sorts the records itself; they may
		// be given in any order, and the index needs the coordinate order.
		header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
		try (SAMFileWriter w = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(header, false, f)) {
			for (String line : records) {
				String[] t = line.split("\t");
				SAMRecord rec = new SAMRecord(header);
				rec.setReadName(t[0]);
				rec.setFlags(Integer.parseInt(t[1]));
				rec.setReferenceName(t[2]);
				rec.setAlignmentStart(Integer.parseInt(t[3]));
				rec.setCigarString(t[4]);
				rec.setReadString(t[5]);
				// a seventh column without ':' is the quality string
				int q = t.length > 6 && !t[6].contains(":") ? 7 : 6;
				// "I" is quality 40 in Phred+33.
				rec.setBaseQualityString(q == 7 ? t[6] : "I".repeat(t[5].length()));
				// Reads the unmapped bit set from the flag column just above, so the flag must be
				// set first.
				rec.setMappingQuality(rec.getReadUnmappedFlag() ? 0 : 60);
				for (int i = q; i < t.length; i++) {
					// Limit 3 keeps any further colons inside the value.
					String[] tag = t[i].split(":", 3);
					rec.setAttribute(tag[0], tag[1].equals("i") ? (Object) Integer.valueOf(tag[2]) : tag[2]);
				}
				w.addAlignment(rec);
			}
		}
		return f;
	}

	static final String[] C = { "c1", "c2" };
	/**
	 * Lengths of C, index for index.
	 */
	static final int[] L = { 100, 50 };

	static File sample() {
		File bam = writeBam("rules/s.bam", C, L, "r1\t0\tc1\t1\t10M\tAAAAAAAAAA", "r2\t16\tc1\t11\t4M2D4M\tCCCCGGGG",
				"r3\t0\tc1\t95\t6M\tTTTTTT", "r4\t0\tc2\t5\t5M\tACGTA", "u1\t4\t*\t0\t*\tACGT");
		// Removes the index writeBam created, so the first region query shows whether BamTools
		// builds one.
		new File("rules/s.bai").delete();
		return bam;
	}

	@Test
	void regionsAtTheEdgesThroughAnIndexMadeWhenMissing() {
		BamTools bam = new BamTools(sample());
		// Spans: r1 1-10, r2 11-20 (4M2D4M covers 10 reference bases), r3 95-100, r4 on c2 5-9;
		// bounds act inclusively, so 10-11 hits r1 and r2, 21-94 hits nothing and 100-120 hits r3.
		assertEquals(2, bam.getSequencesNumber("c1", 10, 11));
		assertTrue(new File("rules/s.bai").exists());
		assertEquals(1, bam.getSequencesNumber("c1", 0, 1));
		assertEquals(0, bam.getSequencesNumber("c1", 21, 94));
		assertEquals(1, bam.getSequencesNumber("c1", 100, 120));
		assertEquals(0, bam.getSequencesNumber("nope", 1, 100));
		// 12-20 lies wholly in r2's span, including its deletion.
		assertEquals("r2", bam.getSequences("c1", 12, 20, true).get(0).getReadName());
		assertEquals(3, bam.getSequencesIteratorOnChr("c1").toList().size());
		// Five here against three on c1: the whole-file iterator includes c2's r4 and the unmapped
		// u1.
		assertEquals(5, bam.getAllReadIterator().toList().size());
		// With 2, c1 (three reads) is listed and c2 (one read) is not.
		assertEquals(java.util.List.of("c1"), bam.getMappedContigs(2));
	}

	@Test
	void coverageCountsAlignedBasesOnly() {
		writeBam("rules/cov.bam", C, L, "a\t0\tc1\t1\t10M\tAAAAAAAAAA", "b\t0\tc1\t5\t2M2D2M\tAAAA", "u\t4\t*\t0\t*\tA");
		LongCounter<Integer> cov = new BamTools("rules/cov.bam").getCoverageOnchr("c1");
		// Keys are 1-based positions; b's 2M2D2M covers 5-6 and 9-10 but not the deleted 7-8, so 7
		// stays at 1.
		assertEquals(1, cov.value0(4));
		assertEquals(2, cov.value0(6));
		assertEquals(1, cov.value0(7));
		assertEquals(2, cov.value0(9));
		assertEquals(2, cov.value0(10));
		assertFalse(cov.containsKey(11));
		assertFalse(cov.containsKey(0));
	}

	@Test
	void consensusTakesTheMajorityBase() {
		File f = writeBam("rules/cons.bam", C, L, "a\t0\tc1\t1\t6M\tACGTAC\tMC:Z:X", "b\t0\tc1\t1\t6M\tACGTAC\tMC:Z:X",
				"c\t0\tc1\t3\t6M\tGGAAGG\tMC:Z:X", "d\t0\tc1\t1\t6M\tTTTTTT\tMC:Z:Y", "e\t0\tc1\t1\t6M\tTTTTTT\tMC:Z:Y");
		ArrayList<SAMRecord> recs = new ArrayList<>(new BamTools(f).getAllReadIterator().toList());
		SAMRecord c = BAM_Utils.getConsensus(recs, "MC", 0);
		// a and b give ACGTAC from 1; c alone covers 7-8, stretching the result to 8 bases and 8M.
		assertEquals("ACGTACGG", c.getReadString());
		assertEquals("8M", c.getCigarString());
		assertEquals(1, c.getAlignmentStart());
		assertEquals("X", c.getAttribute("MC"));
		recs.removeIf(r -> r.getReadName().matches("a|b"));
		// With a and b gone, d and e outvote c over positions 3-6, and c still supplies GG at 7-8.
		assertEquals("TTTTTTGG", BAM_Utils.getConsensus(recs).getReadString());
	}

	@Test
	void cleanerDropsReadsOverTheMismatchLimit() throws Exception {
		GenomeTest.build("rules/g.zgenome", "g", ">c1\nACGTACGTAC\n>c2\nGGGGGGGGGG", null);
		File bam = writeBam("rules/k.bam", new String[] { "c1", "c2" }, new int[] { 10, 10 }, "ok\t0\tc1\t1\t10M\tACGTACGTAA",
				"bad\t0\tc1\t1\t10M\tTTGTACGTAA", "nm\t0\tc2\t1\t4M\tGGGG\tNM:i:3", "u\t4\t*\t0\t*\tA");
		BAMMismatchCleaner.clean(bam, "rules/g.zgenome", "t", 2);
		ArrayList<String> names = new ArrayList<>();
		new BamTools("rules/k.Cleared_2mm.bam").getAllReadIterator().forEachRemaining(r -> names.add(r.getReadName()));
		// With a limit of 2, nm is dropped by its NM tag alone, and the unmapped u is not kept
		// either.
		assertEquals(java.util.List.of("ok"), names);
		assertTrue(new File("rules/k.Cleared_2mm.bai").exists());
	}

	@Test
	void newBamKeepsTheGenomeName() throws Exception {
		// Contigs are given as c2 then c1.
		Genome g = new Genome(GenomeTest.build("rules/n.zgenome", "GCF_1.1_x", ">c2\nGGGGGGGGGG\n>c1\nACGTACGTAC", null));
		BamTools tools = new BamTools();
		tools.setTemp("rules/tmp");
		SAMFileWriter w = tools.newBam(new File("rules/n.bam"), g);
		BamTools src = new BamTools(sample());
		src.getAllReadIterator().forEachRemaining(r -> {
			if (r.getReferenceName().equals("c2")) w.addAlignment(r);
		});
		w.close();
		BamTools n = new BamTools("rules/n.bam");
		assertEquals("GCF_1.1_x", n.getGenomeName());
		// c2 keeps index 0, following the genome's order rather than the sample BAM's.
		assertEquals(0, n.getHeader().getSequenceIndex("c2"));
		assertEquals("r4", n.getSequences("c2", 5, 5, true).get(0).getReadName());
		SAMFileWriter copy = src.copyFrom(new File("rules/copy.bam"), src);
		copy.addAlignment(src.getAllReadIterator().next());
		copy.close();
		// The copy's header keeps c1's length of 100 from the source BAM.
		assertEquals(100, new BamTools("rules/copy.bam").getHeader().getSequence("c1").getSequenceLength());
	}
}
