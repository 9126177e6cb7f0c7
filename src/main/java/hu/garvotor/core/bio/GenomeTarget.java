package hu.garvotor.core.bio;

/** A named region of a genome: contig, 1-based inclusive start and end. */
public class GenomeTarget {
	public String chr;
	public int from;
	public int to;
	public String name;

	public GenomeTarget(String chr, int from, int to, String name) {
		this.chr = chr;
		this.from = from;
		this.to = to;
		this.name = name;
	}

	/**
	 * Both ends count: 10 to 19 is 10 bases.
	 */
	public int getLength() {
		return to - from + 1;
	}

	@Override
	public String toString() {
		return name + "\t" + chr + ":" + from + "-" + to;
	}
}
