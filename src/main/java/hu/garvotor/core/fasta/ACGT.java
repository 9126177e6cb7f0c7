package hu.garvotor.core.fasta;

/** A nucleotide; N stands for any base. The ordinal is the 2-bit code of A, C, G and T. */
public enum ACGT {
	A, C, G, T, N;

	/**
	 * Cached, so decode does not copy the array on every call.
	 */
	private static final ACGT[] VALUES = values();

	public static ACGT encode(char base) {
		switch (Character.toUpperCase(base)) {
		case 'A':
			return A;
		case 'C':
			return C;
		case 'G':
			return G;
		case 'T':
		case 'U':
			return T;
		default:
			// Every other letter, IUPAC codes included, becomes N.
			return N;
		}
	}

	public static ACGT decode(int code) {
		// A code outside 0 to 4 throws ArrayIndexOutOfBoundsException.
		return VALUES[code];
	}

	public char toChar() {
		return name().charAt(0);
	}
}
