/*
 * Runs ModifierAssembly once on a hand-built read pair and prints the resulting sequence with its
 * assemblied and assemblyFailed flags. The pair is made from two overlapping fixed sequences, with
 * all qualities set to 'A'. It uses the same assembly settings as ReverseReadIfMust.analyse, so a
 * pair that failed there can be checked alone.
 */
package hu.garvotor.core.fastq;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.aligner.sw.AlignmentScoreConfig;
import hu.garvotor.core.fasta.ACGTSequence;
import hu.garvotor.core.io.SimpleFileReader;

public class IsFastqAssemblyGood {

	public static void main(String[] args) {
		AlignmentScoreConfig c = new AlignmentScoreConfig();
		c.matchScore = 30;
		c.mismatchPenalty = 1;
		c.gapOpenPenalty = 4;
		c.gapExtensionPenalty = 10;

		
		SimpleFileReader sf = new SimpleFileReader("w:\\FASTQ\\-= Fastq 2020 =-\\NextSeq-2020-11-25\\LockLig\u00e1l\u00e1s\\25c-3mm_S114_L001_R1_001.asemblyfailed.dat", SimpleFileReader.FileReaderWriterType.PLAINTEXT);
		
		// Same constructor arguments as in ReverseReadIfMust.analyse, so the result matches the
		// behaviour seen there.
		ModifierAssembly assembly = new ModifierAssembly(15, 15, false, true);
		Object lock = new Object();
		
		String seq1 = new ACGTSequence("GGCAACCGCCGTGTTGGAGGCCGATTACTCTTATTGCTGTGTGCGTCGCTAATCCTGTGATGAAGAAAGCAAAGACTTTTATAGTTTCTGAACCATTAGGCAACCGCCGTGTTCTGGCCTCAGTTCTGCGCGTGCTGTGTGCGTCGCAGAT").toString();
		// This text is seq1 with "ATCT" added in front and its last four bases dropped, so the two
		// reads overlap. Reverse-complementing it gives it the orientation of a mate read.
		String seq2 = new ACGTSequence("ATCTGGCAACCGCCGTGTTGGAGGCCGATTACTCTTATTGCTGTGTGCGTCGCTAATCCTGTGATGAAGAAAGCAAAGACTTTTATAGTTTCTGAACCATTAGGCAACCGCCGTGTTCTGGCCTCAGTTCTGCGCGTGCTGTGTGCGTCGC").reverseComplement().toString();
		
		// Qualities are padded with 'A' to the sequence length, so every base has a quality
		// character.
		FastqRead fr1 = new FastqRead("@1", seq1, "+2", Core_Utils.pad("", seq1.length(), 'A'));
		FastqRead fr2 = new FastqRead("@1", seq2, "+2", Core_Utils.pad("", seq2.length(), 'A'));
		
		// modify sets its results on fr1 (seq and the two flags), which is why only fr1 is
		// printed.
		assembly.modify(fr1, fr2, lock);
		System.out.println(fr1.seq + " " + fr1.assemblied +" "+fr1.assemblyFailed);
	}
}
