/*
 * Copy-on-write listener list. Writers synchronise and swap in a new list. A notification runs
 * size(), then get(i) for each i below that size, then endIteration(), and all of these read one
 * snapshot.
 */
package com.pelverix.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners that may add or remove themselves while being notified. Changes copy the list, and
 * size() takes the list that get() reads until endIteration(), so a change made during a
 * notification shows only in the next one.
 */
final class ListenerList<T> {
	private volatile List<T> items = new ArrayList<T>();
	/**
	 * The snapshot that get() reads; both fields are volatile, so a swap made on another thread is
	 * seen.
	 */
	private volatile List<T> iterated = items;

	public synchronized void add(T listener) {
		List<T> copy = new ArrayList<T>(items);
		copy.add(listener);
		items = copy;
	}

	public synchronized void remove(T listener) {
		List<T> copy = new ArrayList<T>(items);
		// Removes only the first equal entry, and add does not check for duplicates.
		copy.remove(listener);
		items = copy;
	}

	public synchronized void clear() {
		items = new ArrayList<T>();
	}

	/** Starts an iteration over the listeners as they are now. */
	public int size() {
		// With three listeners, size() returns 3. If the second listener removes itself during its
		// call, items becomes a new two-entry list, but get(2) still reads the old snapshot and
		// reaches the third listener.
		iterated = items;
		return iterated.size();
	}

	public T get(int index) {
		return iterated.get(index);
	}

	/** Ends the iteration started by size(). */
	public void endIteration() {
		iterated = items;
	}
}
