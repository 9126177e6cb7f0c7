/*
 * Loads every record of one FASTA file and searches them for a fixed query sequence with
 * Smith-Waterman alignment. The resulting map is printed key by key, with each key followed by its
 * alignments.
 */
package hu.garvotor.core.fasta;

import hu.garvotor.core.aligner.sw.SmithWatermanAligner;
import hu.garvotor.core.io.FastaReader;

import java.util.ArrayList;
import java.util.HashMap;

public class FastaFind {
	public static void main(String[] args) {
		FastaReader reader = new FastaReader("w:\\Genomes\\Klebsiella_pneumoniae\\Klebsiella_pneumoniae_subsp_pneumoniae_ATCC_10031.fasta");
		// All records are loaded up front for the search below.
		reader.readAll();
		
		HashMap<String, ArrayList<SmithWatermanAligner.Alignment>> result = reader.findSequence("CAGGTCGTCGGTTTTGTTGTAGACGCTGTTATCCGAGTTGTCGGAATAGCGCAGGATCACCTTGTTTACTCCGCTGTCGTTGGTGTGGCTCAGCACCAGCCCGCCCTGCCAGGCTTCGAGACGCGCGTCGCTGTCCACCGCCTTCGAGTC", 2);
		for (String k: result.keySet()) {
			System.out.println(k);
			for (SmithWatermanAligner.Alignment alignTarget: result.get(k)) {
				System.out.println(alignTarget);
			}
		}
	}
	
}
