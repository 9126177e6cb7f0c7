package hu.garvotor.core;

import java.util.HashMap;
import java.util.Set;

/**
 * A tree of nested maps: a value put under the keys {a, b, c} is found by get(a, b, c), and get(a) gives
 * the MultiDimensionMap that holds {b, c}.
 */
public class MultiDimensionMap {
	private final HashMap<Object, Object> map = new HashMap<>();

	public void put(Object[] keys, Object value) {
		MultiDimensionMap level = this;
		// keys must hold at least one key; every key before the last names a level.
		for (int i = 0; i < keys.length - 1; i++) {
			Object next = level.map.get(keys[i]);
			// A plain value stored at an inner key is replaced by a sub-map, so put {a, b} then
			// put {a, b, c} drops the first value.
			if (!(next instanceof MultiDimensionMap)) {
				next = new MultiDimensionMap();
				level.map.put(keys[i], next);
			}
			level = (MultiDimensionMap) next;
		}
		level.map.put(keys[keys.length - 1], value);
	}

	/** The value under the whole key path, or the sub-map under a shorter one; null when the path is missing. */
	public Object get(Object... keys) {
		Object current = this;
		for (Object key : keys) {
			// A path that runs past a stored value finds nothing.
			if (!(current instanceof MultiDimensionMap)) {
				return null;
			}
			current = ((MultiDimensionMap) current).map.get(key);
		}
		return current;
	}

	public boolean contains(Object[] keys) {
		// A stored null counts as absent; a shorter path that ends at a sub-map counts as present.
		return get(keys) != null;
	}

	/** Removes the entry under the key path, and the sub-maps that it leaves empty. */
	public void remove(Object[] keys) {
		// The map that holds the last key: this one for a single key.
		Object sub = keys.length == 1 ? this : get(java.util.Arrays.copyOf(keys, keys.length - 1));
		if (sub instanceof MultiDimensionMap) {
			((MultiDimensionMap) sub).map.remove(keys[keys.length - 1]);
			if (keys.length > 1 && ((MultiDimensionMap) sub).map.isEmpty()) {
				// Climbs one level at a time, removing each parent left empty; a single key ends
				// the climb at this map.
				remove(java.util.Arrays.copyOf(keys, keys.length - 1));
			}
		}
	}

	@SuppressWarnings({ "rawtypes" })
	public Set keySet() {
		return map.keySet();
	}
}
