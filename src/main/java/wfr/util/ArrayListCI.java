/*
 * A list whose String lookups ignore case: indexOf returns the first String equal ignoring case,
 * and contains is built on it.
 */
package wfr.util;

import java.util.ArrayList;

/**
 * ArrayList whose contains and indexOf ignore case when comparing strings.
 */
public class ArrayListCI<E> extends ArrayList<E> {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean contains(Object o) {
		return indexOf(o) >= 0;
	}

	@Override
	public int indexOf(Object o) {
		// Non-String elements are skipped here; other arguments use the normal equals lookup.
		if (o instanceof String) {
			for (int i = 0; i < size(); i++) {
				Object item = get(i);
				if (item instanceof String && ((String) item).equalsIgnoreCase((String) o)) {
					return i;
				}
			}
			return -1;
		}
		return super.indexOf(o);
	}
}
