// Stands in for the valvadex agent: its hash of names.
package valvadex.util;

public class HashUtil {
	public static int hash(String s) {
		return s.hashCode();
	}
}
