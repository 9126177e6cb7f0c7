/*
 * The constructor does all the work: it fills a global score matrix for two fixed sequences with
 * match 1, mismatch -1 and indel -2, traces one optimal alignment from it and prints it, then
 * prints a local alignment of the same pair built from ACGTSequence objects.
 */
package hu.garvotor.core.mateslajos;

import hu.garvotor.core.aligner.global.NeedlemanWunsch;
import hu.garvotor.core.aligner.global.OptimalAlignment;
import hu.garvotor.core.aligner.sw.SmithWatermanAligner;
import hu.garvotor.core.fasta.ACGTSequence;

/**
 * Egy referencia és egy lekérdezés globális (Needleman-Wunsch) és lokális (Smith-Waterman) illesztése
 */
public class Temp {

    public Temp() {
        float matchScore=1,mismatchScore=-1,indelScore=-2;
        String ref="GCGCTGAACAGCTCGCGCACCGTCGGCGGCGTGGCGCGGGTTTCATCGTCCTCGCCGTAGACCAGCTCTTTACGATAGGCCGCTTCCACGCGCTGGTTTTTAAATTCCAGACCCGGCAGCTTAATCCCCACCACCGCCAGCAGGCCGGTCCCCATCAGCGACCAGACGATC";
        String q="GCGCTGAACAGCTCGCGCACCGTCGGCGGCGTGGCGCGGGTTTGATCGGCCTCGCCGTAGCCCAGCTCTTTTCGATAGGCCGCGTCCACGCGCGGGTTTTTAAATTCCAGACCCGGCAGCGTAATCCCCACCACCGCCCGCAGGCCGGGC";
        float[][] computedMatrix=NeedlemanWunsch.computeMatrix(ref, q,matchScore, mismatchScore ,indelScore);
        // The traceback is given the same three scores that filled the matrix.
        OptimalAlignment optimal=NeedlemanWunsch.obtainOptimalAlignmentByDownmostOrder(computedMatrix, ref,q,matchScore, mismatchScore, indelScore);
        // Only the first two lines of the alignment's text form are printed.
        String[] details=optimal.toString().split("\n");
        System.out.println(details[0]);
        System.out.println(details[1]);
        SmithWatermanAligner.Alignment align=SmithWatermanAligner.standardAlign(new ACGTSequence(ref), new ACGTSequence(q));
        System.out.println(align);
    }
    
    public static void main(String[] args) {
        new Temp();
    }

}
