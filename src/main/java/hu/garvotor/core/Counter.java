package hu.garvotor.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/** Counts occurrences of keys. */
public class Counter<T> {
	private final HashMap<T, Integer> counts = new HashMap<>();

	public void increment(T key) {
		increment(key, 1);
	}

	/**
	 * Only the merge takes the lock, so concurrent increments lose no counts; the readers do not
	 * lock and belong after the counting threads finish.
	 */
	public synchronized void increment(T key, int by) {
		counts.merge(key, by, Integer::sum);
	}

	/** The count of the key, 0 when it was never counted. */
	public int value0(T key) {
		return counts.getOrDefault(key, 0);
	}

	public long sum() {
		long sum = 0;
		// Summed as long so that a total past the range of an int does not wrap.
		for (int v : counts.values()) {
			sum += v;
		}
		return sum;
	}

	/** The keys, the most counted first. */
	public ArrayList<T> getSortedKeys() {
		ArrayList<T> keys = new ArrayList<>(counts.keySet());
		// b is compared to a for descending counts; ties keep the HashMap's iteration order.
		keys.sort((a, b) -> Integer.compare(counts.get(b), counts.get(a)));
		return keys;
	}

	/** The {@code limit} most counted keys, the most counted first; the flag is not used (callers pass false). */
	public ArrayList<T> getSortedKeys(int limit, boolean flag) {
		ArrayList<T> keys = getSortedKeys();
		// Copied so the result is not a view into the full list; a limit of 0 gives an empty list.
		return new ArrayList<>(keys.subList(0, Math.min(limit, keys.size())));
	}

	public Set<T> keySet() {
		return counts.keySet();
	}

	public boolean containsKey(T key) {
		return counts.containsKey(key);
	}

	public int size() {
		return counts.size();
	}

	/** One {@code key<TAB>count} line a key, the most counted first. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (T key : getSortedKeys()) {
			sb.append(key).append('\t').append(counts.get(key)).append('\n');
		}
		return sb.toString();
	}
}
