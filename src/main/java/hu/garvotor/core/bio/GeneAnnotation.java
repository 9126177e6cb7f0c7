package hu.garvotor.core.bio;

import java.util.ArrayList;

/** A gene: its contig, id, name and transcripts. */
public class GeneAnnotation {
	public String chr;
	public String geneID;
	public String geneName;
	public ArrayList<Transcript> transcripts = new ArrayList<>();

	public GeneAnnotation(String chr, String geneID, String geneName) {
		this.chr = chr;
		this.geneID = geneID;
		this.geneName = geneName;
	}

	/** The transcript with the most exonic bases (the first of equals); null without transcripts. */
	public Transcript getLongestTranscript() {
		Transcript longest = null;
		for (Transcript t : transcripts) {
			// The strict > keeps the first of equally long transcripts.
			if (longest == null || t.getExonLength() > longest.getExonLength()) {
				longest = t;
			}
		}
		return longest;
	}

	/** The transcript with exactly this id, else the one equal to it without a ".version" suffix; null if absent. */
	public Transcript getTranscriptById(String transcriptId) {
		for (Transcript t : transcripts) {
			if (t.transcriptID.equals(transcriptId)) {
				return t;
			}
		}
		// Reached only without an exact match, so an exact id always wins. Both sides are
		// stripped, so "T1.2" finds "T1.3" or "T1".
		for (Transcript t : transcripts) {
			if (stripVersion(t.transcriptID).equals(stripVersion(transcriptId))) {
				return t;
			}
		}
		return null;
	}

	private static String stripVersion(String id) {
		int dot = id.lastIndexOf('.');
		// Strips only a dot that is neither first nor last and is followed by digits alone:
		// "abc.12" gives "abc", while "abc.x" and ".5" stay.
		return dot > 0 && dot < id.length() - 1 && id.substring(dot + 1).chars().allMatch(Character::isDigit) ? id.substring(0, dot) : id;
	}

	@Override
	public String toString() {
		return geneName + " (" + geneID + ") " + chr + ", " + transcripts.size() + " transcript(s)";
	}
}
