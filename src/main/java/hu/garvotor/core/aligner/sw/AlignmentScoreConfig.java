package hu.garvotor.core.aligner.sw;

/** Scores of a local alignment: penalties are positive numbers that are subtracted. */
public class AlignmentScoreConfig {
	/**
	 * With the defaults, a 3-base gap costs 5 + 2 * 2 = 9.
	 */
	public int matchScore = 1;
	public int mismatchPenalty = 3;
	public int gapOpenPenalty = 5;
	public int gapExtensionPenalty = 2;
}
