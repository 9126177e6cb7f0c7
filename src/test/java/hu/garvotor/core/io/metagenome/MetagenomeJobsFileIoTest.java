/*
 * Tests jobs that read FASTA or FASTQ files from fixed folders and write contig headers, joined
 * genomes or BLAST upload files. Several of them join a file's contigs into one record with 300 Ns
 * between them, which N300 builds. The last test builds overlapping read pairs to check how
 * identical fragments are counted.
 */
package hu.garvotor.core.io.metagenome;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Random;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;
import hu.garvotor.core.fasta.ACGTSequence;

/** The FASTA-reading metagenome jobs and MetagenomeBlastFileMaker. */
class MetagenomeJobsFileIoTest {
	private static final String N300 = "N".repeat(300);

	@Test
	void createBamHeaderFromFasta() throws Exception {
		TestFiles.write("y:\\DeltabiomeTaxons\\Kész\\/fungi_1.fa", ">ctg1 desc", "ACGT", "AC", ">ctg2", "NNN");
		TestFiles.write("y:\\DeltabiomeTaxons\\Kész\\/bact.fa", ">b1", "A");
		CreateBamHeaderFromFasta.main(new String[0]);
		// Lengths add up across lines (ctg1 is 4 + 2), and the description stays in the name. Only
		// the file named fungi feeds this header.
		assertEquals("ctg1 desc\t6\nctg2\t3\n", TestFiles.read("y:\\DeltabiomeTaxons\\Kész\\header_fungi.dat"));
	}

	@Test
	void checkContigNumber() throws Exception {
		String f = "w:\\-= Munka =-\\2021\\2021-04\\Aci_scaffolds_ragtag_corrected\\/a.fasta.gz";
		TestFiles.write(f, ">c1", "ACGTAC", ">c2", "GGGG");
		// Two contigs holding 6 + 4 = 10 bases.
		assertEquals(f + "\t2\t10\n", TestFiles.stdout(() -> CheckContigNumber.main(new String[0])));
	}

	@Test
	void createGenomes() throws Exception {
		TestFiles.write("d:\\munkák\\2021-03\\Customer\\/Bac one.fna.gz", ">c1", "AC", ">c2", "GT");
		CreateGenomes.main(new String[0]);
		// The space in the file name becomes an underscore, and the two contigs are joined with
		// 300 Ns under a single header.
		assertEquals(">Bac_one ref\nAC" + N300 + "GT\n", TestFiles.read("w:\\Genomes\\customer 2 Baci.fa.gz"));
	}

	@Test
	void cutFungiGenomes() throws Exception {
		TestFiles.write("y:\\DeltabiomeTaxons\\Refs\\Fungi\\/g.1.fna.gz", ">c1 x", "AAA", ">c2", "CCC");
		CutFungiGenomes.main(new String[0]);
		// The dot in the file name becomes an underscore, and the contig descriptions are dropped.
		assertEquals(">g_1\nAAA" + N300 + "CCC\n", TestFiles.read("y:\\DeltabiomeTaxons\\Refs\\fungi_0.fa.gz"));
	}

	@Test
	void metagenomeBlastFileMaker() throws Exception {
		// The fixed seed makes both 150-base fragments the same on every run.
		Random rnd = new Random(7);
		String[] frags = new String[2];
		for (int k = 0; k < 2; k++) {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < 150; i++) {
				b.append("ACGT".charAt(rnd.nextInt(4)));
			}
			frags[k] = b.toString();
		}
		StringBuilder r1 = new StringBuilder();
		StringBuilder r2 = new StringBuilder();
		for (int p : new int[] { 0, 1, 0 }) {
			r1.append("@p\n").append(frags[p], 0, 120).append("\n+\n").append("I".repeat(120)).append('\n');
			// R1 takes bases 0 to 119 and R2 the reverse complement of bases 30 to 149, so the
			// mates overlap on 90 bases. Fragment 0 is written twice.
			r2.append("@p\n").append(new ACGTSequence(frags[p].substring(30)).reverseComplement()).append("\n+\n").append("I".repeat(120)).append('\n');
		}
		String dir = "w:\\FASTQ\\-= Fastq 2021 =-\\2021-02-12-Miseq\\/";
		TestFiles.write(dir + "Sample0001_S1_L001_R1_001.fastq.bgzf", r1.toString());
		TestFiles.write(dir + "Sample0001_S1_L001_R2_001.fastq.bgzf", r2.toString());
		MetagenomeBlastFileMaker.main(new String[0]);
		// Each uploaded sequence is bases 43 to 106 of its fragment, 64 bases inside the overlap.
		// Fragment 0 is counted 2 and fragment 1 is counted 1.
		String expected = ">1. seq count: 2\n" + frags[0].substring(43, 107) + "\n>2. seq count: 1\n" + frags[1].substring(43, 107) + "\n";
		assertEquals(expected, TestFiles.read("y:\\Dummy Workspace\\MikrobiomDummy\\upload\\Sample0001_unique.fasta"));
		assertEquals(expected, TestFiles.read("y:\\Dummy Workspace\\MikrobiomDummy\\upload\\Sample0001_unique1000.fasta"));
	}
}
