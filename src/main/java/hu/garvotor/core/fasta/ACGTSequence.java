package hu.garvotor.core.fasta;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/** A nucleotide sequence of A, C, G, T and N, held as one byte (the ACGT ordinal) per base; indices are 0-based, ranges half-open. */
public class ACGTSequence {
	private static final ACGT[] BASES = ACGT.values();
	/**
	 * 64 KiB write buffer.
	 */
	private static final int CHUNK = 1 << 16;

	private byte[] codes;
	private int size;

	public ACGTSequence() {
		codes = new byte[16];
	}

	public ACGTSequence(String sequence) {
		size = sequence.length();
		// Capacity is at least 16, even for an empty sequence.
		codes = new byte[Math.max(16, size)];
		for (int i = 0; i < size; i++) {
			codes[i] = (byte) ACGT.encode(sequence.charAt(i)).ordinal();
		}
	}

	private ACGTSequence(byte[] codes, int size) {
		this.codes = codes;
		this.size = size;
	}

	/** Reads what {@link #saveTo(File)} wrote: the length as a long, then one ACGT ordinal byte per base. */
	public static ACGTSequence loadFrom(DataInputStream in) {
		try {
			// Written as a long but read back as an int length.
			int n = (int) in.readLong();
			byte[] codes = new byte[Math.max(16, n)];
			// A file shorter than its stated length throws EOFException, which is rethrown as
			// IllegalStateException.
			in.readFully(codes, 0, n);
			return new ACGTSequence(codes, n);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot load sequence: " + e.getMessage(), e);
		}
	}

	public void saveTo(File file) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file), CHUNK))) {
			out.writeLong(size);
			out.write(codes, 0, size);
		}
	}

	private void ensure(int capacity) {
		if (capacity > codes.length) {
			// Doubles, capped near Integer.MAX_VALUE: the 17th base grows 16 to 32.
			codes = Arrays.copyOf(codes, (int) Math.min(Integer.MAX_VALUE - 8, Math.max(capacity, codes.length * 2L)));
		}
	}

	public void append(ACGT base) {
		ensure(size + 1);
		codes[size++] = (byte) base.ordinal();
	}

	public void append(ACGTSequence other) {
		// n is taken before ensure, so appending a sequence to itself copies the right count.
		int n = other.size;
		ensure(size + n);
		System.arraycopy(other.codes, 0, codes, size, n);
		size += n;
	}

	public int length() {
		return size;
	}

	public long textSize() {
		return size;
	}

	public char charAt(int index) {
		return BASES[codes[index]].toChar();
	}

	public ACGT getACGT(short index) {
		return BASES[codes[index]];
	}

	/** The bases from (inclusive) to to (exclusive), like String.substring; a range past the end throws (IntegrationSites relies on it). */
	public ACGTSequence subSequence(int from, int to) {
		if (from < 0 || to > size || from > to) {
			throw new IndexOutOfBoundsException("Range " + from + ".." + to + " outside 0.." + size);
		}
		// The copy is at least 16 long; slots past the original array are zero (A) but lie beyond
		// size, so they are never read.
		return new ACGTSequence(Arrays.copyOfRange(codes, from, Math.max(to, from + 16)), to - from);
	}

	/** Same as {@link #subSequence(int, int)}. */
	public ACGTSequence subString(int from, int to) {
		return subSequence(from, to);
	}

	public ACGTSequence reverse() {
		byte[] r = new byte[Math.max(16, size)];
		for (int i = 0; i < size; i++) {
			r[i] = codes[size - 1 - i];
		}
		return new ACGTSequence(r, size);
	}

	public ACGTSequence complement() {
		byte[] r = new byte[Math.max(16, size)];
		for (int i = 0; i < size; i++) {
			r[i] = complement(codes[i]);
		}
		return new ACGTSequence(r, size);
	}

	public ACGTSequence reverseComplement() {
		byte[] r = new byte[Math.max(16, size)];
		for (int i = 0; i < size; i++) {
			r[i] = complement(codes[size - 1 - i]);
		}
		return new ACGTSequence(r, size);
	}

	private static byte complement(byte code) {
		// 3 - code swaps A(0) with T(3) and C(1) with G(2); N(4) stays N.
		return code == ACGT.N.ordinal() ? code : (byte) (3 - code);
	}

	/** The counts of A, C, G, T and N (in this order) in [from, to). */
	public int[] fastCountACGTN(long from, int to) {
		int[] counts = new int[BASES.length];
		// Counts are indexed by the ACGT ordinal; from is cast to int.
		for (int i = (int) from; i < to; i++) {
			counts[codes[i]]++;
		}
		return counts;
	}

	@Override
	public String toString() {
		char[] c = new char[size];
		for (int i = 0; i < size; i++) {
			c[i] = BASES[codes[i]].toChar();
		}
		return new String(c);
	}
}
