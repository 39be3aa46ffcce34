// Stand-in for the host platform's API (kd.bos.*): the caches of each app, maps in this process.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppCache {
	private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

	private AppCache() {
	}

	public static IAppCache get(String appId) {
		return CACHES.computeIfAbsent(String.valueOf(appId), k -> new IAppCache() {
			private final Map<String, Object> values = new ConcurrentHashMap<>();

			public void remove(String key) {
				values.remove(key);
			}
		});
	}
}
