package hu.garvotor.core.aligner.bwa;

/** A half-open range [lower, upper) of suffix-array rows. */
public class SuffixIntervallum {
	long lower;
	long upper;

	public SuffixIntervallum(long lower, long upper) {
		this.lower = lower;
		this.upper = upper;
	}

	/**
	 * Also empty when upper is below lower, not only when they are equal.
	 */
	public boolean isEmpty() {
		return upper <= lower;
	}
}
