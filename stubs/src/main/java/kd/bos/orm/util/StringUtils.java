// Stand-in for the host platform's API (kd.bos.*): null-safe text checks of the ORM.
package kd.bos.orm.util;

public final class StringUtils {
	private StringUtils() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}
}
