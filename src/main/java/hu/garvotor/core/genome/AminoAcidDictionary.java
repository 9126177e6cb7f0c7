package hu.garvotor.core.genome;

import java.util.HashMap;

import hu.garvotor.core.fasta.ACGTSequence;

/** The standard genetic code: a DNA triplet to its amino acid, {@code *} for a stop codon. */
public class AminoAcidDictionary {
	private static final String BASES = "TCAG";
	private static final String CODE = "FFLLSSSSYY**CC*WLLLLPPPPHHQQRRRRIIIMTTTTNNKKSSRRVVVVAAAADDEEGGGG";
	private static final String[] NAMES = { "A", "Alanine", "R", "Arginine", "N", "Asparagine", "D", "Aspartic acid", "C", "Cysteine", "Q",
			"Glutamine", "E", "Glutamic acid", "G", "Glycine", "H", "Histidine", "I", "Isoleucine", "L", "Leucine", "K", "Lysine", "M",
			"Methionine", "F", "Phenylalanine", "P", "Proline", "S", "Serine", "T", "Threonine", "W", "Tryptophan", "Y", "Tyrosine", "V",
			"Valine", "*", "Stop" };
	private final HashMap<String, AminoAcidAnnotation> codons = new HashMap<>();

	public AminoAcidDictionary() {
		HashMap<Character, String> names = new HashMap<>();
		for (int i = 0; i < NAMES.length; i += 2) {
			names.put(NAMES[i].charAt(0), NAMES[i + 1]);
		}
		for (int i = 0; i < 64; i++) {
			String codon = "" + BASES.charAt(i / 16) + BASES.charAt(i / 4 % 4) + BASES.charAt(i % 4);
			codons.put(codon, new AminoAcidAnnotation(CODE.charAt(i), names.get(CODE.charAt(i))));
		}
	}

	/** The amino acid of the triplet (U read as T); X ("Unknown") for anything that is not three of A, C, G, T. */
	public AminoAcidAnnotation hármaskódKeresés(ACGTSequence triplet) {
		AminoAcidAnnotation aa = codons.get(triplet.toString().toUpperCase().replace('U', 'T'));
		return aa != null ? aa : new AminoAcidAnnotation('X', "Unknown");
	}
}
