// Stands in for the valvadex agent: its string helpers.
package valvadex.util;

import java.util.StringTokenizer;

public class StringUtil {
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static String[] tokenizer(String s, String delimiters) {
		if (s == null) return null;
		StringTokenizer tokens = new StringTokenizer(s, delimiters);
		String[] out = new String[tokens.countTokens()];
		for (int i = 0; i < out.length; i++) {
			out[i] = tokens.nextToken();
		}
		return out;
	}

	public static String trimToEmpty(String s) {
		return s == null ? "" : s.trim();
	}
}
