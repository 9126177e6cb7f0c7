package hu.garvotor.core.aligner.bwa;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A sampled suffix array: the text position of every step-th row; other rows are located by LF-walking to one. */
public class SparseSuffixArray {
	/**
	 * LF-walk step length: rows whose index is a multiple of step have a stored text position.
	 */
	private final int step;
	private final int[] samples;

	SparseSuffixArray(int step, int[] samples) {
		this.step = step;
		this.samples = samples;
	}

	/** Reads the form {@link #saveTo} writes (genome.ssa). */
	public static SparseSuffixArray loadFrom(DataInputStream in) throws IOException {
		int step = in.readInt();
		int[] samples = new int[in.readInt()];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = in.readInt();
		}
		return new SparseSuffixArray(step, samples);
	}

	void saveTo(DataOutputStream out) throws IOException {
		out.writeInt(step);
		out.writeInt(samples.length);
		for (int s : samples) {
			out.writeInt(s);
		}
	}

	/** The 0-based text position of the suffix in the row, using the FM index of the same BWT. */
	long locate(long row, FMIndexOnOccTable index) {
		long steps = 0;
		// Each LF step moves one text position back, so the sampled position plus the steps taken
		// is the position of the starting row.
		while (row % step != 0) {
			row = index.lastToFirst(row);
			// A negative row ends the walk; the position is then the number of steps taken.
			if (row < 0) {
				return steps;
			}
			steps++;
		}
		// Row 64 with step 32 reads samples[2].
		return samples[(int) (row / step)] + steps;
	}
}
