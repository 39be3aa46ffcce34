// Stand-in for the host platform's API (kd.bos.*): the caches of this process.
package kd.bos.cache;

import kd.bos.cache.tempfile.DiskTempFileCache;

public class CacheFactory {
	private static final CacheFactory COMMON = new CacheFactory();
	private final DistributeSessionlessCache sessionless = new DistributeSessionlessCache();
	private final TempFileCache tempFiles = new DiskTempFileCache();

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public DistributeSessionlessCache getDistributeSessionlessCache() {
		return sessionless;
	}

	/** The temp file cache; it is also a {@link kd.bos.cache.tempfile.TempFileCacheDownloadable}. */
	public TempFileCache getTempFileCache() {
		return tempFiles;
	}
}
