/*
 * run builds the human genome fixture, writes four read pairs cut from its contigs, runs the given
 * aligner job and checks the records of the BAM it writes. Both tests share run, and the first
 * also runs CollectJunctions on that BAM.
 */
package hu.garvotor.core.spex;

import static hu.garvotor.core.aligner.bwa.MappingFixture.cut;
import static hu.garvotor.core.aligner.bwa.MappingFixture.rc;
import static org.junit.jupiter.api.Assertions.assertEquals;

import hu.garvotor.TestFiles;
import hu.garvotor.core.aligner.bwa.MappingFixture;

import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

/** Pairs merged, cut by 35 bases and splice-aligned: a read over two places gives parts PI 0 and 1, counted as a junction. */
public class SpexAlignerMappingTest {
	static final String BAM = "y:\\temp workspace\\2020-05-13 SPEX 2020-09-02\\S1v6.bam";

	static List<String> run(TestFiles.Job job) throws Exception {
		MappingFixture.genome("fx/h.fa", "d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Genomes\\homo_sapiens\\", "release-95 - homo sapiens");
		// Each fragment is 155 bases. The first joins 60 bases of c1 from 501 to 95 bases of c2
		// from 1001, and the last two fragments are reverse complements.
		String[] fragments = { cut(1, 501, 60) + cut(2, 1001, 95), cut(1, 1201, 155, 40), rc(cut(2, 301, 155, 90)), rc(cut(1, 2001, 155, 100)) };
		Random r = new Random(4);
		for (int i = 0; i < 4; i++) {
			String name = "M1:7:FC:1:1101:" + i + ":9 1:N:0:1", f = fragments[i], in = "w:\\-= Fastq =-\\-= Fastq 2020 =-\\NextSeq-2020-09-02\\SPEX\\/S1_L00" + (i + 1);
			TestFiles.write(in + "_R1_001.fastq.gz", MappingFixture.fastq(name, f.substring(0, 100), r));
			// R1 is the first 100 bases and R2 is the reverse complement of bases 55 to 154, so
			// the mates overlap by 45. The fixed seed keeps the fixture's output the same on every
			// run.
			TestFiles.write(in + "_R2_001.fastq.gz", MappingFixture.fastq(name, rc(f.substring(55)), r));
		}
		job.run();
		List<String> recs = MappingFixture.records(BAM);
		// Each record is 155 − 35 = 120 bases. The joined read splits into 60M60S at c1:501 with
		// PI 0 and 60S60M at c2:1001 with PI 1. The reverse reads start 35 bases on, at 2001 + 35
		// = 2036 and 301 + 35 = 336.
		assertEquals(List.of("M1:7:FC:1:1101:0:9 1:N:0:1 c1:501:60M60S:+:0", "M1:7:FC:1:1101:1:9 1:N:0:1 c1:1201:120M:+:0",
				"M1:7:FC:1:1101:3:9 1:N:0:1 c1:2036:120M:-:0", "M1:7:FC:1:1101:2:9 1:N:0:1 c2:336:120M:-:0",
				"M1:7:FC:1:1101:0:9 1:N:0:1 c2:1001:60S60M:+:1"), recs);
		return recs;
	}

	@Test
	public void runSpexAlignerFindsTheJunction() throws Exception {
		run(() -> RunSPEXAligner.main(new String[0]));
		// The one split read gives one junction, printed one base before the start of each part.
		assertEquals("c1:500-c2:1000\t1\n", TestFiles.stdout(() -> new CollectJunctions(BAM)));
	}

	@Test
	public void runSpexAlignerNewMapsEachRead() throws Exception {
		run(() -> RunSPEXAlignerNew.main(new String[0]));
	}
}
