/*
 * Tests whether a string is null, empty or only whitespace.
 */
package unnamed;

public class StringUtil {

	public static boolean isBlank(String str) {
		return str == null || "".equals(str.trim());
	}
}
