package hu.garvotor.core.bio;

import java.util.ArrayList;

/** A transcript: its id, strand and exons in transcript order (exon 1 first). */
public class Transcript {
	/**
	 * Package-private: GeneAnnotation reads it directly.
	 */
	String transcriptID;
	public boolean strandPlus;
	public ArrayList<ExonAnnotation> exons = new ArrayList<>();

	public Transcript(String transcriptID, boolean strandPlus) {
		this.transcriptID = transcriptID;
		this.strandPlus = strandPlus;
	}

	/** The summed length of the exons. */
	int getExonLength() {
		int length = 0;
		for (ExonAnnotation e : exons) {
			length += e.getLength();
		}
		return length;
	}

	@Override
	public String toString() {
		// Example: "T1 + 1:100-200 2:300-400", exons in list order.
		StringBuilder sb = new StringBuilder(transcriptID).append(strandPlus ? " +" : " -");
		for (ExonAnnotation e : exons) {
			sb.append(' ').append(e.exonNumber).append(':').append(e.from).append('-').append(e.to);
		}
		return sb.toString();
	}
}
