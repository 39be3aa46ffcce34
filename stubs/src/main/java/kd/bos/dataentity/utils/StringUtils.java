// Stand-in for the host platform's API (kd.bos.*): null-safe text checks.
package kd.bos.dataentity.utils;

public final class StringUtils {
	private StringUtils() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isBlank(Object o) {
		return o == null || o.toString().trim().isEmpty();
	}

	public static boolean isNotBlank(Object o) {
		return !isBlank(o);
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/** A mobile phone number: 11 digits starting with 1. */
	public static boolean isPhoneNumberValid(String phone) {
		return phone != null && phone.matches("1\\d{10}");
	}
}
