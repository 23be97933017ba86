package xtc.server.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Two array lists of equal length kept side by side: entry i of the first list (L1) belongs to
 * entry i of the second (L2). Sorting by either list reorders both alike.
 */
public class TwinArrayList<E1, E2> {

	/**
	 * Every method keeps l1 and l2 the same length with matching positions. Callers that add to or
	 * remove from only one list returned by getL1 or getL2 break this pairing.
	 */
	private ArrayList<E1> l1;

	private ArrayList<E2> l2;

	public TwinArrayList() {
		l1 = new ArrayList<E1>();
		l2 = new ArrayList<E2>();
	}

	public TwinArrayList(int initialCapacity) {
		l1 = new ArrayList<E1>(initialCapacity);
		l2 = new ArrayList<E2>(initialCapacity);
	}

	/**
	 * Both lists grow together, which is why size() reads only the first list.
	 */
	public void add(E1 e1, E2 e2) {
		l1.add(e1);
		l2.add(e2);
	}

	public int size() {
		return l1.size();
	}

	public void clear() {
		l1.clear();
		l2.clear();
	}

	/**
	 * @return the first list itself (not a copy)
	 */
	public List<E1> getL1() {
		return l1;
	}

	/**
	 * @return the second list itself (not a copy)
	 */
	public List<E2> getL2() {
		return l2;
	}

	public E1 getL1(int index) {
		return l1.get(index);
	}

	public E2 getL2(int index) {
		return l2.get(index);
	}

	/**
	 * @return the first index of e in the first list, or -1
	 */
	public int indexOfL1(E1 e) {
		return l1.indexOf(e);
	}

	/**
	 * Sorts both lists by the entries of the first (stable: equal entries keep their order).
	 */
	public void sortBasedOnL1(final Comparator<? super E1> comparator) {
		sort(l1, comparator);
	}

	/**
	 * Sorts both lists by the entries of the second (stable: equal entries keep their order).
	 */
	public void sortBasedOnL2(final Comparator<? super E2> comparator) {
		sort(l2, comparator);
	}

	/**
	 * Only a list of positions is sorted, and both lists are rebuilt from that one order so pairs
	 * stay together. List.sort is stable. The keys are not modified while the comparator reads
	 * them.
	 */
	private <K> void sort(final List<K> keys, final Comparator<? super K> comparator) {
		List<Integer> order = new ArrayList<Integer>(keys.size());
		for (int i = 0; i < keys.size(); i++)
			order.add(i);
		order.sort(new Comparator<Integer>() {
			public int compare(Integer i1, Integer i2) {
				return comparator.compare(keys.get(i1), keys.get(i2));
			}
		});
		ArrayList<E1> sorted1 = new ArrayList<E1>(l1.size());
		ArrayList<E2> sorted2 = new ArrayList<E2>(l2.size());
		for (int i : order) {
			sorted1.add(l1.get(i));
			sorted2.add(l2.get(i));
		}
		// The fields get new lists, so a list returned earlier by getL1 or getL2 keeps the old
		// order and no longer reflects this object.
		l1 = sorted1;
		l2 = sorted2;
	}
}
