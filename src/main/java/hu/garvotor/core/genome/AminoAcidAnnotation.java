package hu.garvotor.core.genome;

/** An amino acid: its one-letter sign ({@code *} for a stop) and its name. */
public class AminoAcidAnnotation {
	public char jele;
	public String name;

	public AminoAcidAnnotation(char jele, String name) {
		this.jele = jele;
		this.name = name;
	}

	@Override
	public String toString() {
		return jele + " " + name;
	}
}
