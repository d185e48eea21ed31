package org.talrenex.attendancemanager.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A set of elements told apart by getID() alone, so two different objects with the same id count
 * as one.
 */
public class UniqueIDSet<T extends HasGetID> {

	private Set<Integer> ids = new HashSet<Integer>();

	public void addAll(Collection<? extends T> elements) {
		for (T element : elements) {
			ids.add(element.getID());
		}
	}

	public boolean contains(T element) {
		return ids.contains(element.getID());
	}

	/**
	 * The elements of the given collection whose id is not in this set, in their order.
	 */
	public Collection<T> notInSet(Collection<T> elements) {
		Collection<T> result = new ArrayList<T>();
		for (T element : elements) {
			if (!contains(element)) {
				result.add(element);
			}
		}
		return result;
	}

}
