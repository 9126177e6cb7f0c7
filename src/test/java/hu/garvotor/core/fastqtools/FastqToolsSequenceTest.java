/*
 * Runs two paired-read jobs on reads cut from the 60-base F. In the p pairs, R1 is F[0,45) and R2
 * is the reverse complement of F[15,60), so they overlap by 30. The q pairs share no sequence.
 */
package hu.garvotor.core.fastqtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.garvotor.TestFiles;
import hu.garvotor.core.fasta.ACGTSequence;
import hu.garvotor.core.fastq.FastqRead;

import org.junit.jupiter.api.Test;

class FastqToolsSequenceTest {
	static final String F = "ACGTTGCAAGGCTTACCGATCGGATTCAGCTAGGTCCATGTTGACCGGTAATCCGTAGCA";

	static String rc(String s) {
		return new ACGTSequence(s).reverseComplement().toString();
	}

	@Test
	void fastaAssemblyMaker() throws Exception {
		String in = "w:\\FASTQ\\-= Fastq 2020 =-\\MiSeq-2020-01-17\\1048147126_S60_L001_R";
		StringBuilder r1 = new StringBuilder(), r2 = new StringBuilder();
		// 2000 copies of each pair give 4000 records per input file.
		for (int i = 0; i < 2000; i++) {
			r1.append("@p" + i + "\n" + F.substring(0, 45) + "\n+\n" + "I".repeat(45) + "\n@q" + i + "\n" + "ACGT".repeat(10) + "\n+\n" + "I".repeat(40) + "\n");
			r2.append("@p" + i + "\n" + rc(F.substring(15)) + "\n+\n" + "I".repeat(45) + "\n@q" + i + "\n" + "GGGCCCTTTA".repeat(4) + "\n+\n" + "I".repeat(40) + "\n");
		}
		TestFiles.write(in + "1_001.fastq.bgzf", r1.toString());
		TestFiles.write(in + "2_001.fastq.bgzf", r2.toString());
		FastaAssemblyMaker.main(new String[0]);
		String out = TestFiles.read("D:\\4\\1048147126_fa.fastq.gz");
		// every merged pair is written, none of the unmergeable ones
		String[] lines = out.split("\n");
		// 2000 merged records of 4 lines each make 8000 lines, so no q pair is written.
		assertEquals(8000, lines.length);
		for (int i = 0; i < lines.length; i += 4) {
			assertTrue(lines[i].matches("@p\\d+"), lines[i]);
			assertEquals(F + "\n+\n" + "I".repeat(60), lines[i + 1] + "\n" + lines[i + 2] + "\n" + lines[i + 3]);
		}
	}

	@Test
	void szandiPCRTargetEnhancher() throws Exception {
		String in = "w:\\FASTQ\\-= Fastq 2020 =-\\Miniseq-2020-01-29\\Bori\\/s_S1_L001_R";
		TestFiles.write(in + "1_001.fastq.bgzf", "@a", F.substring(0, 45), "+", "5".repeat(45), "@b", "ACGT".repeat(10), "+", "5".repeat(40));
		TestFiles.write(in + "2_001.fastq.bgzf", "@a", rc(F.substring(15)), "+", "?".repeat(45), "@b", "GGGCCCTTTA".repeat(4), "+", "5".repeat(40));
		SzandiPCRTargetEnhancher.main(new String[0]);
		// The expected record is F[21,39) with R2's ? qualities, passed through the same two
		// enhance methods. The test therefore pins the cut and the merge, not what those methods
		// change.
		FastqRead expected = new FastqRead("@a", F.substring(21, 39), "+", "?".repeat(18));
		SzandiPCRTargetEnhancher.enchanceR1(expected);
		SzandiPCRTargetEnhancher.enchanceR2(expected);
		// The file holds exactly one record, so pair b is dropped.
		assertEquals(expected + "\n", TestFiles.read("w:\\FASTQ\\-= Fastq 2020 =-\\Miniseq-2020-01-29\\BoriEnhanced\\s_S1_L001_R1_001.fastq.gz"));
	}
}
