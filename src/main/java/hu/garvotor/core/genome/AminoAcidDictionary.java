package hu.garvotor.core.genome;

import java.util.HashMap;

import hu.garvotor.core.fasta.ACGTSequence;

/** The standard genetic code: a DNA triplet to its amino acid, {@code *} for a stop codon. */
public class AminoAcidDictionary {
	private static final String BASES = "TCAG";
	private static final String CODE = "FFLLSSSSYY**CC*WLLLLPPPPHHQQRRRRIIIMTTTTNNKKSSRRVVVVAAAADDEEGGGG";
	private final HashMap<String, AminoAcidAnnotation> codons = new HashMap<>();

	public AminoAcidDictionary() {
		for (int i = 0; i < 64; i++) {
			// i in base 4 with digits T, C, A, G: i = 0 is TTT (F), and i = 10 is TAA (*).
			String codon = "" + BASES.charAt(i / 16) + BASES.charAt(i / 4 % 4) + BASES.charAt(i % 4);
			codons.put(codon, new AminoAcidAnnotation(CODE.charAt(i)));
		}
	}

	/** The amino acid of the triplet; X for anything that is not three of A, C, G, T. */
	public AminoAcidAnnotation hármaskódKeresés(ACGTSequence triplet) {
		// Lookup by the upper-case text, so an N or a length other than 3 finds nothing and gives
		// X.
		AminoAcidAnnotation aa = codons.get(triplet.toString());
		return aa != null ? aa : new AminoAcidAnnotation('X');
	}
}
