/*
 * Builds a 601-base random contig from a fixed seed, stores it as gzipped FASTA split over two
 * lines, runs CreateFastqFromAssembly, and checks the paired FASTQ files of 151-base reads with
 * quality A.
 */
package hu.garvotor.core.bacterium;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hu.garvotor.TestFiles;
import hu.garvotor.core.fasta.ACGTSequence;

import java.util.Random;

import org.junit.jupiter.api.Test;

class BacteriumSequenceTest {
	@Test
	void createFastqFromAssembly() throws Exception {
		Random rnd = new Random(3);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 601; i++) {
			b.append("ACGT".charAt(rnd.nextInt(4)));
		}
		String g = b.toString();
		TestFiles.write("w:\\Genomes\\Klebsiella pneumoniae all assembly\\/k_genomic.fna.gz", ">c1 contig", g.substring(0, 300), g.substring(300));
		CreateFastqFromAssembly.main(new String[0]);
		String q = "A".repeat(151);
		// R1 is compared whole: reads start every 150 bases, and for start 150 R2 covers bases
		// 450-600, so a pair spans 451 bases and only starts 0 and 150 fit in 601.
		assertEquals("@k_genomic.fna.gz:0 0\n" + g.substring(0, 151) + "\n+\n" + q + "\n@k_genomic.fna.gz:150 0\n" + g.substring(150, 301) + "\n+\n" + q + "\n",
				TestFiles.read("D:\\5\\Klebsiella_pneumoniae_450_S0_L001_R1_001.fastq.gz"));
		String r2 = TestFiles.read("D:\\5\\Klebsiella_pneumoniae_450_S0_L001_R2_001.fastq.gz");
		// Only R2's last record is checked, found by its name; the trailing 0 or 1 in the header
		// marks the mate.
		assertEquals("@k_genomic.fna.gz:150 1\n" + new ACGTSequence(g.substring(450)).reverseComplement() + "\n+\n" + q + "\n", r2.substring(r2.indexOf("@k_genomic.fna.gz:150")));
	}
}
