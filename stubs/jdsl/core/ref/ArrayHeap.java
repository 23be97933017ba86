// Stand-in for the jdsl library (no Maven registry serves it): only what this project calls,
// written from its callers.
package jdsl.core.ref;

import java.util.Arrays;
import java.util.Comparator;

import jdsl.core.api.Locator;
import jdsl.core.api.ObjectIterator;
import jdsl.core.api.PriorityQueue;

/**
 * Binary min-heap in an array, as a {@link PriorityQueue}.
 */
public class ArrayHeap implements PriorityQueue {

	private static final class Entry implements Locator {
		Object key;
		final Object element;
		int index;

		Entry(Object key, Object element) {
			this.key = key;
			this.element = element;
		}

		@Override
		public Object key() {
			return key;
		}

		@Override
		public Object element() {
			return element;
		}
	}

	private final Comparator<Object> comparator;

	private Entry[] heap;

	private int size;

	/**
	 * @param comparator
	 *            orders the keys
	 * @param initialCapacity
	 *            number of entries the array first holds; it grows as needed
	 * @param shrink
	 *            accepted for the callers' sake; the array never shrinks
	 */
	public ArrayHeap(Comparator<Object> comparator, int initialCapacity, boolean shrink) {
		this.comparator = comparator;
		this.heap = new Entry[Math.max(1, initialCapacity)];
	}

	@Override
	public Locator insert(Object key, Object element) {
		if (size == heap.length)
			heap = Arrays.copyOf(heap, 2 * heap.length);
		Entry e = new Entry(key, element);
		e.index = size;
		heap[size++] = e;
		up(e.index);
		return e;
	}

	@Override
	public Object removeMin() {
		// An empty heap gives null in this stub, unlike jdsl, which throws
		// EmptyContainerException.
		if (size == 0)
			return null;
		Entry min = heap[0];
		size--;
		if (size > 0) {
			heap[0] = heap[size];
			heap[0].index = 0;
			down(0);
		}
		heap[size] = null;
		min.index = -1;
		return min.element;
	}

	@Override
	public Object replaceKey(Locator locator, Object key) {
		Entry e = (Entry) locator;
		if (e.index < 0 || e.index >= size || heap[e.index] != e)
			throw new IllegalArgumentException("locator is not in this heap");
		Object old = e.key;
		e.key = key;
		up(e.index);
		down(e.index);
		return old;
	}

	@Override
	public ObjectIterator keys() {
		final Object[] keys = new Object[size];
		for (int i = 0; i < size; i++)
			keys[i] = heap[i].key;
		return new ObjectIterator() {
			int next = 0;

			@Override
			public boolean hasNext() {
				return next < keys.length;
			}

			@Override
			public Object nextObject() {
				return keys[next++];
			}
		};
	}

	@Override
	public int size() {
		return size;
	}

	private int compare(int i, int j) {
		return comparator.compare(heap[i].key, heap[j].key);
	}

	private void swap(int i, int j) {
		Entry t = heap[i];
		heap[i] = heap[j];
		heap[j] = t;
		heap[i].index = i;
		heap[j].index = j;
	}

	private void up(int i) {
		while (i > 0) {
			int parent = (i - 1) / 2;
			if (compare(i, parent) >= 0)
				break;
			swap(i, parent);
			i = parent;
		}
	}

	private void down(int i) {
		while (true) {
			int l = 2 * i + 1;
			if (l >= size)
				break;
			int smallest = (l + 1 < size && compare(l + 1, l) < 0) ? l + 1 : l;
			if (compare(smallest, i) >= 0)
				break;
			swap(i, smallest);
			i = smallest;
		}
	}
}
