package hu.garvotor.core.genome;

/** An amino acid: its one-letter sign ({@code *} for a stop). */
public class AminoAcidAnnotation {
	/**
	 * '*' marks a stop and 'X' a triplet with no entry.
	 */
	public char jele;

	AminoAcidAnnotation(char jele) {
		this.jele = jele;
	}
}
