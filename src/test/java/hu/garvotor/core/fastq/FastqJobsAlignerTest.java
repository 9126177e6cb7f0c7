/*
 * Runs three fastq jobs through their main methods against files written at the fixed paths each
 * job opens. The tests check the captured stdout and the files the jobs write. The rc helper
 * reverse-complements through ACGTSequence.
 */
package hu.garvotor.core.fastq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.garvotor.TestFiles;
import hu.garvotor.core.fasta.ACGTSequence;

import org.junit.jupiter.api.Test;

/** Jobs of the fastq package that use the aligners' scores or the assembly. */
class FastqJobsAlignerTest {
	static String rc(String s) {
		return new ACGTSequence(s).reverseComplement().toString();
	}

	@Test
	void isFastqAssemblyGoodCutsTheReadThroughEnds() throws Exception {
		// Only an empty file is written at the path the job opens.
		TestFiles.write("w:\\FASTQ\\-= Fastq 2020 =-\\NextSeq-2020-11-25\\LockLig\u00e1l\u00e1s\\25c-3mm_S114_L001_R1_001.asemblyfailed.dat");
		// R2 starts 4 bases before R1, so the fragment is R1 without its last 4 bases
		String r1 = "GGCAACCGCCGTGTTGGAGGCCGATTACTCTTATTGCTGTGTGCGTCGCTAATCCTGTGATGAAGAAAGCAAAGACTTTTATAGTTTCTGAACCATTAGGCAACCGCCGTGTTCTGGCCTCAGTTCTGCGCGTGCTGTGTGCGTCGCAGAT";
		// The expected line is r1 without its last 4 bases, followed by true and false.
		assertEquals(r1.substring(0, r1.length() - 4) + " true false\n", TestFiles.stdout(() -> IsFastqAssemblyGood.main(new String[0])));
	}

	@Test
	void reverseReadIfMustSortsThePairs() throws Exception {
		new ReverseReadIfMust();
		// target_0mm[0] is read after an instance is built, and its Ns are replaced by C to give
		// concrete bases.
		String t = ReverseReadIfMust.target_0mm[0].replace('N', 'C');
		String f = rc(t);
		String frag = "TAGCCTCTCCACCCAAGCGGCCGGAGAACCTGCGTGCAATCCATCTTGTTCAATCATACT";
		String a = "A".repeat(40);
		String in = "w:\\FASTQ\\-= Fastq 2020 =-\\NextSeq-2020-11-25\\LockLig\u00e1l\u00e1s\\35c-0mm_S117_L001_R1_001.fastq.bgzf";
		// low quality; target (reverse strand); no lock; no overlap; target (forward, lock[1] first)
		TestFiles.write(in, "@a", a, "+", "#".repeat(40), "@b", f.substring(0, 150), "+", "I".repeat(150),
				"@c", frag.substring(0, 45), "+", "I".repeat(45), "@d", a, "+", "I".repeat(40), "@e", t.substring(0, 150), "+", "I".repeat(150));
		// R2 records match R1 by name. The b and e pairs start R2 34 bases into the target. The c
		// pair's R1 is frag[0,45) and its R2 is frag[15,60), so it merges into the whole 60-base
		// frag.
		TestFiles.write(in.replace("_R1_", "_R2_"), "@a", a, "+", "#".repeat(40), "@b", rc(f.substring(34)), "+", "I".repeat(150),
				"@c", rc(frag.substring(15)), "+", "I".repeat(45), "@d", a, "+", "I".repeat(40), "@e", rc(t.substring(34)), "+", "I".repeat(150));
		String out = TestFiles.stdout(() -> ReverseReadIfMust.main(new String[0]));
		// Of the 5 pairs, a has only # qualities and d is all A against all T with no overlap.
		// Each is 1/5 = 20.00%.
		assertTrue(out.contains("total\t5\nlowquality\t1\t20.00%\nassemblyfailed\t1\t20.00%\n"), out);
		// Three pairs assemble (b, c, e). c starts badly, 1/3 = 33.33%, and both other pairs hit
		// target[0].
		assertTrue(out.contains("bad start from assembly passed reads\t1\t33.33%\ngood targets from good started reads (6mm)\t2\t100.00%\ntarget[0]\t2\t100.00%\n"), out);
		String base = in.replace(".fastq.bgzf", "");
		assertEquals(frag + "\n" + "I".repeat(60) + "\n", TestFiles.read(base + ".badStart.dat"));
		// The failed pair is written with the T run first, the low-quality pair with the A run
		// first. In both, ten Ns join the two reads.
		assertTrue(TestFiles.read(base + ".asemblyfailed.dat").startsWith("T".repeat(40) + "N".repeat(10) + a + "\n"));
		assertTrue(TestFiles.read(base + ".lowquality (Q28, 50).dat").startsWith(a + "N".repeat(10) + "T".repeat(40) + "\n"));
	}

	@Test
	void wereAreSPOPsCountsPrimerHits() throws Exception {
		String d = "w:\\FASTQ\\-= Fastq 2020 =-\\MiniSeq-2020-";
		String[] files = {"08-12\\SPEX\\SPEX-prosztata_S52", "09-23\\SPEX\\cDNS-prosztatamix_S49", "09-23\\SPEX\\cDNS-SPOP5_S50", "09-11\\SPEX\\SPEX1_S49",
			"09-11\\SPEX\\SPEX2_S50", "09-11\\SPEX\\SPEX3_S51", "09-11\\SPEX\\SPEX4_S52", "09-11\\SPEX\\SPEX5_S53", "09-23\\SPEX\\cDNS-SPOP6_S51"};
		// Every sample path the job opens is first created empty. Only the first sample then
		// receives reads.
		for (String f : files) {
			String ext = f.endsWith("SPEX1_S49") ? ".fastq.bgzf" : ".fastq.gz";
			TestFiles.write(d + f + "_L001_R1_001" + ext);
			TestFiles.write(d + f + "_L001_R2_001" + ext);
		}
		// the SPOP5 primer and its longer sequence, then 20 other bases
		String frag = "CCTTGGCATTCAGGATGGAGAATTTGAATTTTGCCCGAACTTCACTCGGTACCAGTTAGCAATGCCA";
		// unrelated to the primers, but aligns to TP53's with one substitution and three gap columns
		String u = "GGGGGCACCGTAAAGTTCAAGGGTACGGGCGCCGACCTACAACGGTCCCACGAGGCTCTGTCACGCAGGA";
		// frag is 67 bases. R1 is frag[0,50) and R2 is frag[17,67), so they overlap on 33 bases.
		// The u pair overlaps in the same way on u[20,50).
		TestFiles.write(d + files[0] + "_L001_R1_001.fastq.gz", "@x", frag.substring(0, 50), "+", "I".repeat(50), "@u", u.substring(0, 50), "+", "I".repeat(50));
		TestFiles.write(d + files[0] + "_L001_R2_001.fastq.gz", "@x", rc(frag.substring(17)), "+", "I".repeat(50), "@u", rc(u.substring(20)), "+", "I".repeat(50));
		String out = TestFiles.stdout(() -> WereAreSPOPs.main(new String[0]));
		// Both pairs count toward the total, but only x is counted under SPOP5.
		assertTrue(out.contains("total read 2\nprimer SPOP5\t1\n\nspop SPOP5\t1\n\n"), out);
		// The key line pairs the primer's first 20 bases with their reverse complement.
		assertTrue(out.contains("\nCCTTGGCATTCAGGATGGAG CTCCATCCTGAATGCCAAGG\t1\n"), out);
	}
}
