// Stand-in for the host platform's API (kd.bos.*): the shared cache, a map whose entries may expire.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
	private final Map<String, String> values = new ConcurrentHashMap<>();
	private final Map<String, Long> expiries = new ConcurrentHashMap<>();

	public void put(String key, String value) {
		expiries.remove(key);
		values.put(key, value);
	}

	/** Keeps the value for {@code timeoutSeconds}. */
	public void put(String key, String value, int timeoutSeconds) {
		values.put(key, value);
		expiries.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
	}

	public String get(String key) {
		Long expiry = expiries.get(key);
		if (expiry != null && expiry < System.currentTimeMillis()) {
			remove(key);
		}
		return values.get(key);
	}

	public boolean contains(String key) {
		return get(key) != null;
	}

	public void clear() {
		values.clear();
		expiries.clear();
	}

	public void remove(String key) {
		values.remove(key);
		expiries.remove(key);
	}
}
