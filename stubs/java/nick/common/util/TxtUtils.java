/*
 * Stand-in for nick.common.util.TxtUtils: a small working replacement written from this app's
 * calls, not the library's code.
 */
package nick.common.util;

public class TxtUtils {

	/** True when every char is an ASCII letter or digit (invite codes). */
	public static boolean containsOnlyLetterOrNumber(String str) {
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')))
				return false;
		}
		return true;
	}
}
