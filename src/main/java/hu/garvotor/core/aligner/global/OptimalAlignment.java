package hu.garvotor.core.aligner.global;

/** A global alignment of two sequences: the two aligned rows ('-' for a gap) and its score. */
public class OptimalAlignment {
	private final String reference;
	private final String query;
	private final float score;

	OptimalAlignment(String reference, String query, float score) {
		this.reference = reference;
		this.query = query;
		this.score = score;
	}

	/** The aligned reference, the aligned query and the score, one a line. */
	@Override
	public String toString() {
		// For example "AC-T", "ACGT" and "score=1.0" on three lines.
		return reference + "\n" + query + "\nscore=" + score;
	}
}
