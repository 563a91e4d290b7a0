// Stands in for the valvadex agent: its set of ints.
package valvadex.util;

import java.util.HashSet;
import java.util.Set;

public class IntSet {
	private final Set<Integer> values = new HashSet<Integer>();

	public void put(int value) {
		values.add(value);
	}

	public boolean contains(int value) {
		return values.contains(value);
	}
}
