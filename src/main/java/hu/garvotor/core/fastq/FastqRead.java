package hu.garvotor.core.fastq;

/** One FASTQ record; {@link ModifierAssembly} marks a merged pair in it. */
public class FastqRead {
	/** The SAM tag under which a record carries its read's extra data. */
	public static final String FASTQ_READ_ATTRIBUTE_DA = "DA";

	public String header;
	public String seq;
	/**
	 * Kept as read and written back unchanged.
	 */
	private final String plus;
	public String quals;
	/**
	 * Set by ModifierAssembly.modify: assemblied once the pair was tried, assemblyFailed when no
	 * overlap fit.
	 */
	public boolean assemblied;
	public boolean assemblyFailed;

	public FastqRead(String header, String seq, String plus, String quals) {
		this.header = header;
		this.seq = seq;
		this.plus = plus;
		this.quals = quals;
	}

	public String getSeq() {
		return seq;
	}

	/** The four-line FASTQ record, without a final line break; the header line starts with '@'. */
	@Override
	public String toString() {
		// The header may be stored with or without '@'; the output has exactly one.
		return (header.startsWith("@") ? "" : "@") + header + "\n" + seq + "\n" + plus + "\n" + quals;
	}
}
