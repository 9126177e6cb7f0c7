package hu.garvotor.core.aligner.bwa;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A sampled suffix array: the text position of every step-th row; other rows are located by LF-walking to one. */
public class SparseSuffixArray {
	private static final int MAGIC = 0x53534131;

	private final long rows;
	private final int step;
	private final int[] samples;

	SparseSuffixArray(long rows, int step, int[] samples) {
		this.rows = rows;
		this.step = step;
		this.samples = samples;
	}

	/** Reads the form {@link #saveTo} writes (genome.ssa). */
	public static SparseSuffixArray loadFrom(DataInputStream in) throws IOException {
		if (in.readInt() != MAGIC) {
			throw new IOException("Not a sampled suffix array");
		}
		long rows = in.readLong();
		int step = in.readInt();
		int[] samples = new int[in.readInt()];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = in.readInt();
		}
		return new SparseSuffixArray(rows, step, samples);
	}

	void saveTo(DataOutputStream out) throws IOException {
		out.writeInt(MAGIC);
		out.writeLong(rows);
		out.writeInt(step);
		out.writeInt(samples.length);
		for (int s : samples) {
			out.writeInt(s);
		}
	}

	/** The 0-based text position of the suffix in the row, using the FM index of the same BWT. */
	public long locate(long row, FMIndexOnOccTable index) {
		if (index.textSize() != rows) {
			throw new IllegalArgumentException("The FM index has " + index.textSize() + " rows, the suffix array " + rows);
		}
		long steps = 0;
		while (row % step != 0) {
			row = index.lastToFirst(row);
			if (row < 0) {
				return steps;
			}
			steps++;
		}
		return samples[(int) (row / step)] + steps;
	}
}
