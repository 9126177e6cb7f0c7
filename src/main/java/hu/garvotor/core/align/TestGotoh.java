/*
 * Aligns a fixed query to a fixed reference with SmithWatermanAligner.standardAlign, using match
 * 1, gap open 1, gap extension 5 and mismatch 3, and prints the alignment.
 */
package hu.garvotor.core.align;

import hu.garvotor.core.aligner.sw.AlignmentScoreConfig;
import hu.garvotor.core.aligner.sw.SmithWatermanAligner;
import hu.garvotor.core.fasta.ACGTSequence;

public class TestGotoh {

    public static void main(String[] args) {
        AlignmentScoreConfig config = new AlignmentScoreConfig();
        config.matchScore = 1;
        config.gapOpenPenalty = 1;
        config.gapExtensionPenalty = 5;
        config.mismatchPenalty = 3;

        String refseq = "TAGCCTCTCCACCCAAGCGGCCGGAGAACCTGCGTGCAATCCATCTTGTTCAATCATACTCTTCCTTTTTCAATATTATTGAAGCATTTATCAGGGTTATTGTCTCATGAGCGGATACATATTTGAATGTATTTAGAAAAATAAACAAATA";
        String query = "ATCTTGTTCAATCATACTCTTCCTTTTTCAAATTATTGAAGCATTTATCAGGGTTATTGTCTCATGAGCGGATACATAT";
        // This replaces the first query, so only this shorter one is aligned.
        query = "ATCTTGTTCAATCATACTCTTCCTTTTTCAAATTATTGAAGCATTTATCCTCATGAGCGGATACATAT";
        SmithWatermanAligner.Alignment curr = SmithWatermanAligner.standardAlign(new ACGTSequence(refseq), new ACGTSequence(query), config);
        System.out.println(curr);
    }
}
