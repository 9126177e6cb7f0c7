package hu.garvotor.core.fastq;

/** Helpers for FASTQ data. */
public class Fastq_Utils {
	/** Phred+33 quality characters to Phred scores. */
	public static byte[] qualityScoreConvert(String quals) {
		byte[] scores = new byte[quals.length()];
		for (int i = 0; i < scores.length; i++) {
			// '!' (33) gives 0 and 'I' (73) gives 40.
			scores[i] = (byte) (quals.charAt(i) - 33);
		}
		return scores;
	}
}
