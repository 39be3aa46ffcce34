// Stand-in for the host platform's API (kd.bos.*): null-safe collection checks.
package kd.bos.orm.util;

import java.util.Collection;

public final class CollectionUtils {
	private CollectionUtils() {
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}
}
