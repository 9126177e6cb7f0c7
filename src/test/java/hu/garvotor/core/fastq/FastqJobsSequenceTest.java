/*
 * Runs three fastq jobs whose only input is files at fixed paths. Each test checks either the
 * files the job writes or its printed summary.
 */
package hu.garvotor.core.fastq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.garvotor.TestFiles;

import org.junit.jupiter.api.Test;

class FastqJobsSequenceTest {
	@Test
	void createAnonimDeltabiom() throws Exception {
		String in = "w:\\-= Fastq =-\\-= Fastq 2021 =-\\2021-03-08-MiSeq\\1022825222_S25_L001_R";
		TestFiles.write(in + "1_001.fastq.bgzf", "@a 1", "ACGT", "+", "IIII", "@b 1", "GG", "+", "II");
		TestFiles.write(in + "2_001.fastq.bgzf", "@a 2", "TTTT", "+", "5555", "@b 2", "CC", "+", "55");
		CreateAnonimDeltabiom.main(new String[0]);
		String out = "w:\\-= Fastq =-\\-= Fastq 2021 =-\\VKE mint\u00e1k\\522_S0_L001_R";
		// The records are copied unchanged; only the file name and folder differ from the input.
		assertEquals("@a 1\nACGT\n+\nIIII\n@b 1\nGG\n+\nII\n", TestFiles.read(out + "1_001.fastq.gz"));
		assertEquals("@a 2\nTTTT\n+\n5555\n@b 2\nCC\n+\n55\n", TestFiles.read(out + "2_001.fastq.gz"));
	}

	@Test
	void findIndex() throws Exception {
		String base = "w:\\-= Fastq =-\\-= Fastq 2021 =-\\2021-05-19\\Noname\\";
		for (int l = 1; l < 5; l++) {
			for (int r = 1; r < 3; r++) {
				// Four lanes and two reads per lane. Every lane has ATCACG and ATGACT, and the
				// third index is ATCACT only in lane 1.
				TestFiles.write(base + "Undetermined_S0_L00" + l + "_R" + r + "_001.fastq.gz", "@M:1 " + r + ":N:0:ATCACG", "AC", "+", "II",
						"@M:2 " + r + ":N:0:ATGACT", "GT", "+", "II", "@M:3 " + r + ":N:0:" + (l == 1 ? "ATCACT" : "GGCACG"), "TT", "+", "II");
			}
		}
		String printed = TestFiles.stdout(() -> FindIndex.main(new String[0]));
		// The counts fit a one-base tolerance. ATCACT differs from ATCACG in one base, while
		// ATGACT and GGCACG differ in two, so lane 1 keeps 2 records and the other lanes keep 1.
		assertTrue(printed.contains("L001\t2") && printed.contains("L004\t1"), printed);
		assertEquals("@M:1 2:N:0:ATCACG\nAC\n+\nII\n@M:3 2:N:0:ATCACT\nTT\n+\nII\n", TestFiles.read(base + "DZs_S1_L001_R2_001.fastq.gz"));
	}

	@Test
	void q30Check() throws Exception {
		TestFiles.write("w:\\-= Fastq =-\\-= Fastq 2021 =-\\Q30teszt\\/a.fastq", "@1", "ACG", "+", "?5?", "@2", "ACGT", "+", "5#I5");
		String printed = TestFiles.stdout(() -> Q30Check.main(new String[0]));
		assertEquals("a.fastq\t3\t42.86\n", printed);
	}
}
