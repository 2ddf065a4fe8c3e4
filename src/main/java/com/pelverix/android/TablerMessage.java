package com.pelverix.android;

import java.util.List;
import java.util.Map;

/**
 * Abstract base class for tabler messages.
 * @internal
 */
abstract class TablerMessage implements Comparable<TablerMessage> {

    /**
     * Message's header.
     */
	private final MessageType header;

	/**
	 * Constructor. Instantiates a TablerMessage with the given header.
	 * @param header Header of the message.
	 */
	public TablerMessage(final MessageType header) {
		this.header = header;
	}

	/**
	 * Get the message's header.
	 * @return The message's header.
	 */
	public final MessageType getHeader() {
		return this.header;
	}

    /**
     * Compare two maps.
     * @param map1 First map to compare.
     * @param map2 Second map to compare.
     * @return -1 if a key of the first map is missing from the second, the first non-zero comparison
     * of comparable values otherwise, or 0 if the maps are the same.
     */
	protected static int compareMaps(final Map<String,Object> map1, final Map<String,Object> map2) {
		// Only keys of map1 are visited, so a key that exists only in map2 never affects the
		// result.
		for (String key1 : map1.keySet()) {
			if (map2.containsKey(key1)) {
				Object value1 = map1.get(key1);
				// Values that are not Comparable are skipped. A Comparable value is handed the
				// other map's value as it is.
				if (value1 instanceof Comparable<?>) {
					Comparable<Object> comparable = (Comparable<Object>) value1;
					Object value2 = map2.get(key1);
					int result = comparable.compareTo(value2);
					if (result != 0) {
						return result;
					}
				}
			} else {
				return -1;
			}
		}
		return 0;
    }

    /**
     * Compare two lists.
     * @param list1 First list to compare.
     * @param list2 Second list to compare.
     * @param <T> Lists generic type.
     * @return The size difference if the sizes differ, the first non-zero comparison of comparable
     * elements otherwise, or 0 if the lists are the same.
     */
	protected static <T> int compareLists(final List<T> list1, final List<T> list2) {
		// Sizes decide first: lists of 3 and 5 elements give -2 without looking at the elements.
		final int diff = list1.size() - list2.size();
		if (diff != 0) {
			return diff;
		}

		for (int i = 0; i < list1.size(); ++i) {
			Object o1 = list1.get(i);
			// Elements that are not Comparable are skipped.
			if (o1 instanceof Comparable<?>) {
				Comparable<Object> c = (Comparable<Object>)o1;
				int c_diff = c.compareTo(list2.get(i));
				if (c_diff != 0) {
					return c_diff;
				}
			}
		}
		return 0;
	}

	/**
	 * Compare an array of integers, and return the first result that isn't 0.
	 * @param results Array of integers to compare.
	 * @return The first non-zero result, or 0 if all results are 0.
     */
	protected static int compareIntArrays(final int[] results) {
		// The array order is the priority order. Every entry is computed by the caller beforehand,
		// so all comparisons run even when the first one decides.
		for (int result : results) {
			if (result != 0) {
				return result;
			} else {
				continue;
			}
		}
		return 0;
	}

}
