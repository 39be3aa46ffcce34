// Stand-in for the host platform's API (kd.bos.*): an app's cache.
package kd.bos.entity.cache;

public interface IAppCache {
	/**
	 * Only remove exists here. The platform's app cache also puts and gets values.
	 */
	void remove(String key);
}
