package hu.garvotor.core.bio;

import hu.garvotor.core.fasta.ACGT;

import java.util.concurrent.ThreadLocalRandom;

/** The IUPAC nucleotide codes, each with the bases it stands for (U is T). */
public enum IUPAC {
	/**
	 * U maps to T, so U and T behave identically.
	 */
	A(ACGT.A), C(ACGT.C), G(ACGT.G), T(ACGT.T), U(ACGT.T),
	R(ACGT.A, ACGT.G), Y(ACGT.C, ACGT.T), S(ACGT.C, ACGT.G), W(ACGT.A, ACGT.T), K(ACGT.G, ACGT.T), M(ACGT.A, ACGT.C),
	B(ACGT.C, ACGT.G, ACGT.T), D(ACGT.A, ACGT.G, ACGT.T), H(ACGT.A, ACGT.C, ACGT.T), V(ACGT.A, ACGT.C, ACGT.G),
	N(ACGT.A, ACGT.C, ACGT.G, ACGT.T);

	private final ACGT[] bases;

	IUPAC(ACGT... bases) {
		this.bases = bases;
	}

	/** One of the code's bases, each equally likely. */
	public ACGT getRandom() {
		// A single-base code skips the draw. Each thread uses its own generator, so callers need
		// no locking.
		return bases.length == 1 ? bases[0] : bases[ThreadLocalRandom.current().nextInt(bases.length)];
	}
}
