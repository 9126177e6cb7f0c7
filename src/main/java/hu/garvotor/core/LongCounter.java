package hu.garvotor.core;

import java.util.HashMap;

/** Counts occurrences of keys past the range of an int. */
public class LongCounter<T> {
	private final HashMap<T, Long> counts = new HashMap<>();

	/** Adds value to the count of the key. */
	public void increment(T key, long value) {
		// A new key starts at value; an existing one has value added.
		counts.merge(key, value, Long::sum);
	}

	/** The count of the key, 0 when it was never counted. */
	public long value0(T key) {
		return counts.getOrDefault(key, 0L);
	}

	public boolean containsKey(T key) {
		return counts.containsKey(key);
	}
}
