package hu.garvotor.core.io;

/** A feature read from a GenBank file: 1-based inclusive start and end, and its label. */
public class GenbankGenomeTarget {
	public int from;
	public int to;
	public String name;

	public GenbankGenomeTarget(int from, int to, String name) {
		this.from = from;
		this.to = to;
		this.name = name;
	}
}
