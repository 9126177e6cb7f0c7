package hu.garvotor.core.bio;

/** An exon: 1-based inclusive start and end, and its number within the transcript. */
public class ExonAnnotation {
	public int from;
	public int to;
	public int exonNumber;

	public ExonAnnotation(int from, int to, int exonNumber) {
		this.from = from;
		this.to = to;
		this.exonNumber = exonNumber;
	}

	/**
	 * Both ends count, so from 100 to 100 is 1 base long.
	 */
	public int getLength() { return to - from + 1; }
}
